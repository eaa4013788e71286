/*
 * Shows a firmware history screen whose header reports the connected device's firmware version.
 * Two local broadcasts from the CommandManager singleton keep that header current. onStart
 * registers both receivers and paints the current state at once; onStop and onDestroy unregister
 * them, so updates only reach the header while the screen is started. The connection receiver can
 * only switch the header to the not-connected text, while the version receiver, and onStart when
 * connected, rebuild it from the manager's major, minor and patch fields. The back arrow and the
 * back key both finish with a slide animation, and the volume keys step the music stream by one.
 */
package com.belnefen.earstudio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.FontUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FWHistoryActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView toolbarTitle;
    private ImageView backButton;
    private TextView deviceStateText;
    /**
     * One title view per listed release; each is looked up once in onCreate and only given the app
     * font in bold, with no later updates from this class.
     */
    private TextView ver113Title;
    private TextView ver114Title;
    private TextView ver117Title;
    private TextView ver120Title;
    private TextView ver121Title;
    private TextView ver122Title;
    private TextView ver130Title;
    private TextView ver131Title;
    private TextView ver132Title;
    private TextView ver140Title;
    private TextView ver141Title;
    private TextView ver142Title;
    private TextView ver201Title;
    private TextView ver202Title;

    /**
     * Runs on the connection-changed action and ignores the intent's extras, reading the manager's
     * connected flag instead, so the header follows the manager's state at the moment of delivery.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDeviceState(CommandManager.getInstance(getApplicationContext()).connected);
        }
    };
    /**
     * Runs on the device-version action and takes all three version parts from the manager rather
     * than from the intent; showFirmwareVersion still drops the update if the manager reports no
     * connection.
     */
    private BroadcastReceiver versionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showFirmwareVersion(CommandManager.getInstance(getApplicationContext()).versionMajor,
                    CommandManager.getInstance(getApplicationContext()).versionMinor,
                    CommandManager.getInstance(getApplicationContext()).versionPatch);
        }
    };

    /**
     * Registers through LocalBroadcastManager with a filter holding exactly one action, so only
     * in-process broadcasts sent through the same manager with that action reach the receiver.
     */
    private void subscribeBroadcast(String broadCastKeyword, BroadcastReceiver broadcastReceiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(broadCastKeyword);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Switches both receivers together: true subscribes each to its own action, false unregisters
     * both.
     */
    private void setUsbReceiversEnabled(boolean enabled) {
        if (enabled) {
            subscribeBroadcast("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionReceiver);
            subscribeBroadcast("com.belnefen.earstudio.ACTION_USBT_DEVICE_VERSION", versionReceiver);
        } else {
            // Both receivers are field initializers that this class never reassigns, so this check
            // holds whenever the branch runs.
            if (connectionReceiver != null) {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(versionReceiver);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fwhistory);

        toolbarTitle = (TextView) findViewById(R.id.fwhistory_toobar_txt);
        toolbarTitle.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        backButton = (ImageView) findViewById(R.id.fwhistory_back);
        backButton.setImageResource(R.drawable.ic_vector_left);
        // SRC_ATOP keeps the arrow drawable's shape and alpha but paints its visible pixels white.
        backButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(this);

        deviceStateText = (TextView) findViewById(R.id.history_device_state);
        // Placeholder text so the header is never blank before onStart runs.
        deviceStateText.setText(getString(R.string.device_state_notcon));

        ver113Title = (TextView) findViewById(R.id.ver_113_title);
        ver113Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver114Title = (TextView) findViewById(R.id.ver_114_title);
        ver114Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver117Title = (TextView) findViewById(R.id.ver_117_title);
        ver117Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver120Title = (TextView) findViewById(R.id.ver_120_title);
        ver120Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver121Title = (TextView) findViewById(R.id.ver_121_title);
        ver121Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver122Title = (TextView) findViewById(R.id.ver_122_title);
        ver122Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver130Title = (TextView) findViewById(R.id.ver_130_title);
        ver130Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver131Title = (TextView) findViewById(R.id.ver_131_title);
        ver131Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver132Title = (TextView) findViewById(R.id.ver_132_title);
        ver132Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver140Title = (TextView) findViewById(R.id.ver_140_title);
        ver140Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver141Title = (TextView) findViewById(R.id.ver_141_title);
        ver141Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver142Title = (TextView) findViewById(R.id.ver_142_title);
        ver142Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver201Title = (TextView) findViewById(R.id.ver_201_title);
        ver201Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        ver202Title = (TextView) findViewById(R.id.ver_202_title);
        ver202Title.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);
    }

    @Override
    public void onClick(View arg) {
        // Only the back arrow registers this listener, so any other id falls through without
        // action.
        switch (arg.getId()) {
            case R.id.fwhistory_back:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;
        }
    }

    /**
     * Handles only the disconnected case; when the device reconnects, the text stays as it is
     * until the version broadcast arrives and showFirmwareVersion rewrites it.
     */
    private void updateDeviceState(boolean connected) {
        if (!connected) {
            deviceStateText.setText(getString(R.string.device_state_notcon));
        }
    }

    /**
     * Does nothing unless the manager reports a connection. It formats the parts as
     * major.minor.patch, so 2, 0, 2 gives "2.0.2". It then appends one of two notes chosen by the
     * manager's deviceVersion: at or above 20002 the up-to-date note, below it the
     * update-available note.
     */
    private void showFirmwareVersion(int major, int minor, int patch) {
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            String version = major + "." + minor + "." + patch;
            if(CommandManager.getInstance(getApplicationContext()).deviceVersion >= 20002)
                deviceStateText.setText(getString(R.string.fw_version_title) + " " + version + "\n" + getString(R.string.recently_fw));
            else deviceStateText.setText(getString(R.string.fw_version_title) + " " + version + "\n" + getString(R.string.available_fw_update));
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        setUsbReceiversEnabled(true);
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            showFirmwareVersion(CommandManager.getInstance(getApplicationContext()).versionMajor, CommandManager.getInstance(getApplicationContext()).versionMinor,
                    CommandManager.getInstance(getApplicationContext()).versionPatch);
        } else {
            deviceStateText.setText(getString(R.string.device_state_notcon));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops the receivers from touching views while the screen is hidden;
        // onDestroy repeats the same call.
        setUsbReceiversEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setUsbReceiversEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }

        AudioManager am = (AudioManager) this.getApplicationContext().getSystemService(AUDIO_SERVICE);
        int curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (curVol < am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    ++curVol;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, curVol, AudioManager.FLAG_SHOW_UI); //FLAG_SHOW_UI
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (curVol > 0) {
                    --curVol;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, curVol, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
