/*
 * Shows a splash image for half a second, then opens MainActivity and finishes itself so the back
 * key does not return to the splash.
 */
package com.belnefen.earstudio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.belnefen.earstudio.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class IntroActivity extends AppCompatActivity {

    ImageView introImage;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        introImage = (ImageView) findViewById(R.id.intro_img);

        // A Handler made with no arguments binds to this thread's looper, here the main one, so
        // the runnable runs on the UI thread after 500 milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent jump = new Intent(IntroActivity.this, com.belnefen.earstudio.activity.MainActivity.class);
                // Installs a StrictMode policy that permits every operation on the main thread;
                // the policy belongs to the thread, not the activity, so it stays in force for
                // MainActivity and later screens.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                startActivity(jump);
                finish();

            }
        }, 500);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
