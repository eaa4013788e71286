/*
 * Shows an undimmed, transparent activity with a title, an icon and a notice. Its cancel text asks
 * the CommandManager singleton to disconnect and then finishes the activity. The running instance
 * is kept in a public static field. Key-down events are answered without the Activity's own
 * handling.
 */
package com.belnefen.earstudio.dialog;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.FontUtils;

public class Custom_AuthenDialog extends Activity implements OnClickListener {

    /**
     * Assigned on each onCreate, so it holds the most recently created instance; nothing in this
     * class resets it.
     */
    public static Activity activeInstance;
    TextView titleText;
    TextView noticeText;
    TextView cancelText;
    ImageView iconView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        this.getWindow().setDimAmount(0f);

        setContentView(R.layout.dialog_authen);
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);

        activeInstance = this;

        titleText = (TextView) this.findViewById(R.id.vol_info_title_txt);
        titleText.setText(getString(R.string.authen_popup));
        titleText.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        iconView = (ImageView) this.findViewById(R.id.vol_info_img);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.earstudio_auth_img));

        noticeText = (TextView) this.findViewById(R.id.vol_info_txt);
        noticeText.setTypeface(FontUtils.getTypeface(getApplicationContext()));
        noticeText.setText(getString(R.string.authen_notice));

        cancelText = (TextView) this.findViewById(R.id.authen_dialog_cancel);
        cancelText.setOnClickListener(Custom_AuthenDialog.this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.authen_dialog_cancel:
                // Disconnect is requested before finish, so leaving through cancel always drops
                // the link first.
                CommandManager.getInstance(getApplicationContext()).sendDisconnect();
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
