/*
 * Shows and edits a Bluetooth device's microphone gain, prompt-tone volume, LED option and
 * hands-free profile, and offers a factory reset. Every value on screen is read from fields of the
 * CommandManager singleton. Local broadcasts announce changes; each receiver re-reads the matching
 * field and hands it to an update method, which sets both the value and the enabled or dimmed look
 * of its section. User edits flow the other way, from the seek bars, the toggle, radio clicks and
 * the reset button into CommandManager setters. Receivers live from onStart to onStop, and a
 * shared Handler times out reboot requests; sections are gated by connection, an active call, the
 * stored device address and minimum deviceVersion values.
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
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.dialog.ButtonDialog;
import com.belnefen.earstudio.dialog.ProgressDialog;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.prefs.VolumeTable;
import com.belnefen.earstudio.view.Custom_HorizontalSeekBar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own click, touch and checked-change listener. onClick dispatches on view id, while
 * onTouch and onCheckedChanged work together so that only user flips of the mic toggle reach the
 * device.
 */
public class MiscControlActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Static, so every instance of the activity shares it. onTouch sets it before the switch
     * changes state, and onCheckedChanged clears it after sending. This separates a user flip from
     * setChecked calls made by updateMicVolume, which see the flag unset and send nothing.
     */
    private static Boolean userTouchedToggle = false;

    private ImageView backButton;
    private TextView toolbarText;
    private SwitchCompat micVolToggle;
    private RadioButton handsFree17;
    private RadioButton handsFree15;
    private RadioButton ledOptionDefault;
    private RadioButton ledOptionWhite;
    private RadioButton ledOptionNone;
    private RadioGroup handsFreeRadioGroup;
    private RadioGroup ledOptionRadioGroup;
    private Button tonePlayButton;
    private Button factoryResetButton;
    /**
     * resetDialog is reused for both the factory reset and the hands-free confirmations.
     * progressDialog is the reboot wait; updateEnabledState(true) and rebootTimeoutRunnable can
     * each dismiss it.
     */
    private ButtonDialog resetDialog;
    private ProgressDialog progressDialog;
    private ProgressDialog failDialog;
    /**
     * Overlay views for sections the device's deviceVersion cannot use: tone below 10103, LED
     * below 10202, hands-free below 10400 and factory reset below 10200. The update methods show
     * or hide them as versions qualify.
     */
    private View handsFreeDisable;
    private View ledOptionDisable;
    private View toneDisable;
    /**
     * The mic bar's progress divided by 10 is an index into VolumeTable.values. The tone bar's
     * progress is in half-dB units offset by 120, so 120 is 0 dB and 0 is -60 dB.
     */
    private Custom_HorizontalSeekBar micVolumeSeekBar;
    private Custom_HorizontalSeekBar toneVolumeSeekBar;

    private View sourceVolumeTitleArea;
    private View gridviewMicTop;
    private View gridviewMicBottom;
    private TextView gridMicValL;
    private TextView gridMicValC;
    private TextView gridMicValR;
    private TextView micVolDesc;

    private View toneVolumeTitleArea;
    private TextView toneVolumeText;
    private TextView sourceVolumeText;
    private View gridviewToneTop;
    private View gridviewToneBottom;
    private View gridviewToneVal;
    private TextView toneTextInfo;

    private TextView ledDefaultNotice;
    private TextView ledWhiteNotice;
    private TextView ledNoneNotice;
    private View ledOptionArea;

    private TextView handsFree17Notice;
    private TextView handsFree15Notice;
    private View handsFreeArea;

    private View factoryResetDisable;
    private View factoryResetArea;
    private TextView factoryResetDesc;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity. rebootTimeoutRunnable and failDismissRunnable both run through it, and
     * onDestroy empties its queue.
     */
    private Handler handler = new Handler();
    /**
     * Gives each action its own IntentFilter, so each receiver answers exactly one action.
     * Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app's
     * process arrive.
     */
    private void registerAction(String action, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
    }

    /**
     * Called with true from onStart, and with false from onStop and onDestroy. The receiver fields
     * are set up when the instance is constructed, so they already exist when onStart registers
     * them. Each action is paired with one receiver, and adding an action needs a line in both
     * branches.
     */
    private void setReceiversRegistered(final boolean registered) {
        if (registered) {
            registerAction("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", activeCallReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_TONEVOLUME_VALUE", toneVolumeReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_LED_OPTION", ledOptionReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL_MIC_VOL", micVolumeReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_HANDS_FREE_PROFILE", handsFreeReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", removeDeviceReceiver);
        } else {
            // All seven receivers are removed together, with the test on connectionReceiver
            // standing in for the whole set.
            if (connectionReceiver != null) {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activeCallReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(toneVolumeReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(ledOptionReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(micVolumeReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(handsFreeReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(removeDeviceReceiver);
            }
        }
    }

    /**
     * Ignores the intent's contents and reads the connected flag from CommandManager, so the
     * broadcast only signals that state should be re-read.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enabled = CommandManager.getInstance(getApplicationContext()).connected;
            updateEnabledState(enabled);
        }
    };

    /**
     * Passes CommandManager.activeCallState. A value of 1 means a call is active.
     */
    private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
        // Any callState other than 1 takes the inactive-call branch of updateActiveCallState. That
        // branch only runs while connected.
        @Override
        public void onReceive(Context context, Intent intent) {
            int callState = CommandManager.getInstance(getApplicationContext()).activeCallState;
            updateActiveCallState(callState);
        }
    };

    /**
     * toneVolume is a float in dB. updateToneVolume maps it onto the seek bar; for example, -30.0
     * becomes progress 60.
     */
    private BroadcastReceiver toneVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            float volume = CommandManager.getInstance(getApplicationContext()).toneVolume;
            updateToneVolume(volume);
        }
    };

    /**
     * In updateLedOption, ledOption values 0, 1 and 2 check the default, white and none radio
     * buttons. Any other value leaves the current check unchanged.
     */
    private BroadcastReceiver ledOptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int option = CommandManager.getInstance(getApplicationContext()).ledOption;
            updateLedOption(option);
        }
    };

    /**
     * In updateHandsFreeOption, hfpProfile 0 checks the 1.7 button and 1 checks the 1.5 button.
     */
    private BroadcastReceiver handsFreeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int option = CommandManager.getInstance(getApplicationContext()).hfpProfile;
            updateHandsFreeOption(option);
        }
    };

    /**
     * Passes both preamp and volume, because the preamp state decides which set of dB grid labels
     * updateMicVolume shows.
     */
    private BroadcastReceiver micVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMicVolume(CommandManager.getInstance(getApplicationContext()).hfpMicPreamp, CommandManager.getInstance(getApplicationContext()).hfpMicVolume);
        }
    };

    /**
     * Handles removal by pushing every cached CommandManager value through the update methods.
     * This is the same path used when the stored address is exactly empty.
     */
    private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncDeviceState();
        }
    };
    /**
     * Refreshes the LED, tone, mic and hands-free sections from CommandManager, in that order.
     * Each update method keeps its own connection/address guard, so a section only changes when
     * connected or when the stored address is null or empty. The factory reset lines below run
     * unconditionally and skip the deviceVersion check that updateEnabledState applies. Called
     * from onCreate and onStart when the address is exactly empty, from updateEnabledState on
     * disconnect with that address, and from removeDeviceReceiver.
     */
    private void syncDeviceState() {
        updateLedOption(CommandManager.getInstance(getApplicationContext()).ledOption);
        updateToneVolume(CommandManager.getInstance(getApplicationContext()).toneVolume);
        updateMicVolume(CommandManager.getInstance(getApplicationContext()).hfpMicPreamp, CommandManager.getInstance(getApplicationContext()).hfpMicVolume);
        updateHandsFreeOption(CommandManager.getInstance(getApplicationContext()).hfpProfile);

        factoryResetArea.setAlpha(1.0F);
        factoryResetDesc.setTextColor(getResources().getColor(R.color.text_enable_color));
        factoryResetButton.setEnabled(true);
        factoryResetButton.setTextColor(getResources().getColor(R.color.mainPointColor));
        factoryResetDisable.setVisibility(View.GONE);
    }

    /**
     * Finds every view and puts each section into its dimmed, disabled starting look. Live values
     * are filled in by onStart, which always follows onCreate, and later by the broadcast
     * receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_misccontrol);

        toolbarText = (TextView) findViewById(R.id.misccontrol_toobar_txt);
        toolbarText.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        backButton = (ImageView) findViewById(R.id.misccontrol_back);
        backButton.setImageResource(R.drawable.ic_vector_left);
        // The colour filter tints the left-arrow drawable white, and SRC_ATOP keeps the drawable's
        // shape.
        backButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(this);

        /********************************
         * Mic Volume Part
         ********************************/
        sourceVolumeTitleArea = findViewById(R.id.source_volume_title_area);
        // A 0.5 alpha is the dimmed look used throughout the screen. updateEnabledState and
        // updateMicVolume raise it to 1.0 once values are available.
        sourceVolumeTitleArea.setAlpha(0.5F);

        sourceVolumeText = (TextView)findViewById(R.id.source_volume_txt);

        // mic volume grid
        gridviewMicTop = findViewById(R.id.gridview_mic_top);
        gridviewMicBottom = findViewById(R.id.gridview_mic_bottom);
        gridMicValL = (TextView)findViewById(R.id.grid_mic_val_l);
        gridMicValC = (TextView)findViewById(R.id.grid_mic_val_c);
        gridMicValR = (TextView)findViewById(R.id.grid_mic_val_r);

        /********************************
         * Mic Volume Toggle Button
         ********************************/
        micVolToggle = (SwitchCompat) findViewById(R.id.mic_vol_toggle);
        // The touch listener must be attached alongside the checked listener, because onTouch
        // marks the next check change as user-made.
        micVolToggle.setOnTouchListener(this);
        micVolToggle.setOnCheckedChangeListener(this);
        micVolToggle.setBackground(null);
        FontUtils.applyFont(micVolToggle);

        micVolDesc = (TextView)findViewById(R.id.mic_vol_desc);
        // Starts in the disabled text colour; updateMicVolume and updateEnabledState switch it to
        // the enabled colour.
        micVolDesc.setTextColor(getResources().getColor(R.color.text_disable_color));

        micVolumeSeekBar = (Custom_HorizontalSeekBar) findViewById(R.id.mic_volume_seekbar);
        // A range of 0 to 220 in steps of 10 gives positions 0 to 22, each an index into
        // VolumeTable.values. The start value 110 is the middle, index 11.
        micVolumeSeekBar.setMax(220);
        micVolumeSeekBar.setBackground(null);
        micVolumeSeekBar.setProgress(110);
        micVolumeSeekBar.setScale(5.0f);
        micVolumeSeekBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
            @Override
            public void onProgressStart(SeekBar seekBar, int i) {

            }

            // Shows the dB value for the current thumb position. It only runs when connected, or
            // when the stored address is null or empty; the same three-way test guards most
            // handlers in this class.
            @Override
            public void onProgressChanged(SeekBar seekBar, int i) {
                float ourVal;
                if(CommandManager.getInstance(getApplicationContext()).connected ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
                    float[] mic_volume_table = VolumeTable.values;

                    // Skips label updates while the bar is animating by itself, that is, while the
                    // thumb is neither touched nor dragged.
                    if((!micVolumeSeekBar.thumbTouched && !micVolumeSeekBar.userDragging) && micVolumeSeekBar.animating) return;
                    // Only exact multiples of 10 map to a table entry, so in-between positions
                    // leave the label unchanged.
                    if(seekBar.getProgress() % 10 != 0) return;

                    if(micVolToggle.isChecked()) {
                        // With the preamp toggle on, 21.0 dB is added to the table value. The grid
                        // labels set in onCheckedChanged differ by the same 21 dB.
                        ourVal = mic_volume_table[seekBar.getProgress() / 10] + 21.0f;
                    } else {
                        ourVal = mic_volume_table[seekBar.getProgress() / 10];
                    }
                    sourceVolumeText.setText(String.valueOf(ourVal) + " dB");
                }
            }

            @Override
            public void onProgressEnd(SeekBar seekBar, int i) {
                // Under the same three-way guard; if it fails, the thumb stays where it was
                // released and nothing is sent.
                if(CommandManager.getInstance(getApplicationContext()).connected ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {

                    // Snaps the thumb to the nearest multiple of 10 on release, so the bar always
                    // rests on a table entry. For example, 137 becomes round(13.7) * 10 = 140.
                    seekBar.setProgress(Math.round(seekBar.getProgress() / 10.0f) * 10);

                    // After the snap this is the table index. For 140 it is round(14.0) * 10 / 10,
                    // computed in int as 14 and then widened to float.
                    float setVal = Math.round(seekBar.getProgress() / 10.0f) * 10 / 10;

                    // Sends the index, not the dB value, together with the toggle state; the
                    // example above sends 14.
                    CommandManager.getInstance(getApplicationContext()).setHfpMic(micVolToggle.isChecked(), (int) setVal);
                }

            }
        });

        /********************************
         * Tone Volume Part
         ********************************/
        toneVolumeTitleArea = findViewById(R.id.tone_volume_title_area);
        // The tone controls start dimmed and disabled; updateToneVolume and updateActiveCallState
        // enable them.
        toneVolumeTitleArea.setAlpha(0.5F);

        toneVolumeText = (TextView)findViewById(R.id.tone_volume_txt);
        tonePlayButton = (Button)findViewById(R.id.tone_play);
        tonePlayButton.setBackground(getResources().getDrawable(R.drawable.tone_play_btn_selector));
        tonePlayButton.setOnClickListener(this);
        tonePlayButton.setEnabled(false);
        tonePlayButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));

        toneVolumeSeekBar = (Custom_HorizontalSeekBar) findViewById(R.id.tone_volume_seekbar);
        // A range of 0 to 120 covers -60 to 0 dB in 0.5 dB steps, so the initial 120 is 0 dB.
        toneVolumeSeekBar.setMax(120);
        toneVolumeSeekBar.setBackground(null);
        toneVolumeSeekBar.setProgress(120);
        toneVolumeSeekBar.setEnabled(false);
        toneVolumeSeekBar.setScale(10.0f);
        toneVolumeSeekBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
            @Override
            public void onProgressStart(SeekBar seekBar, int i) {
                if(CommandManager.getInstance(getApplicationContext()).connected) {
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i) {
                float val;
                if(CommandManager.getInstance(getApplicationContext()).connected ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
                    // Maps progress to dB. (p * 5 - 600) is integer math and is then divided by
                    // 10.0. So p = 61 gives (305 - 600) / 10 = -29.5, and p = 120 gives 0.0.
                    val = ((seekBar.getProgress() * 5 - 600) / 10.0f);
                    // Clamps the result to -60 to 0 dB in case the bar reports progress outside 0
                    // to 120.
                    if (val <= -60.0f) val = -60.0f;
                    if (val >= 0.0f) val = 0.0f;
                    // Blanks the label when deviceVersion is below 10103 and the address is null
                    // or non-empty. With an exactly empty address the dB value is always shown.
                    if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10103 && (DeviceUtils.getDeviceAddress(getApplicationContext()) == null || !DeviceUtils.getDeviceAddress(getApplicationContext()).equals(""))) {
                        toneVolumeText.setText("");
                    } else {
                        toneVolumeText.setText(String.valueOf(val) + " dB");
                    }
                }
            }

            @Override
            public void onProgressEnd(SeekBar seekBar, int i) {
                float val;
                if(CommandManager.getInstance(getApplicationContext()).connected ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
                    // Uses the same mapping and clamp as onProgressChanged, so the value sent
                    // matches the last value shown.
                    val = ((seekBar.getProgress() * 5 - 600) / 10.0f);
                    if (val <= -60.0f) val = -60.0f;
                    if (val >= 0.0f) val = 0.0f;

                    // Sends dB as a float; updateToneVolume turns it back into progress with tone
                    // * 2 + 120.
                    CommandManager.getInstance(getApplicationContext()).setToneVolume(val);
                }
            }
        });

        gridviewToneTop = findViewById(R.id.gridview_tone_top);
        gridviewToneTop.setAlpha(0.7F);

        gridviewToneBottom = findViewById(R.id.gridview_tone_bottom);
        gridviewToneBottom.setAlpha(0.7F);

        gridviewToneVal = findViewById(R.id.gridview_tone_val);
        gridviewToneVal.setAlpha(0.7F);

        toneTextInfo = (TextView)findViewById(R.id.tone_text_info);
        toneTextInfo.setTextColor(getResources().getColor(R.color.text_disable_color));

        // The tone overlay starts hidden even though the section is disabled. updateToneVolume
        // shows it only for deviceVersion below 10103.
        toneDisable = findViewById(R.id.tone_disable);
        toneDisable.setOnClickListener(this);
        toneDisable.setVisibility(View.GONE);

        /********************************
         * LED Option Part
         ********************************/
        ledOptionArea = findViewById(R.id.ledoption_area);
        ledOptionArea.setAlpha(0.5F);

        // A single LedOptionClickListener handles every child by view id. It listens for clicks
        // rather than RadioGroup check events, so check() calls in updateLedOption send nothing to
        // the device.
        LedOptionClickListener listener = new LedOptionClickListener();
        ledOptionRadioGroup = (RadioGroup)findViewById(R.id.ledoption_radio_group);
        ledOptionDefault = (RadioButton)findViewById(R.id.ledoption_default);
        ledOptionWhite = (RadioButton)findViewById(R.id.ledoption_white);
        ledOptionNone = (RadioButton)findViewById(R.id.ledoption_none);
        // Every child of the group, not just the three buttons kept in fields, gets the listener
        // and starts disabled. updateActiveCallState addresses the buttons by child index 0, 2 and
        // 4.
        for(int i=0; i<ledOptionRadioGroup.getChildCount(); i++) {
            ledOptionRadioGroup.getChildAt(i).setOnClickListener(listener);
            ledOptionRadioGroup.getChildAt(i).setBackground(null);
            ledOptionRadioGroup.getChildAt(i).setEnabled(false);
        }

        ledDefaultNotice = (TextView)findViewById(R.id.ledoption_default_notice);
        ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
        ledWhiteNotice = (TextView)findViewById(R.id.ledoption_white_notice);
        ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
        ledNoneNotice = (TextView)findViewById(R.id.ledoption_none_notice);
        ledNoneNotice.setTextColor(getResources().getColor(R.color.text_disable_color));

        ledOptionDisable = findViewById(R.id.ledoption_disable);
        // The overlay gets a colour drawable and this activity as its click listener. onClick has
        // no case for its id, so clicking it does nothing.
        ledOptionDisable.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        ledOptionDisable.setOnClickListener(this);

        /********************************
         * HANDS FREE Option Part
         ********************************/
        HandsFreeClickListener handsfreelistener = new HandsFreeClickListener();
        handsFreeArea = findViewById(R.id.handsfree_area);
        handsFreeArea.setAlpha(0.5F);

        handsFreeRadioGroup = (RadioGroup)findViewById(R.id.handsfree_radio_group);
        handsFree17 = (RadioButton)findViewById(R.id.handsfree_1_7);
        handsFree15 = (RadioButton)findViewById(R.id.handsfree_1_5);
        // updateActiveCallState pairs child 0 with handsFree17 and child 2 with handsFree15 when
        // it enables buttons one at a time.
        for(int i=0; i<handsFreeRadioGroup.getChildCount(); i++) {
            handsFreeRadioGroup.getChildAt(i).setOnClickListener(handsfreelistener);
            handsFreeRadioGroup.getChildAt(i).setBackground(null);
            handsFreeRadioGroup.getChildAt(i).setEnabled(false);
        }

        handsFree17Notice = (TextView)findViewById(R.id.handsfree_1_7_notice);
        handsFree17Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
        handsFree15Notice = (TextView)findViewById(R.id.handsfree_1_5_notice);
        handsFree15Notice.setTextColor(getResources().getColor(R.color.text_disable_color));

        handsFreeDisable = findViewById(R.id.handsfree_disable);
        handsFreeDisable.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        handsFreeDisable.setOnClickListener(this);

        /********************************
         * Factory Reset Part
         ********************************/
        factoryResetArea = findViewById(R.id.factoryreset_area);
        factoryResetArea.setAlpha(0.5F);

        factoryResetDesc = (TextView)findViewById(R.id.factoryreset_desc);
        factoryResetDesc.setTextColor(getResources().getColor(R.color.text_disable_color));
        factoryResetButton = (Button)findViewById(R.id.factoryreset_btn);
        factoryResetButton.setBackground(getResources().getDrawable(R.drawable.tone_play_btn_selector));
        factoryResetButton.setTypeface(FontUtils.getTypeface(getApplicationContext()));
        factoryResetButton.setOnClickListener(this);
        // Factory reset stays disabled until updateEnabledState, updateActiveCallState or
        // syncDeviceState enables it.
        factoryResetButton.setEnabled(false);
        factoryResetButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));

        factoryResetDisable = findViewById(R.id.factoryreset_disable);
        factoryResetDisable.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        factoryResetDisable.setOnClickListener(this);
        factoryResetDisable.setVisibility(View.GONE);

        // A non-null but empty stored address fills the screen from cached values right away,
        // without waiting for a connection broadcast.
        if(DeviceUtils.getDeviceAddress(getApplicationContext()) != null && DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
            syncDeviceState();
        }
    }

    /**
     * Dispatches by view id. The overlay views are also registered here but have no case, so their
     * clicks fall through with no effect.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.misccontrol_back:
                // finish() comes before overridePendingTransition so the slide animation applies
                // to this exit; onKeyDown does the same for the back key.
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;
            case R.id.tone_play:
                // Asks the device to play the prompt tone. The button is enabled only together
                // with the tone section.
                CommandManager.getInstance(getApplicationContext()).setTonePlay(true);
                break;
            case R.id.factoryreset_btn:
                // Opens the reset dialog when connected, or when the address is null or empty,
                // unless deviceVersion is below 10200 and the address is null or non-empty. So
                // with an exactly empty address the dialog always opens; otherwise deviceVersion
                // must be at least 10200.
                if((CommandManager.getInstance(getApplicationContext()).connected ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                        DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) &&
                        !(CommandManager.getInstance(getApplicationContext()).deviceVersion < 10200 &&
                                (DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                                        !DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")))) {
                    resetDialog = new ButtonDialog(MiscControlActivity.this, 1, 7);
                    resetDialog.show();
                    resetDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                        @Override
                        public void onSelected(int which) {
                            // A which of 0 does nothing. Any other value sends the reset, but only
                            // while connected, so with an empty address and no connection the
                            // dialog closes with no effect.
                            if (which != 0 && CommandManager.getInstance(getApplicationContext()).connected) {
                                progressDialog = new ProgressDialog(MiscControlActivity.this, "",
                                        getString(R.string.progress_rebooting), true, false);
                                progressDialog.show();
                                CommandManager.getInstance(getApplicationContext()).factoryReset();
                                // If the device has not reconnected within 10000 ms,
                                // rebootTimeoutRunnable reports failure. updateEnabledState(true)
                                // cancels it on reconnect.
                                handler.postDelayed(rebootTimeoutRunnable, 10000);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Only sets the flag. Returning false lets the switch handle the touch normally, so the
     * checked change that follows reaches onCheckedChanged with the flag set.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(view == micVolToggle)
            userTouchedToggle = true;
        return false;
    }

    /**
     * Acts only on user flips of the mic toggle. It clears the flag first, so a later setChecked
     * from updateMicVolume is not taken for a user flip. It then sends the new preamp state with
     * the current index (progress / 10, so 110 gives 11) and swaps the grid labels to match.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(compoundButton == micVolToggle && userTouchedToggle) {
            userTouchedToggle = false;
            CommandManager.getInstance(getApplicationContext()).setHfpMic(b, micVolumeSeekBar.getProgress() / 10);
            micVolumeSeekBar.setProgress(micVolumeSeekBar.getProgress());

            if (b) {
                // With the preamp on, each label is the off label plus 21 dB: -27.0 + 21 = -6.0,
                // 6.0 + 21 = 27.0, 39.5 + 21 = 60.5.
                gridMicValL.setText("-6.0 dB");
                gridMicValC.setText("27.0 dB");
                gridMicValR.setText("60.5 dB");
            } else {
                gridMicValL.setText("-27.0 dB");
                gridMicValC.setText("6.0 dB");
                gridMicValR.setText("39.5 dB");
            }
        }
    }

    /**
     * Connection-change handler. On disconnect, the controls are greyed out unless the stored
     * address is exactly "". An empty address keeps cached values shown.
     */
    private void updateEnabledState(boolean enabled) {
        // if disconnect
        if(!enabled) {
            // A null or non-empty address greys every section and clears both radio selections.
            // The exactly empty case goes to syncDeviceState instead.
            if (DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                    !DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
                /*******************************
                 * Mic Volume Part
                 *******************************/
                // DISCONNECTED
                sourceVolumeTitleArea.setAlpha(0.5F);
                micVolToggle.setEnabled(false);
                micVolumeSeekBar.setEnabled(false);
                gridviewMicTop.setAlpha(0.7F);
                gridviewMicBottom.setAlpha(0.7F);
                gridMicValL.setTextColor(getResources().getColor(R.color.text_disable_color));
                gridMicValC.setTextColor(getResources().getColor(R.color.text_disable_color));
                gridMicValR.setTextColor(getResources().getColor(R.color.text_disable_color));
                micVolDesc.setTextColor(getResources().getColor(R.color.text_disable_color));

                /********************************
                 * Tone Volume Part
                 ********************************/
                // DISCONNECT
                toneVolumeTitleArea.setAlpha(0.5F);
                toneVolumeSeekBar.setEnabled(false);
                gridviewToneTop.setAlpha(0.7F);
                gridviewToneBottom.setAlpha(0.7F);
                gridviewToneVal.setAlpha(0.5F);
                tonePlayButton.setEnabled(false);
                tonePlayButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));
                toneTextInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
                toneDisable.setVisibility(View.GONE);

                /********************************
                 * LED Option Part
                 ********************************/
                // DISCONNECT
                ledOptionArea.setAlpha(0.5F);
                // Clearing the check means a later updateLedOption has to re-check the matching
                // option once values arrive.
                ledOptionRadioGroup.clearCheck();
                for (int i = 0; i < ledOptionRadioGroup.getChildCount(); i++) {
                    ledOptionRadioGroup.getChildAt(i).setEnabled(false);
                }
                ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledNoneNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledOptionDisable.setVisibility(View.GONE);

                /********************************
                 * Hands Free Part
                 ********************************/
                // DISCONNECT
                handsFreeArea.setAlpha(0.5F);
                handsFreeRadioGroup.clearCheck();
                for (int i = 0; i < handsFreeRadioGroup.getChildCount(); i++)
                    handsFreeRadioGroup.getChildAt(i).setEnabled(false);
                handsFree17Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                handsFree15Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                handsFreeDisable.setVisibility(View.GONE);

                // The factory reset overlay is hidden on disconnect. It is shown only while
                // connected with deviceVersion below 10200, or during a call on such a version.
                factoryResetArea.setAlpha(0.5F);
                factoryResetDesc.setTextColor(getResources().getColor(R.color.text_disable_color));
                factoryResetButton.setEnabled(false);
                factoryResetButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));
                factoryResetDisable.setVisibility(View.GONE);
            } else {
                syncDeviceState();
            }
        } else {
            /*******************************
             * Mic Volume Part
             *******************************/
            // CONNECTED
            sourceVolumeTitleArea.setAlpha(1.0F);
            // Only the mic toggle and bar are enabled here. The tone bar and hands-free group are
            // left to updateToneVolume, updateHandsFreeOption and updateActiveCallState, which
            // their own receivers call.
            micVolToggle.setEnabled(true);
            micVolumeSeekBar.setEnabled(true);
            gridviewMicTop.setAlpha(1.0F);
            gridviewMicBottom.setAlpha(1.0F);
            gridMicValL.setTextColor(getResources().getColor(R.color.text_enable_color));
            gridMicValC.setTextColor(getResources().getColor(R.color.text_enable_color));
            gridMicValR.setTextColor(getResources().getColor(R.color.text_enable_color));
            micVolDesc.setTextColor(getResources().getColor(R.color.text_enable_color));

            /********************************
             * Tone Volume Part
             ********************************/
            // CONNECTED
            tonePlayButton.setEnabled(true);
            tonePlayButton.setTextColor(getResources().getColor(R.color.mainPointColor));
            toneTextInfo.setTextColor(getResources().getColor(R.color.text_enable_color));

            /********************************
             * LED Option Part
             ********************************/
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10202) {
                // Reached with deviceVersion 10202 or higher. Lower versions take the else branch,
                // and the LED section stays dimmed even while connected.
                ledOptionArea.setAlpha(1.0F);
                for (int i = 0; i < ledOptionRadioGroup.getChildCount(); i++) {
                    ledOptionRadioGroup.getChildAt(i).setEnabled(true);
                }
                ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                ledNoneNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
            } else {
                ledOptionArea.setAlpha(0.5F);
                for (int i = 0; i < ledOptionRadioGroup.getChildCount(); i++) {
                    ledOptionRadioGroup.getChildAt(i).setEnabled(false);
                }
                ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledNoneNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
            }

            /********************************
             * Factory reset Part
             ********************************/
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10200) {
                // Reached with deviceVersion 10200 or higher. Lower versions get a disabled button
                // with the reset overlay shown.
                factoryResetArea.setAlpha(1.0F);
                factoryResetDesc.setTextColor(getResources().getColor(R.color.text_enable_color));
                factoryResetButton.setEnabled(true);
                factoryResetButton.setTextColor(getResources().getColor(R.color.mainPointColor));
                factoryResetDisable.setVisibility(View.GONE);

            } else {
                factoryResetArea.setAlpha(0.5F);
                factoryResetDesc.setTextColor(getResources().getColor(R.color.text_disable_color));
                factoryResetButton.setEnabled(false);
                factoryResetButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));
                factoryResetDisable.setVisibility(View.VISIBLE);

            }

            // A pending reboot or reset counts as finished once the connection returns. The
            // progress dialog closes and the 10000 ms timeout is cancelled before it can show the
            // failure dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
                handler.removeCallbacks(rebootTimeoutRunnable);
            }
        }
    }

    /**
     * Sets the toggle, grid labels and bar from device values, and treats any non-zero preamp as
     * on. setChecked here fires onCheckedChanged, but unless userTouchedToggle is set nothing is
     * sent back. volume is a table index, so 11 becomes progress 110, which onProgressChanged then
     * labels.
     */
    private void updateMicVolume(int preamp, int volume) {
        if(CommandManager.getInstance(getApplicationContext()).connected ||
                DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
            // Brings the mic title to full alpha even when reached with no connection but a null
            // or empty address.
            sourceVolumeTitleArea.setAlpha(1.0F);
            micVolToggle.setEnabled(true);
            if (preamp == 0) {
                micVolToggle.setChecked(false);
                gridMicValL.setText("-27.0 dB");
                gridMicValC.setText("6.0 dB");
                gridMicValR.setText("39.5 dB");
            } else {
                micVolToggle.setChecked(true);
                gridMicValL.setText("-6.0 dB");
                gridMicValC.setText("27.0 dB");
                gridMicValR.setText("60.5 dB");
            }

            micVolumeSeekBar.setProgress(volume * 10);
            micVolDesc.setTextColor(getResources().getColor(R.color.text_enable_color));
        }
    }

    /**
     * Does nothing unless connected. A state of 1 disables the tone section and factory reset, and
     * leaves only the current LED and hands-free choices enabled. Any other state re-enables the
     * sections, subject to deviceVersion. onStart calls it last so its restrictions override what
     * the other update methods enabled.
     */
    private void updateActiveCallState(int state) {
        if(CommandManager.getInstance(getApplicationContext()).connected) {
            // active call
            if (state == 1) {
                /********************************
                 * Tone Volume Part
                 ********************************/
                // ACTIVECALL
                toneVolumeTitleArea.setAlpha(0.5F);
                toneVolumeSeekBar.setEnabled(false);
                gridviewToneTop.setAlpha(0.7F);
                gridviewToneBottom.setAlpha(0.7F);
                gridviewToneVal.setAlpha(0.5F);
                tonePlayButton.setEnabled(false);
                tonePlayButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));
                toneTextInfo.setTextColor(getResources().getColor(R.color.text_disable_color));

                /********************************
                 * LED Option Part
                 ********************************/
                // ACTIVECALL
                if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10202) {
                    // The area is dimmed during a call, even for the one choice that stays
                    // enabled.
                    ledOptionArea.setAlpha(0.5F);
                    // Only the child matching the current ledOption stays enabled, at index 0, 2
                    // or 4. A value outside 0 to 2 matches no case and leaves the children as they
                    // were.
                    switch(CommandManager.getInstance(getApplicationContext()).ledOption) {
                        case 0:
                            ledOptionRadioGroup.getChildAt(0).setEnabled(true);
                            ledOptionRadioGroup.getChildAt(2).setEnabled(false);
                            ledOptionRadioGroup.getChildAt(4).setEnabled(false);
                            ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                            ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                            ledNoneNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                            break;
                        case 1:
                            ledOptionRadioGroup.getChildAt(0).setEnabled(false);
                            ledOptionRadioGroup.getChildAt(2).setEnabled(true);
                            ledOptionRadioGroup.getChildAt(4).setEnabled(false);
                            ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                            ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                            ledNoneNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                            break;
                        case 2:
                            ledOptionRadioGroup.getChildAt(0).setEnabled(false);
                            ledOptionRadioGroup.getChildAt(2).setEnabled(false);
                            ledOptionRadioGroup.getChildAt(4).setEnabled(true);
                            ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                            ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                            ledNoneNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                            break;
                    }
                } else {
                    ledOptionArea.setAlpha(0.5F);
                    for (int i = 0; i < ledOptionRadioGroup.getChildCount(); i++)
                        ledOptionRadioGroup.getChildAt(i).setEnabled(false);
                    ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                    ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                    ledNoneNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                }

                /********************************
                 * Hands Free Part
                 ********************************/
                // ACTIVECALL
                if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400) {
                    handsFreeArea.setAlpha(0.5F);
                    // The current profile is re-checked and only its button stays enabled. A value
                    // other than 0 or 1 changes neither the check nor the buttons.
                    switch(CommandManager.getInstance(getApplicationContext()).hfpProfile) {
                        case 0:    // 1.7
                            handsFreeRadioGroup.check(handsFree17.getId());
                            handsFreeRadioGroup.getChildAt(0).setEnabled(true);
                            handsFreeRadioGroup.getChildAt(2).setEnabled(false);
                            handsFree17Notice.setTextColor(getResources().getColor(R.color.text_enable_color));
                            handsFree15Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                            break;
                        case 1:    // 1.5
                            handsFreeRadioGroup.check(handsFree15.getId());
                            handsFreeRadioGroup.getChildAt(0).setEnabled(false);
                            handsFreeRadioGroup.getChildAt(2).setEnabled(true);
                            handsFree17Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                            handsFree15Notice.setTextColor(getResources().getColor(R.color.text_enable_color));
                            break;
                    }
                    handsFreeDisable.setVisibility(View.GONE);
                } else {
                    // Below deviceVersion 10400 only the overlay is shown; the area alpha and
                    // button states are left as they were.
                    handsFreeDisable.setVisibility(View.VISIBLE);
                }

                /********************************
                 * Factory reset Part
                 ********************************/
                // ACTIVECALL
                if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10200) {
                    factoryResetDisable.setVisibility(View.GONE);
                } else {
                    factoryResetDisable.setVisibility(View.VISIBLE);
                }

                // During a call the reset button is off for every version; only the overlay's
                // visibility depends on deviceVersion.
                factoryResetArea.setAlpha(0.5F);
                factoryResetDesc.setTextColor(getResources().getColor(R.color.text_disable_color));
                factoryResetButton.setEnabled(false);
                factoryResetButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));
            } else {
                /********************************
                 * Tone Volume Part
                 ********************************/
                // INACTIVECALL
                if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10103) {
                    // The tone title reaches full alpha only from deviceVersion 10103. The bar,
                    // play button and grids below are enabled for every version.
                    toneVolumeTitleArea.setAlpha(1.0F);
                }else{
                    toneVolumeTitleArea.setAlpha(0.5F);
                }
                toneVolumeSeekBar.setEnabled(true);
                gridviewToneTop.setAlpha(1.0F);
                gridviewToneBottom.setAlpha(1.0F);
                gridviewToneVal.setAlpha(1.0F);
                tonePlayButton.setEnabled(true);
                tonePlayButton.setTextColor(getResources().getColor(R.color.mainPointColor));
                toneTextInfo.setTextColor(getResources().getColor(R.color.text_enable_color));

                /********************************
                 * LED Option Part
                 ********************************/
                // INACTIVECALL
                if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10202) {
                    ledOptionArea.setAlpha(1.0F);
                    for (int i = 0; i < ledOptionRadioGroup.getChildCount(); i++)
                        ledOptionRadioGroup.getChildAt(i).setEnabled(true);
                    ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                    ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                    ledNoneNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                } else {
                    ledOptionArea.setAlpha(0.5F);
                    for (int i = 0; i < ledOptionRadioGroup.getChildCount(); i++)
                        ledOptionRadioGroup.getChildAt(i).setEnabled(false);
                    ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                    ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                    ledNoneNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                }

                /********************************
                 * Hands Free Part
                 ********************************/
                // INACTIVECALL
                if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400) {
                    // Hands-free choices need deviceVersion 10400 or higher here, the same
                    // threshold updateHandsFreeOption uses.
                    handsFreeArea.setAlpha(1.0F);
                    for (int i = 0; i < handsFreeRadioGroup.getChildCount(); i++)
                        handsFreeRadioGroup.getChildAt(i).setEnabled(true);
                    handsFree17Notice.setTextColor(getResources().getColor(R.color.text_enable_color));
                    handsFree15Notice.setTextColor(getResources().getColor(R.color.text_enable_color));
                    handsFreeDisable.setVisibility(View.GONE);
                } else {
                    handsFreeArea.setAlpha(0.5F);
                    for (int i = 0; i < handsFreeRadioGroup.getChildCount(); i++)
                        handsFreeRadioGroup.getChildAt(i).setEnabled(false);
                    handsFree17Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                    handsFree15Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                    handsFreeDisable.setVisibility(View.VISIBLE);
                }

                /********************************
                 * Factory reset Part
                 ********************************/
                if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10200) {
                    factoryResetArea.setAlpha(1.0F);
                    factoryResetDesc.setTextColor(getResources().getColor(R.color.text_enable_color));
                    factoryResetButton.setEnabled(true);
                    factoryResetButton.setTextColor(getResources().getColor(R.color.mainPointColor));
                    factoryResetDisable.setVisibility(View.GONE);
                } else {
                    factoryResetArea.setAlpha(0.5F);
                    factoryResetDesc.setTextColor(getResources().getColor(R.color.text_disable_color));
                    factoryResetButton.setEnabled(false);
                    factoryResetButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));
                    factoryResetDisable.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Maps dB back to progress with (int)(tone * 2 + 120): -30.0 gives 60 and -29.5 gives 61. The
     * cast truncates toward zero, so -29.75 gives 59.5 and then 59. Uses the same three-way guard
     * as the seek bar handlers.
     */
    private void updateToneVolume(float tone) {
        if(CommandManager.getInstance(getApplicationContext()).connected ||
                DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
            // For deviceVersion below 10103 with a null or non-empty address, only the overlay and
            // the dim title are set. The bar's progress and enabled state are not touched.
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10103 && (DeviceUtils.getDeviceAddress(getApplicationContext()) == null || !DeviceUtils.getDeviceAddress(getApplicationContext()).equals(""))) {
                toneDisable.setVisibility(View.VISIBLE);
                toneVolumeTitleArea.setAlpha(0.5F);
            }else{
                toneDisable.setVisibility(View.GONE);
                toneVolumeTitleArea.setAlpha(1.0F);
                toneVolumeSeekBar.setEnabled(true);
                gridviewToneTop.setAlpha(1.0F);
                gridviewToneBottom.setAlpha(1.0F);
                gridviewToneVal.setAlpha(1.0F);
                toneVolumeSeekBar.setProgress((int) (tone * 2 + 120));
                tonePlayButton.setEnabled(true);
                tonePlayButton.setTextColor(getResources().getColor(R.color.mainPointColor));
                toneTextInfo.setTextColor(getResources().getColor(R.color.text_enable_color));
            }
        }
    }

    /**
     * Either locks the whole LED section with its overlay shown, or enables every choice and
     * checks the one for option.
     */
    private void updateLedOption(int option) {
        if(CommandManager.getInstance(getApplicationContext()).connected ||
                DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
            // Below deviceVersion 10202 the section is locked, unless the stored address is
            // exactly empty.
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10202 && (DeviceUtils.getDeviceAddress(getApplicationContext()) == null || !DeviceUtils.getDeviceAddress(getApplicationContext()).equals(""))) {
                ledOptionArea.setAlpha(0.5F);
                for (int i = 0; i < ledOptionRadioGroup.getChildCount(); i++)
                    ledOptionRadioGroup.getChildAt(i).setEnabled(false);
                ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledNoneNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledOptionDisable.setVisibility(View.VISIBLE);
            }else{
                ledOptionArea.setAlpha(1.0F);
                for (int i = 0; i < ledOptionRadioGroup.getChildCount(); i++)
                    ledOptionRadioGroup.getChildAt(i).setEnabled(true);
                ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_enable_color));
                ledNoneNotice.setTextColor(getResources().getColor(R.color.text_enable_color));

                // check() does not fire the click listener, so setting the selection here sends
                // nothing to the device.
                switch (option) {
                    case 0:
                        ledOptionRadioGroup.check(ledOptionDefault.getId());
                        break;
                    case 1:
                        ledOptionRadioGroup.check(ledOptionWhite.getId());
                        break;
                    case 2:
                        ledOptionRadioGroup.check(ledOptionNone.getId());
                        break;
                }
                ledOptionDisable.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Same shape as updateLedOption, with 10400 as the minimum deviceVersion. Either locks the
     * section with its overlay shown, or checks the current profile and enables both buttons.
     */
    private void updateHandsFreeOption(int option) {
        if(CommandManager.getInstance(getApplicationContext()).connected ||
                DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10400 &&
                    (DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                            !DeviceUtils.getDeviceAddress(getApplicationContext()).equals(""))) {
                handsFreeArea.setAlpha(0.5F);
                for (int i = 0; i < handsFreeRadioGroup.getChildCount(); i++)
                    handsFreeRadioGroup.getChildAt(i).setEnabled(false);
                handsFree17Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                handsFree15Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                handsFreeDisable.setVisibility(View.VISIBLE);
            } else {
                handsFreeArea.setAlpha(1.0F);
                // The check is set before the buttons are enabled. Option values other than 0 and
                // 1 keep the previous selection.
                switch (option) {
                    case 0:
                        handsFreeRadioGroup.check(handsFree17.getId());
                        break;
                    case 1:
                        handsFreeRadioGroup.check(handsFree15.getId());
                        break;
                }
                for (int i = 0; i < handsFreeRadioGroup.getChildCount(); i++)
                    handsFreeRadioGroup.getChildAt(i).setEnabled(true);
                handsFree17Notice.setTextColor(getResources().getColor(R.color.text_enable_color));
                handsFree15Notice.setTextColor(getResources().getColor(R.color.text_enable_color));
                handsFreeDisable.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fires 10000 ms after a reboot or factory reset request. It dismisses the progress dialog
     * and, if the device has not reconnected, shows a failure dialog for 1000 ms.
     */
    Runnable rebootTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs for any progressDialog that has been created. The field is shared by the
            // factory reset and hands-free paths, so either request ends here.
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Failure is judged only by the connected flag at the moment the timeout fires.
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    failDialog = new ProgressDialog(MiscControlActivity.this, getString(R.string.failed),
                            getString(R.string.btsetting_title), true, true);
                    failDialog.show();
                    handler.postDelayed(failDismissRunnable, 1000);
                }
            }
        }
    };

    /**
     * Closes the failure dialog opened by rebootTimeoutRunnable. If the screen is destroyed first,
     * removeCallbacksAndMessages in onDestroy drops it.
     */
    Runnable failDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (failDialog != null) {
                failDialog.dismiss();
            }
        }
    };

    /**
     * Handles clicks on the hands-free buttons. A profile change requires confirmation and a
     * device reset, so clicking the profile already in use does nothing. A declined dialog puts
     * the check back, because the click has already moved it.
     */
    public class HandsFreeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if((CommandManager.getInstance(getApplicationContext()).connected ||
                    DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                    DeviceUtils.getDeviceAddress(getApplicationContext()).equals(""))) {
                switch(v.getId()) {
                    case R.id.handsfree_1_7:
                        if (CommandManager.getInstance(getApplicationContext()).hfpProfile != 0) {
                            // The listener is attached after show(). A which of 0 restores the
                            // selection below; any other value applies the change.
                            resetDialog = new ButtonDialog(MiscControlActivity.this, 1, 13);
                            resetDialog.show();
                            resetDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                                @Override
                                public void onSelected(int which) {
                                    // The click already checked the tapped button, so declining
                                    // re-checks whichever button matches the unchanged hfpProfile.
                                    if (which == 0) {
                                        // restore the current selection
                                        if (CommandManager.getInstance(getApplicationContext()).hfpProfile == 0) {
                                            handsFreeRadioGroup.check(handsFree17.getId());
                                        } else {
                                            handsFreeRadioGroup.check(handsFree15.getId());
                                        }
                                    } else {
                                        // The profile is sent first, and the device is reset only
                                        // while connected. With an empty address and no
                                        // connection, only setHfpProfile runs and no progress
                                        // dialog appears.
                                        CommandManager.getInstance(getApplicationContext()).setHfpProfile(0);
                                        if (CommandManager.getInstance(getApplicationContext()).connected) {
                                            progressDialog = new ProgressDialog(MiscControlActivity.this, "",
                                                    getString(R.string.progress_rebooting), true, false);
                                            progressDialog.show();
                                            CommandManager.getInstance(getApplicationContext()).resetDevice();
                                            // Shares rebootTimeoutRunnable with the factory reset
                                            // path; updateEnabledState(true) cancels it when the
                                            // device reconnects.
                                            handler.postDelayed(rebootTimeoutRunnable, 10000);
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.handsfree_1_5:
                        // Same flow as the 1.7 case, with profile 1 as the target.
                        if (CommandManager.getInstance(getApplicationContext()).hfpProfile != 1) {
                            resetDialog = new ButtonDialog(MiscControlActivity.this, 1, 13);
                            resetDialog.show();
                            resetDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                                @Override
                                public void onSelected(int which) {
                                    if (which == 0) {
                                        // restore the current selection
                                        if (CommandManager.getInstance(getApplicationContext()).hfpProfile == 0) {
                                            handsFreeRadioGroup.check(handsFree17.getId());
                                        } else {
                                            handsFreeRadioGroup.check(handsFree15.getId());
                                        }
                                    } else {
                                        CommandManager.getInstance(getApplicationContext()).setHfpProfile(1);
                                        if (CommandManager.getInstance(getApplicationContext()).connected) {
                                            progressDialog = new ProgressDialog(MiscControlActivity.this, "",
                                                    getString(R.string.progress_rebooting), true, false);
                                            progressDialog.show();
                                            CommandManager.getInstance(getApplicationContext()).resetDevice();
                                            handler.postDelayed(rebootTimeoutRunnable, 10000);
                                        }
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        }
    }

    /**
     * Sends the clicked LED choice only if it differs from the cached ledOption; no confirmation
     * or reset is involved. The button stays as clicked until updateLedOption sets the check from
     * ledOption.
     */
    public class LedOptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(CommandManager.getInstance(getApplicationContext()).connected ||
                    DeviceUtils.getDeviceAddress(getApplicationContext()) == null ||
                    DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
                switch(v.getId()) {
                    case R.id.ledoption_default:
                        if (CommandManager.getInstance(getApplicationContext()).ledOption != 0) {
                            CommandManager.getInstance(getApplicationContext()).setLedOption(0);
                        }
                        break;
                    case R.id.ledoption_white:
                        if (CommandManager.getInstance(getApplicationContext()).ledOption != 1) {
                            CommandManager.getInstance(getApplicationContext()).setLedOption(1);
                        }
                        break;
                    case R.id.ledoption_none:
                        if (CommandManager.getInstance(getApplicationContext()).ledOption != 2) {
                            CommandManager.getInstance(getApplicationContext()).setLedOption(2);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Registers the receivers first, so no broadcast sent after this point is missed, then fills
     * the screen from CommandManager's current values. When connected, every section is refreshed.
     * Otherwise, an exactly empty address refreshes from cached values, and any other address
     * greys everything, as updateEnabledState does on disconnect.
     */
    @Override
    public void onStart() {
        super.onStart();

        setReceiversRegistered(true);

        if(CommandManager.getInstance(getApplicationContext()).connected) {
            /*******************************
             * Mic Volume Part
             *******************************/
            updateMicVolume(CommandManager.getInstance(getApplicationContext()).hfpMicPreamp, CommandManager.getInstance(getApplicationContext()).hfpMicVolume);
            // updateMicVolume enables the toggle but not the bar, so the bar and the grid colours
            // are enabled here.
            micVolumeSeekBar.setEnabled(true);
            gridviewMicTop.setAlpha(1.0F);
            gridviewMicBottom.setAlpha(1.0F);
            gridMicValL.setTextColor(getResources().getColor(R.color.text_enable_color));
            gridMicValC.setTextColor(getResources().getColor(R.color.text_enable_color));
            gridMicValR.setTextColor(getResources().getColor(R.color.text_enable_color));
            micVolDesc.setTextColor(getResources().getColor(R.color.text_enable_color));

            /********************************
             * Tone Volume Part
             ********************************/
            toneTextInfo.setTextColor(getResources().getColor(R.color.text_enable_color));
            // The tone bar may still be disabled by updateActiveCallState below if a call is
            // active.
            updateToneVolume(CommandManager.getInstance(getApplicationContext()).toneVolume);

            /********************************
             * Hands Free Part
             ********************************/
            updateHandsFreeOption(CommandManager.getInstance(getApplicationContext()).hfpProfile);

            /********************************
             * LED Option Part
             ********************************/
            updateLedOption(CommandManager.getInstance(getApplicationContext()).ledOption);

            // Must stay last: during an active call it disables sections that the calls above just
            // enabled, and running it earlier would leave them enabled.
            updateActiveCallState(CommandManager.getInstance(getApplicationContext()).activeCallState);
        } else {
            if (DeviceUtils.getDeviceAddress(getApplicationContext()) != null && DeviceUtils.getDeviceAddress(getApplicationContext()).equals("")) {
                // On a fresh start with this address and no connection, syncDeviceState runs from
                // both onCreate and onStart.
                syncDeviceState();
            } else {
                /*******************************
                 * Mic Volume Part
                 *******************************/
                // DISCONNECTED
                sourceVolumeTitleArea.setAlpha(0.5F);
                micVolToggle.setEnabled(false);
                micVolumeSeekBar.setEnabled(false);
                gridviewMicTop.setAlpha(0.7F);
                gridviewMicBottom.setAlpha(0.7F);
                gridMicValL.setTextColor(getResources().getColor(R.color.text_disable_color));
                gridMicValC.setTextColor(getResources().getColor(R.color.text_disable_color));
                gridMicValR.setTextColor(getResources().getColor(R.color.text_disable_color));
                micVolDesc.setTextColor(getResources().getColor(R.color.text_disable_color));

                /********************************
                 * Tone Volume Part
                 ********************************/
                // DISCONNECT
                toneVolumeTitleArea.setAlpha(0.5F);
                toneVolumeSeekBar.setEnabled(false);
                gridviewToneTop.setAlpha(0.7F);
                gridviewToneBottom.setAlpha(0.7F);
                gridviewToneVal.setAlpha(0.5F);
                tonePlayButton.setEnabled(false);
                tonePlayButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));
                toneTextInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
                toneDisable.setVisibility(View.GONE);

                /********************************
                 * LED Option Part
                 ********************************/
                // DISCONNECT
                ledOptionArea.setAlpha(0.5F);
                ledOptionRadioGroup.clearCheck();
                for (int i = 0; i < ledOptionRadioGroup.getChildCount(); i++) {
                    ledOptionRadioGroup.getChildAt(i).setEnabled(false);
                }
                ledDefaultNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledWhiteNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledNoneNotice.setTextColor(getResources().getColor(R.color.text_disable_color));
                ledOptionDisable.setVisibility(View.GONE);

                /********************************
                 * Hands Free Part
                 ********************************/
                // DISCONNECT
                handsFreeArea.setAlpha(0.5F);
                handsFreeRadioGroup.clearCheck();
                for (int i = 0; i < handsFreeRadioGroup.getChildCount(); i++)
                    handsFreeRadioGroup.getChildAt(i).setEnabled(false);
                handsFree17Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                handsFree15Notice.setTextColor(getResources().getColor(R.color.text_disable_color));
                handsFreeDisable.setVisibility(View.GONE);

                factoryResetArea.setAlpha(0.5F);
                factoryResetDesc.setTextColor(getResources().getColor(R.color.text_disable_color));
                factoryResetButton.setEnabled(false);
                factoryResetButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));
                factoryResetDisable.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receivers are removed while the screen is stopped. onStart re-reads all state when the
     * screen returns, so values that changed in between are still shown.
     */
    @Override
    public void onStop() {
        super.onStop();
        setReceiversRegistered(false);
    }

    /**
     * Unregisters again in case onStop did not run, and drops a pending reboot timeout so it does
     * not show its dialog on a screen that is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setReceiversRegistered(false);
        // A null token removes every pending callback on this handler, including
        // failDismissRunnable as well as the reboot timeout.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Back finishes with the slide-out animation but is not reported as handled. Execution
     * continues into the volume switch, which has no back case, so false is returned. Volume keys
     * move STREAM_MUSIC by one step with the system volume panel shown and are consumed; at the
     * maximum or at zero they return false and get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int nowVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(nowVolume < am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    ++nowVolume;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, nowVolume, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(nowVolume > 0) {
                    --nowVolume;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, nowVolume, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Wraps the base context with CalligraphyContextWrapper, so that library can set fonts on
     * views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
