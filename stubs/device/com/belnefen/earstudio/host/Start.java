/*
 * The start: runs the app under Robolectric, the phone's stand-in here. Does the host's part
 * (pairs the device stand-in, grants Bluetooth), launches IntroActivity as the launcher would,
 * presses the device's confirm button when the app asks, then prints the texts the main screen
 * shows and saves a picture of it to target/start.png.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.belnefen.earstudio.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.controller.CommandManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        StandInDevice device = Host.pairDevice();
        MainActivity main = Host.startApp();
        Host.waitFor(() -> device.authenticating);
        device.confirm();
        Host.waitFor(() -> device.received.contains(0x50) && CommandManager.getInstance(main).connected);
        Host.advance(1000);

        View screen = main.getWindow().getDecorView();
        System.out.println("---- the main screen shows ----");
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- picture: target/start.png ----");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
