/*
 * Drives an Android settings screen for an audio input device's codec options, buffer length,
 * jitter (HdSra) flags and USB DAC mode. It reads every value from the CommandManager singleton
 * and writes changes back through its setters. Local broadcasts carry no data: each receiver
 * rereads the matching CommandManager field and calls an update method that both fills the widgets
 * and enables or dims them. Whether a section is usable depends on the connection flag,
 * deviceVersion thresholds, the active-call state and the saved device string, so most update
 * methods repeat the same guard. Changes that need a device reset show a progress dialog and post
 * a 10 s failure check on the shared handler; a later connection or onDestroy cancels that check.
 */
package com.belnefen.earstudio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.dialog.ButtonDialog;
import com.belnefen.earstudio.dialog.ProgressDialog;
import com.belnefen.earstudio.dialog.SmallViewerDialog;
import com.belnefen.earstudio.view.Custom_HorizontalSeekBar;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AudioInActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView toolbarText;
    private ImageView backButton;

    private TextView codecText;
    private View codecTextArea;
    private TextView codecLabel, bitLabel, sampleLabel;
    private TextView codecInfo, bitInfo, sampleInfo;

    private View codecOptionArea;
    private ImageView tooltipCodecOptionButton;
    private View codecOptionDisableArea;
    /**
     * Indexed by codec position as filled in onCreate: 0 SBC, 1 AAC, 2 aptX, 3 aptX HD, 4 LDAC.
     * Indices 0 and 4 are never made clickable, and they are set checked whenever the boxes are
     * rebuilt from device flags. Indices 1 to 3 map to the mask bits 0x1, 0x2 and 0x4 used in
     * onClick and updateCodecChecks.
     */
    private ArrayList<AppCompatCheckBox> codecCheckBoxes;
    private AppCompatCheckBox sbcCheckBox, aacCheckBox, aptxCheckBox, aptxHdCheckBox, ldacCheckBox;
    private Button codecOptionApplyButton;
    private TextView codecSetupLink;
    private ImageView sbcImage;
    private ImageView aacIosImage;
    private ImageView aacS9Image;
    private ImageView aptxG9Image;
    private ImageView aptxHdG5Image;
    private ImageView ldacS9Image;

    //buffer length
    private TextView bufferLengthLabel;
    private View bufferLengthTopArea;
    private View bufferLengthBottomArea;
    private View bufferLengthValArea;
    private Custom_HorizontalSeekBar bufferLengthSeekBar;
    private TextView bufferLengthDisText;
    private View bufferLengthDisableArea;

    //jitter
    private View jitterTextArea;
    private TextView jitterInfoText;
    private AppCompatCheckBox jitterBtCheckBox;
    private AppCompatCheckBox jitterUsbCheckBox;

    //usb dac
    private View usbDacArea;
    private View usbDacDisableArea;
    private RadioGroup usbDacRadioGroup;
    private RadioButton usbDacDefaultRadio;
    private RadioButton usbDac48kRadio;
    private TextView usbDacDefaultNoticeText;
    private TextView usbDac48kNoticeText;
    private TextView maconlyNoticeText;
    private RadioButton usbDacMacOnlyRadio;

    //progress
    private ProgressDialog progressDialog;
    private ProgressDialog failDialog;
    /**
     * Reused for every confirmation dialog on this screen: buffer length, codec options and each
     * USB DAC mode. A new ButtonDialog replaces the old reference each time.
     */
    private ButtonDialog codecOptionDialog;
    private SmallViewerDialog tooltipDialog;

    /**
     * The handler is created while the activity is constructed on the main thread, so the posted
     * runnables run on the UI thread. It carries the 500 ms dismissals and the 10 s reset-failure
     * check, and onDestroy clears all of them.
     */
    private Handler handler = new Handler();

    /**
     * Builds one filter holding a single action for each receiver. The receiver is registered on
     * the LocalBroadcastManager singleton obtained from the application context, which is the same
     * instance that setReceiversRegistered later unregisters from.
     */
    private void registerReceiver(String action, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(receiver, filter);
    }

    /**
     * Passing true registers ten receivers, one per action. Passing false removes the same ten.
     * onStart calls this with true; onStop and onDestroy call it with false, and
     * LocalBroadcastManager ignores a receiver that is no longer registered, so the second removal
     * does nothing.
     */
    private void setReceiversRegistered(boolean isRegistered) {
        if (isRegistered) {
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionChangedReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_AUDIOIN", audioInReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_CODEC", codecReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_SOUNDCONTROL_OUTPUTSAMPLERATE", sampleRateReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", activeCallReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_BUFFER_LENGTH", bufferLengthReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_CODEC_OPTION", codecOptionReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_USBDACE", usbDacReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_HDSRA", hdsraReceiver);
            registerReceiver("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", removeDeviceReceiver);
        } else if (connectionChangedReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(connectionChangedReceiver);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(audioInReceiver);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(codecReceiver);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(sampleRateReceiver);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(activeCallReceiver);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(bufferLengthReceiver);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(codecOptionReceiver);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(usbDacReceiver);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(hdsraReceiver);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(removeDeviceReceiver);
        }
    }

    /**
     * Pushes the current CommandManager values into every section except sample rate, in this
     * order: buffer, codec text, codec boxes, USB DAC, jitter. Each called method passes its guard
     * only while connected, or when the saved device is null or empty. Used by onCreate, the
     * disconnected branches and removeDeviceReceiver.
     */
    private void refreshAllStates() {
        updateBufferLength(CommandManager.getInstance(this.getApplicationContext()).bufferLength);
        updateCodecInfo(CommandManager.getInstance(this.getApplicationContext()).activeCodec);
        updateCodecChecks(CommandManager.getInstance(this.getApplicationContext()).audioCodecs);
        updateUsbDacMode(CommandManager.getInstance(this.getApplicationContext()).usbDacMode);
        updateJitterChecks(
                CommandManager.getInstance(this.getApplicationContext()).bluetoothHdsra,
                CommandManager.getInstance(this.getApplicationContext()).usbHdsra
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_audioin);

        toolbarText = (TextView) findViewById(R.id.audioin_toobar_txt);
        toolbarText.setTypeface(FontUtils.getTypeface(this.getApplicationContext()), Typeface.BOLD);

        backButton = (ImageView) findViewById(R.id.audioin_back);
        backButton.setImageResource(R.drawable.ic_vector_left);
        // SRC_ATOP keeps the arrow's shape and replaces its colour with white.
        backButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(this);

        codecText = (TextView) findViewById(R.id.audioin_codec_text);
        codecText.setTextColor(getResources().getColor(R.color.text_enable_color));

        codecTextArea = findViewById(R.id.audioin_codec_text_area);
        // The half alpha is the starting dimmed look. applyInputState restores 1.0 when the
        // active-call state is not 1.
        codecTextArea.setAlpha(0.5f);

        codecLabel = (TextView) findViewById(R.id.audioin_codec_label);
        bitLabel = (TextView) findViewById(R.id.audioin_bit_label);
        sampleLabel = (TextView) findViewById(R.id.audioin_sample_label);
        codecInfo = (TextView) findViewById(R.id.audioin_codec_info);
        bitInfo = (TextView) findViewById(R.id.audioin_bit_info);
        sampleInfo = (TextView) findViewById(R.id.audioin_sample_info);

        bufferLengthLabel = (TextView) findViewById(R.id.audioin_bufferlength_label);
        // The leading newline adds a blank line above the title inside the same TextView.
        bufferLengthLabel.setText("\n" + getResources().getString(R.string.local_activeInput_BufferTitle));
        bufferLengthTopArea = findViewById(R.id.gridview_bufferlength_top);
        // The values 0.7, 0.7 and 0.5 form the disabled look for the buffer section.
        // updateConnectionState, applyInputState and onStart reapply the same values.
        bufferLengthTopArea.setAlpha(0.7f);
        bufferLengthBottomArea = findViewById(R.id.gridview_bufferlength_bottom);
        bufferLengthBottomArea.setAlpha(0.7f);
        bufferLengthValArea = findViewById(R.id.gridview_bufferlength_val);
        bufferLengthValArea.setAlpha(0.5f);
        bufferLengthSeekBar = (Custom_HorizontalSeekBar) findViewById(R.id.bufferlength_seekbar);
        bufferLengthSeekBar.setBackground(null);
        // The bar spans 0 to 100, and each step of 10 is one unit of buffer length (progress =
        // bufferLength × 10). It starts at 50 and disabled until updateBufferLength or
        // applyInputState enables it.
        bufferLengthSeekBar.setMax(100);
        bufferLengthSeekBar.setProgress(50);
        bufferLengthSeekBar.setEnabled(false);
        bufferLengthSeekBar.setScale(5.0f);
        // Of the three callbacks, only onProgressEnd acts, so a value is sent once, when the thumb
        // is released.
        bufferLengthSeekBar.setOnHorizontalSeekbarUpListener(new Custom_HorizontalSeekBar.OnHorizontalSeekListener() {
            @Override
            public void onProgressStart(SeekBar seekBar, int progress) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    if (DeviceUtils.getSavedDevice(getApplicationContext()) != null && !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                        return;
                    }
                }
            }

            @Override
            public void onProgressEnd(SeekBar seekBar, int progress) {
                // Stops only when disconnected while a non-empty saved device string exists. A
                // connection, or a null or empty saved device, lets the change through.
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    if (DeviceUtils.getSavedDevice(getApplicationContext()) != null && !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                        return;
                    }
                }

                // snap to the nearest step of 10
                seekBar.setProgress(Math.round(seekBar.getProgress() / (float) 10) * 10);
                // Turns the snapped position into buffer-length units. For example, progress 47
                // snaps to 50 on the line above, then round(50 / 10) × 10 / 10 gives 5.0. The
                // float is compared with the int bufferLength and cast to int for setBufferLength.
                float val = (float) Math.round(seekBar.getProgress() / (float) 10) * 10 / 10;
                // When audioIn is 2 or 3 the length is not sent. A ButtonDialog of type 8 is shown
                // instead, and choice 1 moves the bar back to the stored value (a stored 4 gives
                // progress 40). Other choices leave the snapped position.
                if (CommandManager.getInstance(getApplicationContext()).audioIn == 2 ||
                        CommandManager.getInstance(getApplicationContext()).audioIn == 3) {
                    codecOptionDialog = new ButtonDialog(AudioInActivity.this, 0, 8);
                    codecOptionDialog.show();
                    codecOptionDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                        @Override
                        public void onSelected(int choice) {
                            switch (choice) {
                                case 1: {
                                    bufferLengthSeekBar.setProgress(CommandManager.getInstance(getApplicationContext()).bufferLength * 10);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    });
                } else {
                    // Only a changed value is sent, so releasing the bar at the stored position
                    // does nothing. The progress dialog closes 500 ms later through
                    // dismissProgressRunnable, without waiting for any reply.
                    if (val != CommandManager.getInstance(getApplicationContext()).bufferLength) {
                        progressDialog = new ProgressDialog(AudioInActivity.this, "", getString(R.string.progress_setting), false, false);
                        progressDialog.show();

                        CommandManager.getInstance(getApplicationContext()).setBufferLength((int) val);

                        handler.postDelayed(dismissProgressRunnable, 500);
                    }
                }
            }
        });

        bufferLengthDisText = (TextView) findViewById(R.id.audioin_bufferlength_dis);
        bufferLengthDisText.setTextColor(getResources().getColor(R.color.text_disable_color));
        bufferLengthDisableArea = findViewById(R.id.bufferlength_disable);
        // The overlay starts hidden. updateBufferLength and applyInputState show it when
        // deviceVersion is below 10201. Registering the activity as its click listener makes the
        // overlay clickable, so it takes taps meant for the controls under it. onClick has no case
        // for it and does nothing.
        bufferLengthDisableArea.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        bufferLengthDisableArea.setOnClickListener(this);
        bufferLengthDisableArea.setVisibility(View.GONE);


        codecOptionArea = findViewById(R.id.audioin_codec_option_area);
        codecOptionArea.setAlpha(0.5f);
        tooltipCodecOptionButton = (ImageView) findViewById(R.id.tooltip_codec_option);
        tooltipCodecOptionButton.setImageResource(R.drawable.ic_tooltip);
        tooltipCodecOptionButton.getDrawable().setColorFilter(getResources().getColor(R.color.tooltip_color), PorterDuff.Mode.SRC_ATOP);
        tooltipCodecOptionButton.setOnClickListener(this);
        codecOptionDisableArea = findViewById(R.id.codec_option_disable);
        codecOptionDisableArea.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        // Same as the buffer overlay: the click listener only makes the overlay absorb taps, and
        // updateCodecChecks shows it when deviceVersion is below 10108.
        codecOptionDisableArea.setOnClickListener(this);
        codecOptionDisableArea.setVisibility(View.GONE);
        sbcCheckBox = (AppCompatCheckBox) findViewById(R.id.codec_sbc_checkbox);
        aacCheckBox = (AppCompatCheckBox) findViewById(R.id.codec_aac_checkbox);
        aptxCheckBox = (AppCompatCheckBox) findViewById(R.id.codec_aptx_checkbox);
        aptxHdCheckBox = (AppCompatCheckBox) findViewById(R.id.codec_aptxhd_checkbox);
        ldacCheckBox = (AppCompatCheckBox) findViewById(R.id.codec_ldac_checkbox);
        codecCheckBoxes = new ArrayList<>();
        codecCheckBoxes.add(0, sbcCheckBox);
        codecCheckBoxes.add(1, aacCheckBox);
        codecCheckBoxes.add(2, aptxCheckBox);
        codecCheckBoxes.add(3, aptxHdCheckBox);
        codecCheckBoxes.add(4, ldacCheckBox);
        // SBC (index 0) and LDAC (index 4) are made non-clickable so the user can never untick
        // them. AAC, aptX and aptX HD stay clickable. Every box loses its default background.
        for (int n = 0; n < codecCheckBoxes.size(); n++) {
            if (n == 0 || n == 4) {
                codecCheckBoxes.get(n).setClickable(false);
            }
            codecCheckBoxes.get(n).setBackground(null);
        }
        codecOptionApplyButton = (Button) findViewById(R.id.codec_option_apply_btn);
        codecOptionApplyButton.setBackground(getResources().getDrawable(R.drawable.tone_play_btn_selector));
        codecOptionApplyButton.setOnClickListener(this);
        // The apply button starts disabled and dimmed. updateCodecChecks or applyInputState
        // enables it and restores the full colour.
        codecOptionApplyButton.setEnabled(false);
        codecOptionApplyButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));

        //usb dac
        UsbDacModeClickListener l = new UsbDacModeClickListener();
        usbDacArea = findViewById(R.id.usbdac_area);
        usbDacArea.setAlpha(0.5f);
        usbDacRadioGroup = (RadioGroup) findViewById(R.id.usbdac_radio_group);
        usbDacDefaultRadio = (RadioButton) findViewById(R.id.usbdac_default);
        usbDac48kRadio = (RadioButton) findViewById(R.id.usbdac_48khz);
        usbDacMacOnlyRadio = (RadioButton) findViewById(R.id.usbdac_maconly);
        // Every child of the group shares one UsbDacModeClickListener and starts disabled. A
        // clicked child whose id matches none of the three radio ids falls to the listener's
        // default case.
        for (int i = 0; i < usbDacRadioGroup.getChildCount(); i++) {
            usbDacRadioGroup.getChildAt(i).setOnClickListener(l);
            usbDacRadioGroup.getChildAt(i).setBackground(null);
            usbDacRadioGroup.getChildAt(i).setEnabled(false);
        }
        usbDacDefaultNoticeText = (TextView) findViewById(R.id.usbdac_default_notice);
        usbDacDefaultNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
        usbDac48kNoticeText = (TextView) findViewById(R.id.usbdac_48khz_notice);
        usbDac48kNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
        maconlyNoticeText = (TextView) findViewById(R.id.usbdac_maconly_notice);
        maconlyNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
        usbDacDisableArea = findViewById(R.id.usbdac_disable);
        usbDacDisableArea.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        // The click listener only makes this overlay absorb taps. updateUsbDacMode and
        // applyInputState toggle its visibility.
        usbDacDisableArea.setOnClickListener(this);

        //jitter
        jitterTextArea = findViewById(R.id.audioin_jitter_text_area);
        jitterTextArea.setAlpha(0.5f);
        jitterInfoText = (TextView) findViewById(R.id.jitter_text_info);
        jitterInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
        jitterBtCheckBox = (AppCompatCheckBox) findViewById(R.id.jitter_bt);
        jitterBtCheckBox.setBackground(null);
        // Both jitter boxes route to onClick, which reads the box's already toggled state and
        // sends it with setHdSra.
        jitterBtCheckBox.setOnClickListener(this);
        jitterUsbCheckBox = (AppCompatCheckBox) findViewById(R.id.jitter_usb);
        jitterUsbCheckBox.setBackground(null);
        jitterUsbCheckBox.setOnClickListener(this);

        codecSetupLink = (TextView) findViewById(R.id.codec_setup_link);
        codecSetupLink.setOnClickListener(this);
        SpannableString content = new SpannableString(getResources().getString(R.string.local_macOSBluetoothCodecGuide));
        // Both spans cover the whole string, so the entire guide text is underlined and drawn in
        // the point colour.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mainPointColor)), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        codecSetupLink.setText(content);

        sbcImage = (ImageView) findViewById(R.id.sbc_s9_img);
        sbcImage.setImageResource(R.drawable.sbc_s9);
        aacIosImage = (ImageView) findViewById(R.id.aac_ios_img);
        aacIosImage.setImageResource(R.drawable.aac_ios);
        aacS9Image = (ImageView) findViewById(R.id.aac_s9_img);
        aacS9Image.setImageResource(R.drawable.aac_s9);
        aptxG9Image = (ImageView) findViewById(R.id.aptx_g9_img);
        aptxG9Image.setImageResource(R.drawable.aptx_g9);
        aptxHdG5Image = (ImageView) findViewById(R.id.aptxhd_g5_img);
        aptxHdG5Image.setImageResource(R.drawable.aptxhd_g5);
        ldacS9Image = (ImageView) findViewById(R.id.ldac_s9_img);
        ldacS9Image.setImageResource(R.drawable.ldac_s9);

        // Fills the screen at once only when the saved device is exactly an empty string. A null
        // or non-empty value waits for onStart and the broadcasts.
        if (DeviceUtils.getSavedDevice(getApplicationContext()) != null) {
            if (DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                refreshAllStates();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audioin_back:
                finish();
                // The slide animation is applied after finish so the closing transition moves
                // right.
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;
            case R.id.tooltip_codec_option:
                // The tooltip dialog is given the codec-option title, a null second argument and
                // type 6.
                tooltipDialog = new SmallViewerDialog(AudioInActivity.this, getString(R.string.local_bluetoothCodecOption_Title), null, 6);
                tooltipDialog.show();
                break;
            case R.id.codec_option_apply_btn:
                // Same guard as the seek bar: it stops only when disconnected with a non-empty
                // saved device.
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    if (DeviceUtils.getSavedDevice(getApplicationContext()) != null && !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                        return;
                    }
                }

                // Builds a mask from the three toggleable boxes: AAC adds 0x1, aptX adds 0x2 and
                // aptX HD adds 0x4. SBC and LDAC are never part of it. For example, AAC plus aptX
                // HD checked gives 1 + 4 = 5.
                int codec = 0;
                if (codecCheckBoxes.get(1).isChecked()) {
                    codec += 0x1;
                }

                if (codecCheckBoxes.get(2).isChecked()) {
                    codec += 0x2;
                }

                if (codecCheckBoxes.get(3).isChecked()) {
                    codec += 0x4;
                }

                // Same bit layout, built from the device flags, so the two masks compare directly.
                // audioCodecs[0..2] map to 0x1, 0x2 and 0x4.
                int getCodec = 0;
                if (CommandManager.getInstance(getApplicationContext()).audioCodecs[0]) {
                    getCodec += 0x1;
                }
                if (CommandManager.getInstance(getApplicationContext()).audioCodecs[1]) {
                    getCodec += 0x2;
                }
                if (CommandManager.getInstance(getApplicationContext()).audioCodecs[2]) {
                    getCodec += 0x4;
                }
                // Equal masks mean the boxes already match the device, so only a type 6 dialog
                // with no listener appears. For example, device flags {true, false, true} give 5,
                // while boxes AAC plus aptX give 3. Those masks differ, so the new mask 3 goes to
                // a type 3 dialog.
                if (codec == getCodec) {
                    codecOptionDialog = new ButtonDialog(AudioInActivity.this, 0, 6);
                    codecOptionDialog.show();
                } else {
                    codecOptionDialog = new ButtonDialog(AudioInActivity.this, codec, 3);
                    codecOptionDialog.show();
                    codecOptionDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                        @Override
                        public void onSelected(int choice) {
                            // Choice 0 rolls the boxes back to the device flags. The mask is
                            // rebuilt from audioCodecs at the moment of the choice, so a flag
                            // changed while the dialog was open is reflected.
                            if (choice == 0) {
                                int getCodec = 0;
                                if (CommandManager.getInstance(getApplicationContext()).audioCodecs[0]) {
                                    getCodec += 0x1;
                                }
                                if (CommandManager.getInstance(getApplicationContext()).audioCodecs[1]) {
                                    getCodec += 0x2;
                                }
                                if (CommandManager.getInstance(getApplicationContext()).audioCodecs[2]) {
                                    getCodec += 0x4;
                                }
                                // The boxes are cleared before SBC and LDAC are set, because the
                                // switch below only ever checks boxes. Without the clear, a box
                                // ticked by the user would survive the rollback.
                                for (int n = 0; n < codecCheckBoxes.size(); n++) {
                                    codecCheckBoxes.get(n).setChecked(false);
                                }
                                sbcCheckBox.setChecked(true);
                                ldacCheckBox.setChecked(true);

                                // Cases 1 to 7 amount to checking box 1 for bit 0x1, box 2 for 0x2
                                // and box 3 for 0x4. A mask of 5 checks boxes 1 and 3, and a mask
                                // of 0 leaves only SBC and LDAC checked.
                                switch (getCodec) {
                                    case 1: {
                                        codecCheckBoxes.get(1).setChecked(true);
                                        break;
                                    }
                                    case 2: {
                                        codecCheckBoxes.get(2).setChecked(true);
                                        break;
                                    }
                                    case 3: {
                                        codecCheckBoxes.get(1).setChecked(true);
                                        codecCheckBoxes.get(2).setChecked(true);
                                        break;
                                    }
                                    case 4: {
                                        codecCheckBoxes.get(3).setChecked(true);
                                        break;
                                    }
                                    case 5: {
                                        codecCheckBoxes.get(1).setChecked(true);
                                        codecCheckBoxes.get(3).setChecked(true);
                                        break;
                                    }
                                    case 6: {
                                        codecCheckBoxes.get(2).setChecked(true);
                                        codecCheckBoxes.get(3).setChecked(true);
                                        break;
                                    }
                                    case 7: {
                                        codecCheckBoxes.get(1).setChecked(true);
                                        codecCheckBoxes.get(2).setChecked(true);
                                        codecCheckBoxes.get(3).setChecked(true);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            } else {
                                // Any other choice resets the device, but only while connected. A
                                // rebooting progress dialog is shown, resetDevice is called, and
                                // failRunnable checks after 10 s whether the connection came back.
                                // A connection broadcast before then cancels that check in
                                // updateConnectionState.
                                if (CommandManager.getInstance(getApplicationContext()).connected) {
                                    progressDialog = new ProgressDialog(AudioInActivity.this, "", getString(R.string.progress_rebooting), true, false);
                                    progressDialog.show();
                                    CommandManager.getInstance(getApplicationContext()).resetDevice();
                                    handler.postDelayed(failRunnable, 10000);
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.codec_setup_link:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The guide address comes from a string resource. It is opened with ACTION_VIEW,
                // the browsable category and a text/html type in a new task.
                intent.setDataAndType(Uri.parse(getResources().getString(R.string.manual_url_mac_bt_codec)), "text/html");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.jitter_bt:
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    if (DeviceUtils.getSavedDevice(getApplicationContext()) != null && !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                        return;
                    }
                }

                // setHdSra takes the USB flag first and the Bluetooth flag second, the reverse of
                // updateJitterChecks. The stored USB value is passed unchanged along with the
                // Bluetooth box's new state. A CompoundButton has already toggled when onClick
                // runs, so isChecked() gives the value just chosen.
                CommandManager.getInstance(getApplicationContext()).setHdSra(
                        CommandManager.getInstance(getApplicationContext()).usbHdsra,
                        jitterBtCheckBox.isChecked()
                );
                // Both boxes are locked, and a progress dialog is shown, so a second toggle cannot
                // start before jitterDoneRunnable unlocks them 500 ms later.
                jitterBtCheckBox.setEnabled(false);
                jitterUsbCheckBox.setEnabled(false);
                progressDialog = new ProgressDialog(AudioInActivity.this, "", getString(R.string.progress_setting), false, false);
                progressDialog.show();
                handler.postDelayed(jitterDoneRunnable, 500);
                break;
            case R.id.jitter_usb:
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    if (DeviceUtils.getSavedDevice(getApplicationContext()) != null && !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                        return;
                    }
                }

                // Mirror of the Bluetooth case: the USB box's new state goes first, and the stored
                // Bluetooth value goes second, unchanged.
                CommandManager.getInstance(getApplicationContext()).setHdSra(
                        jitterUsbCheckBox.isChecked(),
                        CommandManager.getInstance(getApplicationContext()).bluetoothHdsra
                );
                jitterBtCheckBox.setEnabled(false);
                jitterUsbCheckBox.setEnabled(false);
                progressDialog = new ProgressDialog(AudioInActivity.this, "", getString(R.string.progress_setting), false, false);
                progressDialog.show();
                handler.postDelayed(jitterDoneRunnable, 500);
                break;
            default:
                break;
        }
    }

    /**
     * Called by connectionChangedReceiver with the current connected flag. It either blanks and
     * disables every section, or rebuilds them from the active-call state.
     */
    private void updateConnectionState(boolean isConnected) {
        if (!isConnected) {
            // When disconnected and the saved device is exactly an empty string, the sections are
            // refilled from stored values instead of blanked.
            if (DeviceUtils.getSavedDevice(getApplicationContext()) != null) {
                if (DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                    refreshAllStates();
                    return;
                }
            }

            // From here on every section is blanked: info texts show ": --", the boxes are
            // unticked and disabled, and the overlays are hidden so that only the dimmed controls
            // show.
            toolbarText.setText(getString(R.string.input_mode_title));

            codecText.setTextColor(getResources().getColor(R.color.text_enable_color));
            codecTextArea.setAlpha(0.5f);
            codecOptionArea.setAlpha(0.5f);
            for (int n = 0; n < codecCheckBoxes.size(); n++) {
                codecCheckBoxes.get(n).setChecked(false);
                codecCheckBoxes.get(n).setEnabled(false);
            }
            codecOptionApplyButton.setEnabled(false);
            codecOptionApplyButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));

            jitterTextArea.setAlpha(0.5f);
            jitterInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));

            codecInfo.setText(": --");
            codecInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            codecLabel.setText(getString(R.string.device_init_codec));
            codecLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

            sampleInfo.setText(": --");
            sampleInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            sampleLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

            bitInfo.setText(": --");
            bitInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            bitLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

            bufferLengthLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
            bufferLengthSeekBar.setEnabled(false);
            bufferLengthTopArea.setAlpha(0.7f);
            bufferLengthBottomArea.setAlpha(0.7f);
            bufferLengthValArea.setAlpha(0.5f);
            bufferLengthDisText.setTextColor(getResources().getColor(R.color.text_disable_color));
            bufferLengthDisableArea.setVisibility(View.GONE);

            jitterBtCheckBox.setEnabled(false);
            jitterBtCheckBox.setChecked(false);
            jitterUsbCheckBox.setEnabled(false);
            jitterUsbCheckBox.setChecked(false);
            // The shared codec flags on the CommandManager singleton are cleared as well. Any
            // later reader, including the apply-button comparison, then sees no codec bits until
            // the flags are written again.
            CommandManager.getInstance(getApplicationContext()).audioCodecs[0] = false;
            CommandManager.getInstance(getApplicationContext()).audioCodecs[1] = false;
            CommandManager.getInstance(getApplicationContext()).audioCodecs[2] = false;
            codecOptionDisableArea.setVisibility(View.GONE);

            usbDacArea.setAlpha(0.5f);
            // clearCheck leaves no radio selected, so no USB DAC mode appears chosen while
            // disconnected.
            usbDacRadioGroup.clearCheck();
            for (int i = 0; i < usbDacRadioGroup.getChildCount(); i++) {
                usbDacRadioGroup.getChildAt(i).setEnabled(false);
            }
            usbDacDefaultNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));

            usbDac48kNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            maconlyNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            usbDacDisableArea.setVisibility(View.GONE);
        } else {
            toolbarText.setText(getString(R.string.input_mode_title));

            // applyInputState returns early unless connected. For a state other than 1 it unlocks
            // the controls and refreshes values through updateUsbDacMode and updateDeviceMode.
            applyInputState(
                    CommandManager.getInstance(getApplicationContext()).activeCallState,
                    CommandManager.getInstance(getApplicationContext()).activeCallCodec
            );

            // A connection that arrives while a progress dialog exists closes that dialog. It also
            // removes the pending failRunnable, so no failure dialog follows a reset that
            // reconnected.
            if (progressDialog != null) {
                progressDialog.dismiss();
                handler.removeCallbacks(failRunnable);
            }
        }
    }

    /**
     * Acts only while connected. An audioIn of 1 selects the USB title and class label; any other
     * value selects the codec wording. It then refreshes codec text, sample rate, codec boxes and
     * jitter boxes from CommandManager.
     */
    private void updateDeviceMode(int audioIn) {
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            if (audioIn == 1) {
                toolbarText.setText(getString(R.string.input_mode_usb_title));
                codecLabel.setText(getString(R.string.device_init_class));
            } else {
                toolbarText.setText(getString(R.string.input_mode_title));
                codecLabel.setText(getString(R.string.device_init_codec));
            }

            updateCodecInfo(CommandManager.getInstance(getApplicationContext()).activeCodec);
            updateSampleRateInfo(CommandManager.getInstance(getApplicationContext()).outputSampleRate);
            updateCodecChecks(CommandManager.getInstance(getApplicationContext()).audioCodecs);
            updateJitterChecks(
                    CommandManager.getInstance(getApplicationContext()).bluetoothHdsra,
                    CommandManager.getInstance(getApplicationContext()).usbHdsra
            );
        }
    }

    /**
     * The guard allows a connection, or a null or empty saved device. The codec text and bit depth
     * are chosen from audioIn first and then from the codec index.
     */
    private void updateCodecInfo(int codec) {
        if (!CommandManager.getInstance(getApplicationContext()).connected) {
            if (DeviceUtils.getSavedDevice(getApplicationContext()) != null) {
                if (!DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                    return;
                }
            }
        }

        // An audioIn of 0 shows dashes in all three fields. An audioIn of 1 shows the USB codec at
        // 16 bit and leaves the sample text to updateSampleRateInfo.
        if (CommandManager.getInstance(getApplicationContext()).audioIn == 0) {
            codecInfo.setText(": --");
            bitInfo.setText(": --");
            sampleInfo.setText(": --");
        } else if (CommandManager.getInstance(getApplicationContext()).audioIn == 1) {
            codecInfo.setText(": " + getString(R.string.usb_codec));
            bitInfo.setText(": " + getString(R.string.codec_16bit));
        } else {
            // Codec indices 0 SBC, 1 AAC and 2 aptX show 16 bit, and 3 aptX HD and 4 LDAC show 24
            // bit. Any other index leaves the previous text in place.
            if (codec == 0) {
                codecInfo.setText(": " + getString(R.string.codec_sbc));
                bitInfo.setText(": " + getString(R.string.codec_16bit));
            } else if (codec == 1) {
                codecInfo.setText(": " + getString(R.string.codec_aac));
                bitInfo.setText(": " + getString(R.string.codec_16bit));
            } else if (codec == 2) {
                codecInfo.setText(": " + getString(R.string.codec_aptx));
                bitInfo.setText(": " + getString(R.string.codec_16bit));
            } else if (codec == 3) {
                codecInfo.setText(": " + getString(R.string.codec_aptx_hd));
                bitInfo.setText(": " + getString(R.string.codec_24bit));
            } else if (codec == 4) {
                codecInfo.setText(": " + getString(R.string.codec_ldac));
                bitInfo.setText(": " + getString(R.string.codec_24bit));
            }
        }

        // Runs last on every path, so a codec change also resets the bar. When the buffer section
        // is supported, this call also switches the info and label texts to the enabled colour.
        updateBufferLength(CommandManager.getInstance(getApplicationContext()).bufferLength);
    }

    /**
     * Unlike the other update methods, this one acts only while connected, with no saved-device
     * exception. An audioIn of 0 shows dashes, rates 0 to 3 map to 44.1, 48, 88.2 and 96 strings,
     * and any other value keeps the old text.
     */
    private void updateSampleRateInfo(int sampleRate) {
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            if (CommandManager.getInstance(getApplicationContext()).audioIn == 0) {
                sampleInfo.setText(": --");
            } else {
                switch (sampleRate) {
                    case 0: {
                        sampleInfo.setText(": " + getString(R.string.oversample_441));
                        break;
                    }
                    case 1: {
                        sampleInfo.setText(": " + getString(R.string.oversample_48));
                        break;
                    }
                    case 2: {
                        sampleInfo.setText(": " + getString(R.string.oversample_882));
                        break;
                    }
                    case 3: {
                        sampleInfo.setText(": " + getString(R.string.oversample_96));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same connection and saved-device guard as updateCodecInfo.
     */
    private void updateBufferLength(int bufferLength) {
        if (!CommandManager.getInstance(getApplicationContext()).connected) {
            if (DeviceUtils.getSavedDevice(getApplicationContext()) != null) {
                if (!DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                    return;
                }
            }
        }

        // The buffer section is supported at deviceVersion 10201 or above, or when the saved
        // device is exactly an empty string. The bar is then enabled and placed at bufferLength ×
        // 10, so a length of 7 sits at 70 on the 0 to 100 scale.
        if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10201 ||
                (DeviceUtils.getSavedDevice(getApplicationContext()) != null && DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
            bufferLengthDisableArea.setVisibility(View.GONE);
            bufferLengthSeekBar.setEnabled(true);
            bufferLengthTopArea.setAlpha(1.0f);
            bufferLengthBottomArea.setAlpha(1.0f);
            bufferLengthValArea.setAlpha(1.0f);
            bufferLengthSeekBar.setProgress(bufferLength * 10);
            // The codec, sample and bit texts are switched to the enabled colour here as well, so
            // a supported buffer section also lights up the codec info.
            codecInfo.setTextColor(getResources().getColor(R.color.text_enable_color));
            codecLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
            sampleInfo.setTextColor(getResources().getColor(R.color.text_enable_color));
            sampleLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
            bitInfo.setTextColor(getResources().getColor(R.color.text_enable_color));
            bitLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
            bufferLengthLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
            bufferLengthDisText.setTextColor(getResources().getColor(R.color.text_enable_color));

        } else {
            // In the unsupported case the overlay covers the bar and the bar is disabled. Text
            // colours and the bar position are left as they were.
            bufferLengthDisableArea.setVisibility(View.VISIBLE);
            bufferLengthSeekBar.setEnabled(false);
        }
    }

    /**
     * Only mirrors the two flags onto the boxes, in Bluetooth-then-USB order. It does not change
     * whether the boxes are enabled; applyInputState and jitterDoneRunnable handle that.
     */
    private void updateJitterChecks(boolean enableBt, boolean enableUsb) {
        if (!CommandManager.getInstance(getApplicationContext()).connected) {
            if (DeviceUtils.getSavedDevice(getApplicationContext()) != null) {
                if (!DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                    return;
                }
            }
        }

        if (enableBt) {
            jitterBtCheckBox.setChecked(true);
        } else {
            jitterBtCheckBox.setChecked(false);
        }

        if (enableUsb) {
            jitterUsbCheckBox.setChecked(true);
        } else {
            jitterUsbCheckBox.setChecked(false);
        }

        jitterInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
    }

    private void updateCodecChecks(boolean[] codecFlag) {
        if (!CommandManager.getInstance(getApplicationContext()).connected) {
            if (DeviceUtils.getSavedDevice(getApplicationContext()) != null) {
                if (!DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                    return;
                }
            }
        }

        // Codec options are supported at deviceVersion 10108 or above, or when the saved device is
        // exactly an empty string. Otherwise the overlay is shown and the boxes keep their
        // previous state.
        if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10108 ||
                (DeviceUtils.getSavedDevice(getApplicationContext()) != null && DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
            codecOptionDisableArea.setVisibility(View.GONE);

            // Same bit layout as the apply button. For example, flags {true, true, false} give 0x1
            // + 0x2 = 3, so AAC and aptX are checked.
            int codec = 0;
            if (codecFlag[0]) {
                codec += 0x1;
            }
            if (codecFlag[1]) {
                codec += 0x2;
            }
            if (codecFlag[2]) {
                codec += 0x4;
            }

            // SBC and LDAC are always shown as checked. The switch below only sets boxes, so all
            // are cleared first and a tick the user did not apply goes.
            for (int n = 0; n < codecCheckBoxes.size(); n++) {
                codecCheckBoxes.get(n).setChecked(false);
            }
            sbcCheckBox.setChecked(true);
            ldacCheckBox.setChecked(true);

            // Cases 1 to 7 amount to checking box 1 for bit 0x1, box 2 for 0x2 and box 3 for 0x4.
            // A mask of 0 hits the default case and leaves only SBC and LDAC checked.
            switch (codec) {
                case 1: {
                    codecCheckBoxes.get(1).setChecked(true);
                    break;
                }
                case 2: {
                    codecCheckBoxes.get(2).setChecked(true);
                    break;
                }
                case 3: {
                    codecCheckBoxes.get(1).setChecked(true);
                    codecCheckBoxes.get(2).setChecked(true);
                    break;
                }
                case 4: {
                    codecCheckBoxes.get(3).setChecked(true);
                    break;
                }
                case 5: {
                    codecCheckBoxes.get(1).setChecked(true);
                    codecCheckBoxes.get(3).setChecked(true);
                    break;
                }
                case 6: {
                    codecCheckBoxes.get(2).setChecked(true);
                    codecCheckBoxes.get(3).setChecked(true);
                    break;
                }
                case 7: {
                    codecCheckBoxes.get(1).setChecked(true);
                    codecCheckBoxes.get(2).setChecked(true);
                    codecCheckBoxes.get(3).setChecked(true);
                    break;
                }
                default: {
                    break;
                }
            }

            // Filling the boxes also enables the apply button at full colour.
            codecOptionApplyButton.setEnabled(true);
            codecOptionApplyButton.setTextColor(getResources().getColor(R.color.mainPointColor));
        } else {
            codecOptionDisableArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One instance is shared by every child of the USB DAC radio group. The mode numbers used here
     * are default 0, mac-only 1 and 48 kHz 2, both for setUsbDac and in the rollback switches.
     */
    public class UsbDacModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same guard as the other update methods: it stops only when disconnected with a
            // non-empty saved device.
            if (!CommandManager.getInstance(getApplicationContext()).connected) {
                if (DeviceUtils.getSavedDevice(getApplicationContext()) != null) {
                    if (!DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                        return;
                    }
                }
            }

            switch (v.getId()) {
                case R.id.usbdac_default: {
                    // Clicking the radio that already matches usbDacMode does nothing. Any other
                    // radio opens a type 14 ButtonDialog whose first argument is the target mode.
                    if (CommandManager.getInstance(getApplicationContext()).usbDacMode != 0) {
                        codecOptionDialog = new ButtonDialog(AudioInActivity.this, 0, 14);
                        codecOptionDialog.show();
                        codecOptionDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                            @Override
                            public void onSelected(int choice) {
                                // Choice 0 cancels. The click has already selected the radio, so
                                // the group is re-checked to the radio for the stored usbDacMode;
                                // an unknown mode leaves the new selection.
                                if (choice == 0) {
                                    switch (CommandManager.getInstance(getApplicationContext()).usbDacMode) {
                                        case 0: {
                                            usbDacRadioGroup.check(usbDacDefaultRadio.getId());
                                            break;
                                        }
                                        case 1: {
                                            usbDacRadioGroup.check(usbDacMacOnlyRadio.getId());
                                            break;
                                        }
                                        case 2: {
                                            usbDacRadioGroup.check(usbDac48kRadio.getId());
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                } else {
                                    // Any other choice stores mode 0 through setUsbDac even while
                                    // disconnected. Only the reset, its progress dialog and the 10
                                    // s failure check require a connection.
                                    CommandManager.getInstance(getApplicationContext()).setUsbDac(0);
                                    if (CommandManager.getInstance(getApplicationContext()).connected) {
                                        progressDialog = new ProgressDialog(AudioInActivity.this, "", getString(R.string.progress_rebooting), true, false);
                                        progressDialog.show();
                                        CommandManager.getInstance(getApplicationContext()).resetDevice();
                                        handler.postDelayed(failRunnable, 10000);
                                    }
                                }
                            }
                        });
                    }
                    break;
                }
                case R.id.usbdac_48khz: {
                    // Same flow as the default radio, with target mode 2.
                    if (CommandManager.getInstance(getApplicationContext()).usbDacMode != 2) {
                        codecOptionDialog = new ButtonDialog(AudioInActivity.this, 2, 14);
                        codecOptionDialog.show();
                        codecOptionDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                            @Override
                            public void onSelected(int choice) {
                                if (choice == 0) {
                                    switch (CommandManager.getInstance(getApplicationContext()).usbDacMode) {
                                        case 0: {
                                            usbDacRadioGroup.check(usbDacDefaultRadio.getId());
                                            break;
                                        }
                                        case 1: {
                                            usbDacRadioGroup.check(usbDacMacOnlyRadio.getId());
                                            break;
                                        }
                                        case 2: {
                                            usbDacRadioGroup.check(usbDac48kRadio.getId());
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                } else {
                                    // Mode 2 is stored first, then the device is reset only if
                                    // connected.
                                    CommandManager.getInstance(getApplicationContext()).setUsbDac(2);
                                    if (CommandManager.getInstance(getApplicationContext()).connected) {
                                        progressDialog = new ProgressDialog(AudioInActivity.this, "", getString(R.string.progress_rebooting), true, false);
                                        progressDialog.show();
                                        CommandManager.getInstance(getApplicationContext()).resetDevice();
                                        handler.postDelayed(failRunnable, 10000);
                                    }
                                }
                            }
                        });
                    }
                    break;
                }
                case R.id.usbdac_maconly: {
                    // Same flow as the default radio, with target mode 1.
                    if (CommandManager.getInstance(getApplicationContext()).usbDacMode != 1) {
                        codecOptionDialog = new ButtonDialog(AudioInActivity.this, 1, 14);
                        codecOptionDialog.show();
                        codecOptionDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                            @Override
                            public void onSelected(int choice) {
                                if (choice == 0) {
                                    switch (CommandManager.getInstance(getApplicationContext()).usbDacMode) {
                                        case 0: {
                                            usbDacRadioGroup.check(usbDacDefaultRadio.getId());
                                            break;
                                        }
                                        case 1: {
                                            usbDacRadioGroup.check(usbDacMacOnlyRadio.getId());
                                            break;
                                        }
                                        case 2: {
                                            usbDacRadioGroup.check(usbDac48kRadio.getId());
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                } else {
                                    // Mode 1 is stored first, then the device is reset only if
                                    // connected.
                                    CommandManager.getInstance(getApplicationContext()).setUsbDac(1);
                                    if (CommandManager.getInstance(getApplicationContext()).connected) {
                                        progressDialog = new ProgressDialog(AudioInActivity.this, "", getString(R.string.progress_rebooting), true, false);
                                        progressDialog.show();
                                        CommandManager.getInstance(getApplicationContext()).resetDevice();
                                        handler.postDelayed(failRunnable, 10000);
                                    }
                                }
                            }
                        });
                    }
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * The USB DAC section is supported at deviceVersion 10403 or above, or when the saved device
     * is exactly an empty string. The radio for the mode is then checked and every child is
     * enabled. An unknown mode keeps the current selection but still enables the group.
     */
    private void updateUsbDacMode(int mode) {
        if (!CommandManager.getInstance(getApplicationContext()).connected) {
            if (DeviceUtils.getSavedDevice(getApplicationContext()) != null) {
                if (!DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                    return;
                }
            }
        }

        if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10403 ||
                (DeviceUtils.getSavedDevice(getApplicationContext()) != null && DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
            usbDacArea.setAlpha(1.0f);

            switch (mode) {
                case 0: {
                    usbDacRadioGroup.check(usbDacDefaultRadio.getId());
                    break;
                }
                case 1: {
                    usbDacRadioGroup.check(usbDacMacOnlyRadio.getId());
                    break;
                }
                case 2: {
                    usbDacRadioGroup.check(usbDac48kRadio.getId());
                    break;
                }
                default: {
                    break;
                }
            }
            for (int i = 0; i < usbDacRadioGroup.getChildCount(); i++) {
                usbDacRadioGroup.getChildAt(i).setEnabled(true);
            }
            usbDacDefaultNoticeText.setTextColor(getResources().getColor(R.color.text_enable_color));
            usbDac48kNoticeText.setTextColor(getResources().getColor(R.color.text_enable_color));
            maconlyNoticeText.setTextColor(getResources().getColor(R.color.text_enable_color));
            usbDacDisableArea.setVisibility(View.GONE);
        } else {
            // In the unsupported case the group is dimmed, its children are disabled and the
            // overlay is shown. The current selection is left in place.
            usbDacArea.setAlpha(0.5f);

            for (int i = 0; i < usbDacRadioGroup.getChildCount(); i++) {
                usbDacRadioGroup.getChildAt(i).setEnabled(false);
            }
            usbDacDefaultNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            usbDac48kNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            maconlyNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            usbDacDisableArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless connected. A state of 1 locks the codec, jitter, buffer and USB DAC
     * controls while keeping their values visible; any other state unlocks them and refreshes
     * values from CommandManager.
     */
    private void applyInputState(int state, int codec) {
        if (!CommandManager.getInstance(getApplicationContext()).connected) {
            return;
        }

        if (state == 1) {
            codecText.setTextColor(getResources().getColor(R.color.text_enable_color));
            codecTextArea.setAlpha(0.5f);
            codecOptionArea.setAlpha(0.5f);
            // Checked boxes are made non-clickable rather than disabled, so they keep their normal
            // look but cannot toggle. Unchecked boxes are disabled. The else branch below undoes
            // both.
            for (int n = 0; n < codecCheckBoxes.size(); n++) {
                if (codecCheckBoxes.get(n).isChecked()) {
                    codecCheckBoxes.get(n).setClickable(false);
                } else {
                    codecCheckBoxes.get(n).setEnabled(false);
                }
            }
            codecOptionApplyButton.setEnabled(false);
            codecOptionApplyButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));

            jitterTextArea.setAlpha(0.5f);
            jitterInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
            // The jitter boxes follow the same rule: a set flag stays visible but cannot be
            // clicked, and an unset one is disabled.
            if (jitterBtCheckBox.isChecked()) {
                jitterBtCheckBox.setClickable(false);
            } else {
                jitterBtCheckBox.setEnabled(false);
            }
            if (jitterUsbCheckBox.isChecked()) {
                jitterUsbCheckBox.setClickable(false);
            } else {
                jitterUsbCheckBox.setEnabled(false);
            }

            codecInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            codecLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
            sampleInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            sampleLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
            bitInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            bitLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

            // The overlay appears only for deviceVersion below 10201. On supported devices the bar
            // is still disabled and dimmed below.
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10201) {
                bufferLengthDisableArea.setVisibility(View.GONE);
            } else {
                bufferLengthDisableArea.setVisibility(View.VISIBLE);
            }
            bufferLengthLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
            bufferLengthSeekBar.setEnabled(false);
            bufferLengthTopArea.setAlpha(0.7f);
            bufferLengthBottomArea.setAlpha(0.7f);
            bufferLengthValArea.setAlpha(0.5f);
            bufferLengthDisText.setTextColor(getResources().getColor(R.color.text_disable_color));

            // Of the group's children, index 0 pairs with the default notice, 2 with the 48 kHz
            // notice and 4 with the mac-only notice, as the colours set in each case show. Only
            // the child for the current mode stays enabled, so the active choice reads clearly
            // while the others are greyed.
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10403) {
                usbDacArea.setAlpha(0.5f);
                switch (CommandManager.getInstance(getApplicationContext()).usbDacMode) {
                    case 0: {
                        usbDacRadioGroup.check(usbDacDefaultRadio.getId());
                        usbDacRadioGroup.getChildAt(0).setEnabled(true);
                        usbDacRadioGroup.getChildAt(2).setEnabled(false);
                        usbDacRadioGroup.getChildAt(4).setEnabled(false);
                        usbDacDefaultNoticeText.setTextColor(getResources().getColor(R.color.text_enable_color));
                        usbDac48kNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                        maconlyNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                        break;
                    }
                    case 1: {
                        usbDacRadioGroup.check(usbDacMacOnlyRadio.getId());
                        usbDacRadioGroup.getChildAt(0).setEnabled(false);
                        usbDacRadioGroup.getChildAt(2).setEnabled(false);
                        usbDacRadioGroup.getChildAt(4).setEnabled(true);
                        usbDacDefaultNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                        usbDac48kNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                        maconlyNoticeText.setTextColor(getResources().getColor(R.color.text_enable_color));
                        break;
                    }
                    case 2: {
                        usbDacRadioGroup.check(usbDac48kRadio.getId());
                        usbDacRadioGroup.getChildAt(0).setEnabled(false);
                        usbDacRadioGroup.getChildAt(2).setEnabled(true);
                        usbDacRadioGroup.getChildAt(4).setEnabled(false);
                        usbDacDefaultNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                        usbDac48kNoticeText.setTextColor(getResources().getColor(R.color.text_enable_color));
                        maconlyNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // On supported devices the overlay is hidden so the single enabled radio shows.
                // Below 10403 the overlay covers the group.
                usbDacDisableArea.setVisibility(View.GONE);
            } else {
                usbDacDisableArea.setVisibility(View.VISIBLE);
            }
        } else {
            codecText.setTextColor(getResources().getColor(R.color.text_enable_color));
            codecTextArea.setAlpha(1.0f);
            // The codec area is shown at full alpha only from deviceVersion 10108.
            // updateCodecChecks, reached through updateDeviceMode, decides the overlay.
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10108) {
                codecOptionArea.setAlpha(1.0f);
            } else {
                codecOptionArea.setAlpha(0.5f);
            }
            // Every box is enabled again, and SBC and LDAC stay non-clickable, matching onCreate.
            for (int n = 0; n < codecCheckBoxes.size(); n++) {
                if (n == 0 || n == 4) {
                    codecCheckBoxes.get(n).setClickable(false);
                } else {
                    codecCheckBoxes.get(n).setClickable(true);
                }
                codecCheckBoxes.get(n).setEnabled(true);
            }
            codecOptionApplyButton.setEnabled(true);
            codecOptionApplyButton.setTextColor(getResources().getColor(R.color.mainPointColor));

            jitterTextArea.setAlpha(1.0f);
            jitterInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
            jitterBtCheckBox.setClickable(true);
            jitterBtCheckBox.setEnabled(true);
            jitterUsbCheckBox.setClickable(true);
            jitterUsbCheckBox.setEnabled(true);

            codecInfo.setTextColor(getResources().getColor(R.color.text_enable_color));
            codecLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
            sampleInfo.setTextColor(getResources().getColor(R.color.text_enable_color));
            sampleLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
            bitInfo.setTextColor(getResources().getColor(R.color.text_enable_color));
            bitLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
            bufferLengthLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
            bufferLengthDisText.setTextColor(getResources().getColor(R.color.text_enable_color));

            // No saved-device exception applies here, unlike updateBufferLength, because this
            // method already returned if disconnected.
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10201) {
                bufferLengthDisableArea.setVisibility(View.GONE);
                bufferLengthSeekBar.setEnabled(true);
                bufferLengthTopArea.setAlpha(1.0f);
                bufferLengthBottomArea.setAlpha(1.0f);
                bufferLengthValArea.setAlpha(1.0f);
            } else {
                bufferLengthDisableArea.setVisibility(View.VISIBLE);
                bufferLengthSeekBar.setEnabled(false);
                bufferLengthTopArea.setAlpha(0.7f);
                bufferLengthBottomArea.setAlpha(0.7f);
                bufferLengthValArea.setAlpha(0.5f);
            }

            // updateUsbDacMode sets the radios first. updateDeviceMode then refreshes the labels,
            // the codec text (which calls updateBufferLength), the sample rate, the codec boxes
            // and the jitter boxes.
            updateUsbDacMode(CommandManager.getInstance(getApplicationContext()).usbDacMode);
            updateDeviceMode(CommandManager.getInstance(getApplicationContext()).audioIn);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are registered before state is read, so a change broadcast during the redraw
        // below is still handled.
        setReceiversRegistered(true);
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            // When the active-call state is not 1, applyInputState calls updateDeviceMode again,
            // so that path refreshes twice.
            updateDeviceMode(CommandManager.getInstance(getApplicationContext()).audioIn);
            applyInputState(
                    CommandManager.getInstance(getApplicationContext()).activeCallState,
                    CommandManager.getInstance(getApplicationContext()).activeCallCodec
            );
        } else {
            // When disconnected and the saved device is exactly an empty string, the sections are
            // refilled from stored values instead of blanked.
            if (DeviceUtils.getSavedDevice(getApplicationContext()) != null) {
                if (DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                    refreshAllStates();
                    return;
                }
            }

            // Same blanking as the disconnected branch of updateConnectionState, except that the
            // CommandManager audioCodecs flags are left as they are.
            toolbarText.setText(getString(R.string.input_mode_title));

            codecText.setTextColor(getResources().getColor(R.color.text_enable_color));
            codecTextArea.setAlpha(0.5f);
            codecOptionArea.setAlpha(0.5f);
            for (int n = 0; n < codecCheckBoxes.size(); n++) {
                codecCheckBoxes.get(n).setChecked(false);
                codecCheckBoxes.get(n).setEnabled(false);
            }
            codecOptionApplyButton.setEnabled(false);
            codecOptionApplyButton.setTextColor(getResources().getColor(R.color.mainPointColor_trans));

            jitterTextArea.setAlpha(0.5f);
            jitterInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));

            codecInfo.setText(": --");
            codecInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            codecLabel.setText(getString(R.string.device_init_codec));
            codecLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

            sampleInfo.setText(": --");
            sampleInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            sampleLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

            bitInfo.setText(": --");
            bitInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            bitLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

            bufferLengthLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
            bufferLengthSeekBar.setEnabled(false);
            bufferLengthTopArea.setAlpha(0.7f);
            bufferLengthBottomArea.setAlpha(0.7f);
            bufferLengthValArea.setAlpha(0.5f);
            bufferLengthDisText.setTextColor(getResources().getColor(R.color.text_disable_color));
            bufferLengthDisableArea.setVisibility(View.GONE);

            jitterBtCheckBox.setEnabled(false);
            jitterBtCheckBox.setChecked(false);
            jitterUsbCheckBox.setEnabled(false);
            jitterUsbCheckBox.setChecked(false);
            codecOptionDisableArea.setVisibility(View.GONE);

            usbDacArea.setAlpha(0.5f);
            usbDacRadioGroup.clearCheck();
            for (int i = 0; i < usbDacRadioGroup.getChildCount(); i++) {
                usbDacRadioGroup.getChildAt(i).setEnabled(false);
            }
            usbDacDefaultNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            usbDac48kNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            maconlyNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            usbDacDisableArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped the screen misses broadcasts. onStart redraws from CommandManager, so
        // nothing stays stale.
        setReceiversRegistered(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are removed again in case onStop did not run. An already removed receiver is
        // ignored.
        setReceiversRegistered(false);
        // A reboot's 10 s failure check must not show its dialog on a screen that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Every receiver ignores the intent's contents and rereads a CommandManager field, so a
     * broadcast only signals that a field changed. LocalBroadcastManager delivers on the main
     * thread, so the receivers can touch views directly.
     */
    private BroadcastReceiver connectionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = CommandManager.getInstance(getApplicationContext()).connected;
            updateConnectionState(isConnected);
        }
    };
    /**
     * Routes an input-mode change through updateDeviceMode, which acts only while connected.
     */
    private BroadcastReceiver audioInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int mode = CommandManager.getInstance(getApplicationContext()).audioIn;
            updateDeviceMode(mode);
        }
    };
    private BroadcastReceiver codecReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int codec = CommandManager.getInstance(getApplicationContext()).activeCodec;
            updateCodecInfo(codec);
        }
    };
    /**
     * The sample-rate text is updated only while connected.
     */
    private BroadcastReceiver sampleRateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int sampleRate = CommandManager.getInstance(getApplicationContext()).outputSampleRate;
            updateSampleRateInfo(sampleRate);
        }
    };
    /**
     * Any buffer-length broadcast moves the bar to bufferLength × 10, including while the user
     * holds it.
     */
    private BroadcastReceiver bufferLengthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int bufferLength = CommandManager.getInstance(getApplicationContext()).bufferLength;
            updateBufferLength(bufferLength);
        }
    };
    /**
     * The array is the shared one that updateConnectionState clears on disconnect.
     */
    private BroadcastReceiver codecOptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean[] codecFlag = CommandManager.getInstance(getApplicationContext()).audioCodecs;
            updateCodecChecks(codecFlag);
        }
    };
    /**
     * Routes active-call changes through applyInputState, which locks the controls for state 1 and
     * unlocks them otherwise.
     */
    private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int activeCallState = CommandManager.getInstance(getApplicationContext()).activeCallState;
            int activeCallCodec = CommandManager.getInstance(getApplicationContext()).activeCallCodec;
            applyInputState(activeCallState, activeCallCodec);
        }
    };
    private BroadcastReceiver usbDacReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int usbDacMode = CommandManager.getInstance(getApplicationContext()).usbDacMode;
            updateUsbDacMode(usbDacMode);
        }
    };
    /**
     * The jitter flags are passed in Bluetooth-then-USB order.
     */
    private BroadcastReceiver hdsraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bluetoothHdSra = CommandManager.getInstance(getApplicationContext()).bluetoothHdsra;
            boolean usbHdSra = CommandManager.getInstance(getApplicationContext()).usbHdsra;
            updateJitterChecks(bluetoothHdSra, usbHdSra);
        }
    };
    /**
     * Redraws every section from stored values. The guards let this through only while connected,
     * or when the saved device is null or empty.
     */
    private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAllStates();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with CalligraphyContextWrapper so that views inflated by this
        // activity get the library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The back key finishes with the slide animation and then falls through to the volume code,
     * which returns false because back is not a volume key. Volume keys step the music stream by
     * one with the system volume UI and return true to consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }

        int newSysVol = 0;
        AudioManager audio = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int volLevel = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // At maximum volume the key is not consumed and falls to return false. For
                // example, volume 14 of 15 becomes 15, and a further press at 15 goes unhandled
                // here.
                if (volLevel < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    newSysVol = volLevel + 1;
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, newSysVol, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // At volume 0 the key is not consumed and falls to return false.
                if (volLevel > 0) {
                    newSysVol = volLevel - 1;
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, newSysVol, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Posted 500 ms after a jitter toggle. It closes the shared progress dialog and unlocks both
     * boxes; the checked states themselves are refreshed by hdsraReceiver.
     */
    Runnable jitterDoneRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            jitterBtCheckBox.setEnabled(true);
            jitterUsbCheckBox.setEnabled(true);
        }
    };

    /**
     * Posted 10 s after a reset. If a progress dialog exists and the device is still disconnected,
     * a failure dialog replaces it for 1 s. A connection before then removes this runnable in
     * updateConnectionState.
     */
    Runnable failRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    failDialog = new ProgressDialog(AudioInActivity.this, getString(R.string.failed), getString(R.string.btsetting_title), true, true);
                    failDialog.show();
                    handler.postDelayed(dismissFailRunnable, 1000);
                }
            }
        }
    };

    /**
     * Closes the failure dialog 1 s after failRunnable shows it.
     */
    Runnable dismissFailRunnable = new Runnable() {
        @Override
        public void run() {
            if (failDialog != null) {
                failDialog.dismiss();
            }
        }
    };

    /**
     * Closes the buffer-length progress dialog 500 ms after setBufferLength, whatever the device
     * replies.
     */
    Runnable dismissProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };
}
