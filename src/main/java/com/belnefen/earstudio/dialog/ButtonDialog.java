/*
 * Builds one of several confirm or notice popups from an integer dialogType, with subOption
 * refining the message or the command that is sent. onCreate picks the panel height, the texts and
 * the visible buttons for the type. onClick then runs the type's action through the CommandManager
 * singleton and reports 1 or 0 to an optional listener before dismissing. Removing a device (type
 * 9) also clears the saved device, rewrites cached CommandManager settings and EqualizerFragment
 * statics, and sends a local broadcast. Types with no case in a switch keep the layout's own texts
 * and only dismiss on submit.
 */
package com.belnefen.earstudio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.device.EqualizerFragment;
import com.belnefen.earstudio.prefs.AppConstants;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;

public class ButtonDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private Button submitButton;
    private Button cancelButton;
    private TextView titleText;
    private TextView messageText;
    private View background1;
    private View background2;

    /**
     * Its meaning depends on dialogType. For type 4 it picks the message and is the output type
     * sent. For type 2 it picks charger off (0) or on. For type 3 it encodes three codec flags.
     * For type 14 a value of 1 adds an extra warning line.
     */
    int subOption;
    /**
     * Selects texts, height and click action; onCreate has cases for values 1 to 4, 6 to 9 and 11
     * to 15.
     */
    int dialogType;

    /**
     * Optional: every call site checks it for null, so a dialog with no listener still sends its
     * commands and dismisses.
     */
    ButtonDialogListener listener;

    public interface ButtonDialogListener {
        void onSelected(int result);
    }

    /**
     * Only stores the arguments; views are built later in onCreate, so the texts depend on the
     * values passed here.
     */
    public ButtonDialog(Context context, int subOption, int dialogType) {
        super(context);
        this.context = context;
        this.subOption = subOption;
        this.dialogType = dialogType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(2008);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0f);
        setContentView(R.layout.dialog_button);
        // Not cancelable, so only the two buttons close it and the listener is reached only
        // through onClick.
        setCancelable(false);

        background1 = findViewById(R.id.buttondialog_background1);
        background2 = findViewById(R.id.buttondialog_background2);

        titleText = (TextView) findViewById(R.id.buttondialog_title_txt);
        titleText.setTypeface(FontUtils.getTypeface(context), Typeface.BOLD);

        messageText = (TextView) findViewById(R.id.buttondialog_dialog_txt);

        submitButton = (Button) findViewById(R.id.buttondialog_dialog_submit);
        submitButton.setOnClickListener(this);
        submitButton.setTypeface(FontUtils.getTypeface(context));

        cancelButton = (Button) findViewById(R.id.buttondialog_dialog_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(FontUtils.getTypeface(context));
        cancelButton.setText(context.getString(R.string.cancel));

        // Both background views get the same height, and their params objects are changed in
        // place.
        ViewGroup.LayoutParams params1 = background1.getLayoutParams();
        ViewGroup.LayoutParams params2 = background2.getLayoutParams();

        // Heights convert dp to pixels by multiplying by screen density and truncating. At density
        // 2.625, 120dp gives 315px, 150dp gives 393.75 and so 393px, and 210dp gives 551.25 and so
        // 551px. Short notices (6, 12) use 120dp, the longer texts (7, 8, 9, 14) use 210dp, and
        // every other type uses 150dp.
        if (dialogType == 6 || dialogType == 12) {
            params1.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, context.getResources().getDisplayMetrics());
            params2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, context.getResources().getDisplayMetrics());
        } else if (dialogType == 9 || dialogType == 14 || dialogType == 7 || dialogType == 8) {
            params1.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210f, context.getResources().getDisplayMetrics());
            params2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210f, context.getResources().getDisplayMetrics());
        } else {
            params1.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, context.getResources().getDisplayMetrics());
            params2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, context.getResources().getDisplayMetrics());
        }

        // Each case sets the texts and hides views; a type with no case keeps the layout's own
        // texts and gets no submit label here.
        switch (dialogType) {
            case 1: //Power Off
                titleText.setText(context.getString(R.string.power_off));
                messageText.setText(context.getString(R.string.power_off_notice));
                submitButton.setText(context.getString(R.string.ok));
                break;
            case 2: //Power Mode
                titleText.setText(context.getString(R.string.powermode_alert_title));
                // The title text is set but hidden, so only the message shows; cases 3 and 11 do
                // the same.
                titleText.setVisibility(View.GONE);
                messageText.setText(context.getString(R.string.powermode_alert_notice));
                submitButton.setText(context.getString(R.string.sure));
                break;
            case 3: //Bluetooth Codec
                titleText.setText(context.getString(R.string.codecoption_alert_title));
                titleText.setVisibility(View.GONE);
                messageText.setText(context.getString(R.string.local_bluetoothCodecOption_AlertMessage));
                submitButton.setText(context.getString(R.string.sure));
                break;
            case 4: //Audio Output
                titleText.setVisibility(View.GONE);
                // subOption 0 or 1 shows the single-output notice and any other value shows the
                // different-output notice. Cancel is hidden, so OK is the only choice.
                if (subOption == 0 || subOption == 1) messageText.setText(context.getString(R.string.audioout_single_alert_notice));
                else messageText.setText(context.getString(R.string.audioout_diff_alert_notice));
                cancelButton.setVisibility(View.GONE);
                submitButton.setText(context.getString(R.string.ok));
                break;
            case 6: //Hint for Bluetooth Codec
                titleText.setVisibility(View.GONE);
                messageText.setText(context.getString(R.string.local_bluetoothCodecOption_ApplyMessage));
                cancelButton.setVisibility(View.GONE);
                submitButton.setText(context.getString(R.string.ok));
                break;
            case 7: //Factory Reset
                // The version notice with only an OK button appears when deviceVersion is below
                // 10200 and the saved device is null or non-empty. Otherwise the reset
                // confirmation with both buttons appears. Submit for type 7 reports 1 in both
                // branches.
                if (CommandManager.getInstance(context).deviceVersion < 10200 && (DeviceUtils.getSavedDevice(context) == null || !DeviceUtils.getSavedDevice(context).equals(""))) {
                    titleText.setVisibility(View.GONE);
                    messageText.setText(context.getString(R.string.fw_version_feature_120));
                    cancelButton.setVisibility(View.GONE);
                    submitButton.setText(context.getString(R.string.ok));
                } else {
                    titleText.setVisibility(View.GONE);
                    titleText.setText(context.getString(R.string.factoryreset_alert_title));
                    messageText.setText(context.getString(R.string.factoryreset_alert_notice));
                    submitButton.setText(context.getString(R.string.ok));
                }
                break;
            case 8:
                // Type 8 keeps its title visible and hides cancel, so the user can only
                // acknowledge.
                titleText.setText(context.getString(R.string.local_activeInput_AlertTitle));
                messageText.setText(context.getString(R.string.local_activeInput_AlertMessage));
                cancelButton.setVisibility(View.GONE);
                submitButton.setText(context.getString(R.string.ok));
                break;
            case 9: //Remove Device
                titleText.setText(context.getString(R.string.remove_device_alert_title));
                messageText.setText(context.getString(R.string.remove_device_alert_notice));
                submitButton.setText(context.getString(R.string.ok));
                break;
            case 11:
                titleText.setText(context.getString(R.string.battery_care));
                titleText.setVisibility(View.GONE);
                messageText.setText(context.getString(R.string.battery_care_dialog));
                submitButton.setText(context.getString(R.string.sure));
                break;
            case 12: //Device is not connected.
                titleText.setVisibility(View.GONE);
                messageText.setText(context.getString(R.string.device_state_notcon));
                cancelButton.setVisibility(View.GONE);
                submitButton.setText(context.getString(R.string.ok));
                break;
            case 13: //HFP Profile Change
                titleText.setVisibility(View.GONE);
                messageText.setText(context.getString(R.string.handsfree_profile_dialog));
                submitButton.setText(context.getString(R.string.sure));
                break;
            case 14: //USB DAC Warnings
                titleText.setVisibility(View.GONE);
                // With subOption 1 the important-notice string is placed directly before the usual
                // message, with no separator added.
                if (subOption == 1) {
                    messageText.setText(context.getString(R.string.usbdac_important) + context.getString(R.string.usbdac_dialog));
                } else {
                    messageText.setText(context.getString(R.string.usbdac_dialog));
                }
                submitButton.setText(context.getString(R.string.sure));
                break;
            case 15: //Bluetooth RF
                titleText.setVisibility(View.GONE);
                messageText.setText(context.getString(R.string.bluetooth_rf_dialog));
                submitButton.setText(context.getString(R.string.sure));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Submit runs the type's action, reports 1 where a listener is notified, then dismisses.
        // Types 6 and 12 have no case here and only dismiss.
        if (v.getId() == R.id.buttondialog_dialog_submit) {
            switch (dialogType) {
                case 1:
                    // Power off is sent only while connected. When disconnected nothing is sent
                    // and the listener is not told, but the dialog still dismisses.
                    if (CommandManager.getInstance(context).connected) {
                        CommandManager.getInstance(context).setPowerOff(true);
                        if (listener != null) listener.onSelected(1);
                    }
                    break;
                case 2:
                    // Returns without dismissing when not connected but a non-empty device is
                    // saved, so the dialog stays open and nothing is sent. With no saved device,
                    // or while connected, the command goes out. Case 3 uses the same check.
                    if (!CommandManager.getInstance(context).connected && !(DeviceUtils.getSavedDevice(context) == null || DeviceUtils.getSavedDevice(context).equals(""))) return;
                    // subOption 0 turns the charger off; every other value turns it on.
                    if (subOption == 0) CommandManager.getInstance(context).setCharger(false);
                    else CommandManager.getInstance(context).setCharger(true);
                    if (listener != null) listener.onSelected(1);
                    break;
                case 3:
                    if (!CommandManager.getInstance(context).connected && !(DeviceUtils.getSavedDevice(context) == null || DeviceUtils.getSavedDevice(context).equals(""))) return;
                    // subOption acts as a 3-bit mask: bit 0 sets the first flag, bit 1 the second
                    // and bit 2 the third. For example, 5 (binary 101) sends true, false, true.
                    // Values outside 0 to 7 send nothing but still report 1.
                    switch (subOption) {
                        case 0:
                            CommandManager.getInstance(context).setAudioCodec(false, false, false);
                            break;
                        case 1:
                            CommandManager.getInstance(context).setAudioCodec(true, false, false);
                            break;
                        case 2:
                            CommandManager.getInstance(context).setAudioCodec(false, true, false);
                            break;
                        case 3:
                            CommandManager.getInstance(context).setAudioCodec(true, true, false);
                            break;
                        case 4:
                            CommandManager.getInstance(context).setAudioCodec(false, false, true);
                            break;
                        case 5:
                            CommandManager.getInstance(context).setAudioCodec(true, false, true);
                            break;
                        case 6:
                            CommandManager.getInstance(context).setAudioCodec(false, true, true);
                            break;
                        case 7:
                            CommandManager.getInstance(context).setAudioCodec(true, true, true);
                            break;
                    }
                    if (listener != null) listener.onSelected(1);
                    break;
                // No listener call here: type 4 only sends the output type and then dismisses.
                case 4:
                    // subOption is the output type the user picked across the pair.
                    CommandManager.getInstance(context).setAudioOutputType(subOption);
                    break;
                // Types 7, 8, 11, 13, 14 and 15 send no command in this method; they only report 1
                // to the listener.
                case 7:
                    if (listener != null) listener.onSelected(1);
                    break;
                case 8:
                    if (listener != null) listener.onSelected(1);
                    break;
                case 9:
                    // The disconnect is attempted only while connected, but the saved device and
                    // state are cleared and the settings reset either way.
                    if (CommandManager.getInstance(context).connected) {
                        CommandManager.getInstance(context).disconnect();
                    }
                    DeviceUtils.setDeviceState(context, 0);
                    DeviceUtils.setSavedDevice(context, "");
                    // Runs after the saved device is cleared, so the removal broadcast at its end
                    // follows the stored state change.
                    resetToDefaults();
                    if (listener != null) listener.onSelected(1);
                    break;
                case 11:
                    if (listener != null) listener.onSelected(1);
                    break;
                case 13:
                    if (listener != null) listener.onSelected(1);
                    break;
                case 14:
                    if (listener != null) listener.onSelected(1);
                    break;
                case 15:
                    if (listener != null) listener.onSelected(1);
                    break;
            }
            // Reached after every submit case except the early returns in types 2 and 3.
            dismiss();
        } else {
            // Cancel reports 0 only for types 1, 2, 3, 9, 11, 13, 14 and 15; the other types
            // dismiss without telling the listener.
            if (dialogType == 2) {
                if (listener != null) listener.onSelected(0);
            } else if (dialogType == 3) {
                if (listener != null) listener.onSelected(0);
            } else if (dialogType == 11) {
                if (listener != null) listener.onSelected(0);
            } else if (dialogType == 13) {
                if (listener != null) listener.onSelected(0);
            } else if (dialogType == 14) {
                if (listener != null) listener.onSelected(0);
            } else if (dialogType == 15) {
                if (listener != null) listener.onSelected(0);
            } else if (dialogType == 9) {
                if (listener != null) listener.onSelected(0);
            } else if (dialogType == 1) {

                if (listener != null) listener.onSelected(0);
            }
            dismiss();
        }
    }

    public void setListener(ButtonDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Sends an intent that carries only the action through LocalBroadcastManager, so it reaches
     * receivers registered in this app's process.
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Restores the device settings to their factory values after the device is removed
    private void resetToDefaults() {
        // The ambient parameter array is written index by index and assumes at least five slots.
        CommandManager.getInstance(context).ambientParams[0] = 1;
        CommandManager.getInstance(context).ambientParams[1] = 0;
        CommandManager.getInstance(context).ambientParams[2] = 0;
        CommandManager.getInstance(context).ambientParams[3] = 11;
        CommandManager.getInstance(context).ambientParams[4] = 50;

        // Only cached fields of the CommandManager singleton are assigned here; none of these
        // lines calls a command method.
        CommandManager.getInstance(context).dctLevel = 5;
        CommandManager.getInstance(context).crossfeedLevel = 5;
        CommandManager.getInstance(context).dacFilter = 0;
        CommandManager.getInstance(context).oversampleRate = 0;
        CommandManager.getInstance(context).trimLeftVolume = 0.0f;
        CommandManager.getInstance(context).trimRightVolume = 0.0f;
        CommandManager.getInstance(context).maxLimitVolume = 6.0f;
        CommandManager.getInstance(context).reconnectOption = 1;
        CommandManager.getInstance(context).connectionMode = 1;
        CommandManager.getInstance(context).playbackMode = 1;
        CommandManager.getInstance(context).batteryCare = 0;
        CommandManager.getInstance(context).autoPowerMode = 0;
        CommandManager.getInstance(context).chargerState = 1;
        CommandManager.getInstance(context).bufferLength = 5;
        // Every codec flag is enabled, whatever the array's length.
        for (int i = 0; i < CommandManager.getInstance(context).audioCodecs.length; i++) CommandManager.getInstance(context).audioCodecs[i] = true;
        CommandManager.getInstance(context).usbDacMode = 0;
        CommandManager.getInstance(context).usbHdsra = true;
        CommandManager.getInstance(context).bluetoothHdsra = true;
        CommandManager.getInstance(context).hfpMicPreamp = 0;
        CommandManager.getInstance(context).hfpMicVolume = 11;
        CommandManager.getInstance(context).toneVolume = 0.0f;
        CommandManager.getInstance(context).ledOption = 0;
        CommandManager.getInstance(context).hfpProfile = 0;
        CommandManager.getInstance(context).singleEndedOutput = 1;
        CommandManager.getInstance(context).audioOutputType = 2;
        CommandManager.getInstance(context).eqEnabled = 1;
        // Preset index 7 matches the currentPresetTag set below, so the stored index and the
        // equalizer's selected tag agree.
        CommandManager.getInstance(context).eqPresetIndex = 7;
        CommandManager.getInstance(context).eqPreamp = 0.0f;
        CommandManager.getInstance(context).geqQ = AppConstants.DEFAULT_GEQ_Q;
        CommandManager.getInstance(context).eqHeadroomDigital = 1;
        CommandManager.getInstance(context).eqHeadroomAnalog = 1;

        // Equalizer statics are cleared as well: the preamp and every gain go to 0.
        EqualizerFragment.savedPreamp = 0f;
        for (int i = 0; i < EqualizerFragment.savedGains.length; i++) EqualizerFragment.savedGains[i] = 0f;

        // Runtime readings such as volume, input, sample rate and battery level are also set back
        // to fixed start values.
        CommandManager.getInstance(context).linkInfoPending = false;
        CommandManager.getInstance(context).outputSampleRate = 0;
        CommandManager.getInstance(context).sysVolume = -27.0f;
        CommandManager.getInstance(context).audioIn = 0;
        CommandManager.getInstance(context).batteryLevel = 50;

        EqualizerFragment.currentPresetTag = 7;

        // Sent last, so any receiver that reads these fields sees the defaults already in place.
        broadcastAction("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE");
    }
}
