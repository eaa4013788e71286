/*
 * Shows and edits three equalizer settings of a connected device: an on/off switch, four headroom
 * choices that pair digital level 1 or 2 with analog 1 or 0, and two Q choices. The state lives in
 * the CommandManager singleton. Local broadcasts, registered in onStart and removed in onStop,
 * call the apply methods, which read that state and set each control's checked, enabled, alpha and
 * text colour. Taps send commands through CommandManager, show the progress dialog and post a 500
 * ms runnable that dismisses it and, for the two option groups, re-enables them. Every group is
 * gated by connection, by device-version thresholds 10400 (headroom) and 10403 (Q), by
 * activeCallState and by the saved device id; applyHeadroom and applyQSelection pass through
 * applyActiveCallState, which ends in applyEnableState, so one broadcast can redraw several
 * groups.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.dialog.ProgressDialog;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.EqConstants;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.library.BelnefenEngine;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own listener for the back button, for the switch's touches and for the
 * switch's checked changes. The two disable overlays also register it for clicks; their ids fall
 * to the default case of onClick, so a click on either does nothing.
 */
public class EQSettingActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    private ImageView backButton;

    /**
     * Two Q buttons: radio0 stands for EqConstants.Q_OPTION_0, radio1 for Q_OPTION_1 and, when
     * applyQSelection draws the group, for any other geqQ value.
     */
    private RadioGroup qOptionRadioGroup;
    private RadioButton qOptionRadio0;
    private RadioButton qOptionRadio1;
    private TextView qOptionInfoText;
    private View qOptionArea;
    /**
     * Overlay made visible only while connected with a device version below 10403, by
     * applyQSelection or applyActiveCallState; every other path that touches it hides it.
     */
    private View qOptionDisableView;

    /**
     * Four headroom buttons, mapped as OptionClickListener sends them: radio0 is digital 1 with
     * analog 1, radio1 digital 1 with analog 0, radio2 digital 2 with analog 1, radio3 digital 2
     * with analog 0. applyHeadroom uses the same table in reverse to pick the checked button.
     */
    private RadioGroup optionRadioGroup;
    private RadioButton optionRadio0;
    private RadioButton optionRadio1;
    private RadioButton optionRadio2;
    private RadioButton optionRadio3;
    private TextView infoText;
    private View optionArea;
    /**
     * Overlay shown by applyHeadroom and onStart when the 10400 version gate is not met, and
     * hidden when it is met or when the screen is disconnected with a saved id that is null or
     * non-empty.
     */
    private View optionDisableView;

    /**
     * Its checked state is set from eqEnabled by applyEnableState, and a change reaches the device
     * only when it follows a touch on the switch.
     */
    private SwitchCompat enableToggle;
    private View switchArea;
    private TextView switchInfoText;

    private TextView toolbarText;

    /**
     * Built once and shared by every tap that sends a command; each such tap shows it and posts a
     * runnable that dismisses it 500 ms later.
     */
    private ProgressDialog progressDialog;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there and
     * may touch views. onDestroy drops every callback still pending on it.
     */
    private Handler handler = new Handler();

    /**
     * Taken from BelnefenEngine.getInstance(). The switch and Q taps push their values into it
     * alongside the commands sent through CommandManager.
     */
    BelnefenEngine equalizer;
    // Set when the user touches the switch, so that programmatic setChecked calls are ignored
    private static Boolean userTouched = false;


    /**
     * No receiver reads intent extras; each pulls the current value from the CommandManager
     * singleton, so a broadcast only means that a field should be re-read.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When connected, only the switch is enabled by this call; the option groups wait for
            // their own broadcasts or for onStart.
            boolean connected = CommandManager.getInstance(getApplicationContext()).connected;
            applyConnectionState(connected);
        }
    };

    private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A call state of 1 locks the option groups to their current selection.
            applyActiveCallState(CommandManager.getInstance(getApplicationContext()).activeCallState);
        }
    };

    private BroadcastReceiver eqControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Digital headroom goes first and analog second, matching applyHeadroom's parameter
            // order.
            applyHeadroom(CommandManager.getInstance(getApplicationContext()).eqHeadroomDigital, CommandManager.getInstance(getApplicationContext()).eqHeadroomAnalog);
        }
    };

    private BroadcastReceiver eqEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // eqEnabled is an int; applyEnableState treats 1 as on and every other value as off.
            applyEnableState(CommandManager.getInstance(getApplicationContext()).eqEnabled);
        }
    };

    /**
     * Redraws the Q selection from geqQ; while connected to a device below 10403, applyQSelection
     * also forces geqQ to Q_OPTION_1.
     */
    private BroadcastReceiver qOptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyQSelection(CommandManager.getInstance(getApplicationContext()).geqQ);
        }
    };

    private BroadcastReceiver deviceVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Below 10403 the shared geqQ field is overwritten with Q_OPTION_1 directly, without
            // setGeqQ, so nothing is sent to the device, and the redraw then checks radio1. At
            // 10403 or above this receiver changes nothing.
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10403) {
                CommandManager.getInstance(getApplicationContext()).geqQ = EqConstants.Q_OPTION_1;
                applyQSelection(CommandManager.getInstance(getApplicationContext()).geqQ);
            }
        }
    };

    private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a device is removed, the switch and both groups are redrawn from the
            // singleton's current fields.
            syncState();
        }
    };

    /**
     * Each action gets its own filter and is registered with LocalBroadcastManager, so only
     * broadcasts sent through that manager within this app's process reach the receiver.
     */
    private void registerLocalReceiver(String action, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Called with true from onStart and with false from onStop and onDestroy, so the receivers are
     * live only while the screen is started. The seven actions registered here must stay in step
     * with the seven receivers removed below.
     */
    private void setReceiversRegistered(boolean register) {
        if (register) {
            // Each string has to equal the action the sender uses, or the paired receiver never
            // fires.
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionReceiver);
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", activeCallReceiver);
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_EQ_CONTROL", eqControlReceiver);
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_EQ_ENABLE", eqEnableReceiver);
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_Q_OPTION", qOptionReceiver);
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_DEVICE_VERSION", deviceVersionReceiver);
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", removeDeviceReceiver);
        } else if (connectionReceiver != null) {
            // connectionReceiver is assigned at construction and never reset, so this branch runs
            // on every false call; the onDestroy call after onStop asks LocalBroadcastManager to
            // remove receivers it no longer holds, which it ignores.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activeCallReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(eqControlReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(eqEnableReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(qOptionReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(deviceVersionReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(removeDeviceReceiver);
        }
    }

    /**
     * Order is enable state, then Q, then headroom. The last two each end in
     * applyActiveCallState, which calls applyEnableState again with the same value.
     */
    private void syncState() {
        // Each step reads the singleton rather than the widgets, so the result does not depend on
        // what the screen showed before the call.
        applyEnableState(CommandManager.getInstance(getApplicationContext()).eqEnabled);
        applyQSelection(CommandManager.getInstance(getApplicationContext()).geqQ);
        applyHeadroom(CommandManager.getInstance(getApplicationContext()).eqHeadroomDigital,
                CommandManager.getInstance(getApplicationContext()).eqHeadroomAnalog);
    }

    /**
     * Builds the screen in its fully disabled look: every radio disabled and greyed, the headroom
     * and switch areas at half alpha, both overlays hidden and the switch checked. Real state
     * arrives later through syncState, onStart or the broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eqsetting);

        // The engine is set up here because QOptionClickListener calls it without a null check;
        // only onCheckedChanged tests it for null.
        equalizer = BelnefenEngine.getInstance();
        equalizer.setEqType(0);
        equalizer.setFreqRspXScale(1);

        toolbarText = (TextView)findViewById(R.id.eqoption_toobar_txt);
        toolbarText.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        backButton = (ImageView)findViewById(R.id.eqoption_back);
        backButton.setImageResource(R.drawable.ic_vector_left);
        // SRC_ATOP tints only the arrow's drawn pixels white and keeps its shape.
        backButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(this);

        qOptionArea = findViewById(R.id.eq_q_option_area);

        // One listener instance serves both Q buttons and tells them apart by view id.
        QOptionClickListener qOptionClickListener = new QOptionClickListener();
        qOptionRadioGroup = (RadioGroup) findViewById(R.id.eq_q_option_radio_group);
        qOptionRadio0 = (RadioButton) findViewById(R.id.eq_q_option_radio0);
        qOptionRadio1 = (RadioButton) findViewById(R.id.eq_q_option_radio1);
        // Every child of the group gets the shared listener, loses its background and starts
        // disabled; the headroom group below is set up the same way.
        for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
            qOptionRadioGroup.getChildAt(i).setOnClickListener(qOptionClickListener);
            qOptionRadioGroup.getChildAt(i).setBackground(null);
            qOptionRadioGroup.getChildAt(i).setEnabled(false);
        }
        qOptionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
        qOptionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
        qOptionInfoText = (TextView) findViewById(R.id.eq_q_option_info_txt);
        // Unlike the other info texts, the Q info text starts in the enabled colour.
        qOptionInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));

        qOptionDisableView = findViewById(R.id.eq_q_option_disable);
        // A colour resource serves as the overlay's drawable.
        qOptionDisableView.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        qOptionDisableView.setOnClickListener(this);
        qOptionDisableView.setVisibility(View.GONE);

        optionArea = findViewById(R.id.eqoption_area);
        // Half alpha is this screen's disabled look and full alpha its enabled look; the apply
        // methods switch areas between the two.
        optionArea.setAlpha(0.5f);

        // Likewise one OptionClickListener serves all four headroom buttons.
        OptionClickListener optionClickListener = new OptionClickListener();
        optionRadioGroup = (RadioGroup) findViewById(R.id.eqoption_radio_group);
        optionRadio0 = (RadioButton) findViewById(R.id.eqoption_radio0);
        optionRadio1 = (RadioButton) findViewById(R.id.eqoption_radio1);
        optionRadio2 = (RadioButton) findViewById(R.id.eqoption_radio2);
        optionRadio3 = (RadioButton) findViewById(R.id.eqoption_radio3);
        for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
            optionRadioGroup.getChildAt(i).setOnClickListener(optionClickListener);
            optionRadioGroup.getChildAt(i).setBackground(null);
            optionRadioGroup.getChildAt(i).setEnabled(false);
        }
        optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
        optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
        optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
        optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));

        optionDisableView = findViewById(R.id.eqoption_disable);
        optionDisableView.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        optionDisableView.setOnClickListener(this);
        optionDisableView.setVisibility(View.GONE);

        switchArea = findViewById(R.id.eqoption_switcharea);
        switchArea.setAlpha(0.5f);

        enableToggle = (SwitchCompat) findViewById(R.id.eqoption_enable_toggle);
        enableToggle.setBackground(null);
        // The touch listener raises userTouched so that a change made by the user passes the gate
        // in onCheckedChanged.
        enableToggle.setOnTouchListener(this);
        enableToggle.setOnCheckedChangeListener(this);
        // With userTouched false, onCheckedChanged ignores this change and sends nothing to the
        // device.
        enableToggle.setChecked(true);
        FontUtils.applyFont(enableToggle);

        switchInfoText = (TextView) findViewById(R.id.eqoption_switch_info_txt);
        switchInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));

        infoText = (TextView) findViewById(R.id.eqoption_info_txt);
        infoText.setTextColor(getResources().getColor(R.color.text_disable_color));

        String title = "";
        String message = getString(R.string.progress_setting);
        // Created once and reused by every tap for the 500 ms busy display.
        progressDialog = new ProgressDialog(this, title, message, false, false);

        // Only a saved id that is non-null and empty triggers a sync here; onStart, which follows
        // onCreate, handles every case again.
        if (DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals("")) {
            syncState();
        }
    }

    /**
     * Only the back arrow is acted on; the overlays that share this listener fall to the default
     * case.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.eqoption_back:
                finish();
                // The same exit animation as the back key in onKeyDown.
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;
            default:
                break;
        }
    }

    /**
     * Any touch event, even one that does not end up toggling the switch, sets the flag. Returning
     * false lets the switch still handle the touch and toggle.
     */
    @Override
    public boolean onTouch(View view, MotionEvent touchEvent) {
        userTouched = true;
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The flag is cleared on use, so only the first change after a touch counts; changes made
        // in code by applyEnableState or onCreate return here with nothing sent.
        if (userTouched) {
            userTouched = false;
        } else {
            return;
        }

        // Enabling sends the command, then lights up the headroom group (10400 or newer) and the Q
        // group (10403 or newer, and only while reserved is 0). Older devices get only their info
        // text recoloured.
        if (isChecked) {
            CommandManager.getInstance(getApplicationContext()).setEqEnabled(true);
            // The gate used throughout: the version is at least the threshold, or the saved device
            // id is non-null and empty. For example, version 10401 with a non-empty saved id
            // unlocks headroom but not Q.
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400 || (
                    DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                optionArea.setAlpha(1.0f);
                for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                    optionRadioGroup.getChildAt(i).setEnabled(true);
                }
                optionRadio0.setTextColor(getResources().getColor(R.color.text_enable_color));
                optionRadio1.setTextColor(getResources().getColor(R.color.text_enable_color));
                optionRadio2.setTextColor(getResources().getColor(R.color.text_enable_color));
                optionRadio3.setTextColor(getResources().getColor(R.color.text_enable_color));
                infoText.setTextColor(getResources().getColor(R.color.text_enable_color));
            } else {
                // Below 10400 only the info text follows the switch; the four buttons stay as they
                // were.
                infoText.setTextColor(getResources().getColor(R.color.text_enable_color));
            }
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10403 || (
                    DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                // reserved must be 0 for the Q group to light up; any other value leaves the Q
                // buttons as they were.
                if (CommandManager.getInstance(getApplicationContext()).reserved == 0) {
                    // This path does not look at activeCallState; it enables the Q buttons
                    // outright.
                    qOptionArea.setAlpha(1.0f);
                    for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                        qOptionRadioGroup.getChildAt(i).setEnabled(true);
                    }
                    qOptionRadio0.setTextColor(getResources().getColor(R.color.text_enable_color));
                    qOptionRadio1.setTextColor(getResources().getColor(R.color.text_enable_color));
                    qOptionInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
                }
            } else {
                // Below 10403 only the Q info text colour follows the switch; the Q buttons keep
                // their current state.
                qOptionInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
            }
            // Only the enable path asks CommandManager for a status refresh.
            CommandManager.getInstance(getApplicationContext()).requestStatus();
        } else {
            // Disabling greys the gated groups. Unlike enabling, the Q group is greyed regardless
            // of reserved.
            CommandManager.getInstance(getApplicationContext()).setEqEnabled(false);
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400 || (
                    DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                optionArea.setAlpha(0.5f);
                for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                    optionRadioGroup.getChildAt(i).setEnabled(false);
                }
                optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));
                infoText.setTextColor(getResources().getColor(R.color.text_disable_color));
            } else {
                infoText.setTextColor(getResources().getColor(R.color.text_disable_color));
            }
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10403 || (
                    DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                qOptionArea.setAlpha(0.5f);
                for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                    qOptionRadioGroup.getChildAt(i).setEnabled(false);
                }
                qOptionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                qOptionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                qOptionInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
            } else {
                qOptionInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
            }
        }
        // The engine's GEQ flag follows the switch in both directions.
        if (equalizer != null) {
            equalizer.setGeqEnabled(isChecked);
        }
        // The switch is not disabled during the 500 ms; dismissRunnable only closes the dialog.
        progressDialog.show();
        handler.postDelayed(dismissRunnable, 500);
    }

    /**
     * Connected enables the switch area. Disconnected with a non-null empty saved id redraws from
     * the singleton as if connected; any other disconnected case greys and disables everything.
     */
    private void applyConnectionState(boolean connected) {
        if (connected) {
            switchArea.setAlpha(1.0f);
            enableToggle.setEnabled(true);
            switchInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
        } else {
            // syncState can still draw here because the apply methods' guard also passes when the
            // saved id is empty.
            if (DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals("")) {
                syncState();
            } else {
                // With a null or non-empty saved id and no connection, the switch, both groups and
                // their texts are greyed and disabled, and the headroom overlay is hidden.
                switchArea.setAlpha(0.5f);
                enableToggle.setEnabled(false);
                switchInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                qOptionArea.setAlpha(0.5f);
                for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                    qOptionRadioGroup.getChildAt(i).setEnabled(false);
                }
                optionArea.setAlpha(0.5f);
                for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                    optionRadioGroup.getChildAt(i).setEnabled(false);
                }
                optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));
                infoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionDisableView.setVisibility(View.GONE);
                qOptionArea.setAlpha(0.5f);
                for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                    qOptionRadioGroup.getChildAt(i).setEnabled(false);
                }
                qOptionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                qOptionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                qOptionInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
            }
            // Runs in both disconnected paths, after syncState too, so the Q overlay is hidden on
            // every disconnect.
            qOptionDisableView.setVisibility(View.GONE);
        }
    }

    /**
     * With callState 1 and EQ enabled, only the currently selected option in each group stays
     * enabled; for example, digital 2 with analog 0 leaves only radio3 usable, and the areas dim
     * to half alpha. With any other callState, the groups simply follow eqEnabled.
     * The method ends by re-applying the switch state, which disables the switch while
     * activeCallState is 1.
     */
    private void applyActiveCallState(int callState) {
        // Shared guard of the apply methods: they act when connected, or when the saved device id
        // is null or empty. A non-empty saved id with no connection makes them return without
        // changing anything.
        if (CommandManager.getInstance(getApplicationContext()).connected || (DeviceUtils.getSavedDeviceId(getApplicationContext()) == null || DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {

            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400 || (
                    DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                // In the locked state the area drops to half alpha and only the radio matching the
                // current headroom pair keeps an enabled state and colour.
                if (callState == 1) {
                    optionArea.setAlpha(0.5f);
                    if (CommandManager.getInstance(getApplicationContext()).eqEnabled == 1) {
                        // Analog 1 chooses between radio0 (digital 1) and radio2 (digital 2); any
                        // other analog value chooses between radio1 and radio3.
                        if (CommandManager.getInstance(getApplicationContext()).eqHeadroomAnalog == 1) {
                            switch (CommandManager.getInstance(getApplicationContext()).eqHeadroomDigital) {
                                case 1:
                                    optionRadioGroup.getChildAt(0).setEnabled(true);
                                    optionRadioGroup.getChildAt(1).setEnabled(false);
                                    optionRadioGroup.getChildAt(2).setEnabled(false);
                                    optionRadioGroup.getChildAt(3).setEnabled(false);
                                    optionRadio0.setTextColor(getResources().getColor(R.color.text_enable_color));
                                    optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    break;
                                case 2:
                                    optionRadioGroup.getChildAt(0).setEnabled(false);
                                    optionRadioGroup.getChildAt(1).setEnabled(false);
                                    optionRadioGroup.getChildAt(2).setEnabled(true);
                                    optionRadioGroup.getChildAt(3).setEnabled(false);
                                    optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    optionRadio2.setTextColor(getResources().getColor(R.color.text_enable_color));
                                    optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    break;
                                // A digital value other than 1 or 2 leaves each button's enabled
                                // state and colour as they were.
                                default:
                                    break;
                            }
                        } else {
                            switch (CommandManager.getInstance(getApplicationContext()).eqHeadroomDigital) {
                                case 1:
                                    optionRadioGroup.getChildAt(0).setEnabled(false);
                                    optionRadioGroup.getChildAt(1).setEnabled(true);
                                    optionRadioGroup.getChildAt(2).setEnabled(false);
                                    optionRadioGroup.getChildAt(3).setEnabled(false);
                                    optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    optionRadio1.setTextColor(getResources().getColor(R.color.text_enable_color));
                                    optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    break;
                                case 2:
                                    optionRadioGroup.getChildAt(0).setEnabled(false);
                                    optionRadioGroup.getChildAt(1).setEnabled(false);
                                    optionRadioGroup.getChildAt(2).setEnabled(false);
                                    optionRadioGroup.getChildAt(3).setEnabled(true);
                                    optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                                    optionRadio3.setTextColor(getResources().getColor(R.color.text_enable_color));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // With EQ off, the lock disables all four buttons.
                        optionArea.setAlpha(0.5f);
                        for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                            optionRadioGroup.getChildAt(i).setEnabled(false);
                        }
                        optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                        optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                        optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                        optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));
                    }
                    // The headroom info text is greyed whenever the call lock applies, whatever
                    // eqEnabled is.
                    infoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                } else {
                    // Unlocked, the group follows eqEnabled: 1 enables all four buttons, any other
                    // value disables them.
                    if (CommandManager.getInstance(getApplicationContext()).eqEnabled == 1) {
                        optionArea.setAlpha(1.0f);
                        for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                            optionRadioGroup.getChildAt(i).setEnabled(true);
                        }
                        infoText.setTextColor(getResources().getColor(R.color.text_enable_color));
                        optionRadio0.setTextColor(getResources().getColor(R.color.text_enable_color));
                        optionRadio1.setTextColor(getResources().getColor(R.color.text_enable_color));
                        optionRadio2.setTextColor(getResources().getColor(R.color.text_enable_color));
                        optionRadio3.setTextColor(getResources().getColor(R.color.text_enable_color));
                    } else {
                        optionArea.setAlpha(0.5f);
                        for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                            optionRadioGroup.getChildAt(i).setEnabled(false);
                        }
                        infoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                        optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                        optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                        optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                        optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));
                    }
                }
            } else {
                // Below 10400 the buttons stay disabled and greyed; only the info text reflects
                // eqEnabled.
                optionArea.setAlpha(0.5f);
                for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                    optionRadioGroup.getChildAt(i).setEnabled(false);
                }
                optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));

                if (CommandManager.getInstance(getApplicationContext()).eqEnabled == 1) {
                    infoText.setTextColor(getResources().getColor(R.color.text_enable_color));
                } else {
                    infoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                }
            }
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10403 || (
                    DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                // Same lock for Q. It needs eqEnabled 1 and reserved 0; the selected Q (radio0 for
                // Q_OPTION_0, radio1 for anything else) stays enabled.
                if (callState == 1) {
                    qOptionArea.setAlpha(0.5f);
                    if ((CommandManager.getInstance(getApplicationContext()).eqEnabled == 1) && CommandManager.getInstance(getApplicationContext()).reserved == 0) {
                        if (CommandManager.getInstance(getApplicationContext()).geqQ == EqConstants.Q_OPTION_0) {
                            qOptionRadioGroup.getChildAt(0).setEnabled(true);
                            qOptionRadioGroup.getChildAt(1).setEnabled(false);
                            qOptionRadio0.setTextColor(getResources().getColor(R.color.text_enable_color));
                            qOptionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                        } else {
                            qOptionRadioGroup.getChildAt(0).setEnabled(false);
                            qOptionRadioGroup.getChildAt(1).setEnabled(true);
                            qOptionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                            qOptionRadio1.setTextColor(getResources().getColor(R.color.text_enable_color));
                        }
                    } else {
                        qOptionArea.setAlpha(0.5f);
                        for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                            qOptionRadioGroup.getChildAt(i).setEnabled(false);
                        }
                        qOptionInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                        qOptionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                        qOptionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                    }
                    // The Q info text is greyed in both locked branches.
                    qOptionInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                } else {
                    // Unlocked, the Q buttons are enabled only when eqEnabled is 1 and reserved is
                    // 0.
                    if ((CommandManager.getInstance(getApplicationContext()).eqEnabled == 1) && CommandManager.getInstance(getApplicationContext()).reserved == 0) {
                        qOptionArea.setAlpha(1.0f);
                        for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                            qOptionRadioGroup.getChildAt(i).setEnabled(true);
                        }
                        qOptionInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
                        qOptionRadio0.setTextColor(getResources().getColor(R.color.text_enable_color));
                        qOptionRadio1.setTextColor(getResources().getColor(R.color.text_enable_color));
                    } else {
                        qOptionArea.setAlpha(0.5f);
                        for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                            qOptionRadioGroup.getChildAt(i).setEnabled(false);
                        }
                        qOptionInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                        qOptionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                        qOptionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                    }
                }
            } else {
                // Below 10403 and connected, Q stays disabled with its overlay shown; when not
                // connected this branch changes nothing.
                if (CommandManager.getInstance(getApplicationContext()).connected) {
                    qOptionArea.setAlpha(0.5f);
                    for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                        qOptionRadioGroup.getChildAt(i).setEnabled(false);
                    }
                    qOptionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                    qOptionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                    qOptionDisableView.setVisibility(View.VISIBLE);
                }
            }
            // Ends by redrawing the switch, so every caller of this method also refreshes it.
            applyEnableState(CommandManager.getInstance(getApplicationContext()).eqEnabled);
        }
    }

    /**
     * Moves the headroom selection to the pair given, then leaves enabled state and colours to
     * applyActiveCallState. For example, digital 1 with analog 1 checks radio0.
     */
    private void applyHeadroom(int headroomDigital, int headroomAnalog) {
        if (CommandManager.getInstance(getApplicationContext()).connected || (DeviceUtils.getSavedDeviceId(getApplicationContext()) == null || DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400 || (
                    DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                // Full alpha is set first; applyActiveCallState may drop it back to half.
                optionArea.setAlpha(1.0f);
                // Any analog value other than 1 is treated as 0, and a digital value other than 1
                // or 2 keeps the current selection.
                if (headroomAnalog != 1) {
                    switch (headroomDigital) {
                        case 1:
                            // RadioGroup.check fires no OnClickListener, so a redraw driven by a
                            // broadcast does not send the headroom command back to the device.
                            optionRadioGroup.check(optionRadio1.getId());
                            break;
                        case 2:
                            optionRadioGroup.check(optionRadio3.getId());
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (headroomDigital) {
                        case 1:
                            optionRadioGroup.check(optionRadio0.getId());
                            break;
                        case 2:
                            optionRadioGroup.check(optionRadio2.getId());
                            break;
                        default:
                            break;
                    }
                }
                // check only moves the selection; enabled state and colours come from
                // applyActiveCallState.
                applyActiveCallState(CommandManager.getInstance(getApplicationContext()).activeCallState);
                optionDisableView.setVisibility(View.GONE);
            } else {
                // Below 10400 the four buttons stay disabled with the overlay shown, while the
                // info text still follows eqEnabled.
                optionArea.setAlpha(0.5f);
                for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                    optionRadioGroup.getChildAt(i).setEnabled(false);
                }
                optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));

                if (CommandManager.getInstance(getApplicationContext()).eqEnabled == 1) {
                    infoText.setTextColor(getResources().getColor(R.color.text_enable_color));
                } else {
                    infoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                }
                optionDisableView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks radio0 for Q_OPTION_0 and radio1 for any other value, then applies the 10403 gate.
     */
    private void applyQSelection(int q) {
        if (CommandManager.getInstance(getApplicationContext()).connected || (DeviceUtils.getSavedDeviceId(getApplicationContext()) == null || DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
            if (q == EqConstants.Q_OPTION_0) {
                qOptionRadioGroup.check(qOptionRadio0.getId());
            } else {
                qOptionRadioGroup.check(qOptionRadio1.getId());
            }

            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10403 || (
                    DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                qOptionArea.setAlpha(1.0f);
                // Enabled state and colours come from applyActiveCallState, as in applyHeadroom.
                applyActiveCallState(CommandManager.getInstance(getApplicationContext()).activeCallState);
                qOptionDisableView.setVisibility(View.GONE);
            } else {
                // An older device is forced to Q_OPTION_1 only while connected.
                if (CommandManager.getInstance(getApplicationContext()).connected) {
                    qOptionArea.setAlpha(0.5f);
                    for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                        qOptionRadioGroup.getChildAt(i).setEnabled(false);
                    }

                    // The shared field is written directly; no setGeqQ command is sent.
                    CommandManager.getInstance(getApplicationContext()).geqQ = EqConstants.Q_OPTION_1;

                    qOptionRadioGroup.check(qOptionRadio1.getId());
                    qOptionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                    qOptionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                    qOptionDisableView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * enable 1 checks the switch and any other value unchecks it; in both cases an active call
     * (state 1) disables the switch and dims its area, otherwise the switch is enabled at full
     * alpha.
     */
    private void applyEnableState(int enable) {
        if (CommandManager.getInstance(getApplicationContext()).connected || (DeviceUtils.getSavedDeviceId(getApplicationContext()) == null || DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
            if (enable == 1) {
                // Without a preceding touch, onCheckedChanged ignores this change, so redrawing
                // never resends the enable command.
                enableToggle.setChecked(true);
                if (CommandManager.getInstance(getApplicationContext()).activeCallState == 1) {
                    switchArea.setAlpha(0.5f);
                    enableToggle.setEnabled(false);
                    switchInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                } else {
                    switchArea.setAlpha(1.0f);
                    enableToggle.setEnabled(true);
                    switchInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
                }
            } else {
                enableToggle.setChecked(false);
                if (CommandManager.getInstance(getApplicationContext()).activeCallState == 1) {
                    switchArea.setAlpha(0.5f);
                    enableToggle.setEnabled(false);
                    switchInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                } else {
                    switchArea.setAlpha(1.0f);
                    enableToggle.setEnabled(true);
                    switchInfoText.setTextColor(getResources().getColor(R.color.text_enable_color));
                }
            }
        }
    }

    /**
     * Posted by onCheckedChanged; it only closes the dialog.
     */
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Posted by OptionClickListener 500 ms after a headroom tap. It enables all four buttons
     * without consulting activeCallState or eqEnabled; a later call to applyActiveCallState
     * reapplies those rules.
     */
    Runnable optionEnableRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                optionRadioGroup.getChildAt(i).setEnabled(true);
            }
        }
    };

    /**
     * The same for the Q group, posted by QOptionClickListener.
     */
    Runnable qOptionEnableRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                qOptionRadioGroup.getChildAt(i).setEnabled(true);
            }
        }
    };

    /**
     * Receivers are registered before the redraw, so changes broadcast from here on are caught.
     * When connected, headroom is drawn through applyHeadroom at 10400 or above and greyed with
     * its overlay below it, then the switch and the Q selection follow.
     */
    @Override
    public void onStart() {
        super.onStart();
        setReceiversRegistered(true);
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            // At 10400 or above the gate and call-lock logic in applyHeadroom runs; below it the
            // group is greyed directly here.
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400) {
                applyHeadroom(CommandManager.getInstance(getApplicationContext()).eqHeadroomDigital,
                        CommandManager.getInstance(getApplicationContext()).eqHeadroomAnalog);
            } else {
                // This branch checks only the connection and version, not the saved id.
                optionArea.setAlpha(0.5f);
                for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                    optionRadioGroup.getChildAt(i).setEnabled(false);
                }
                optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));
                if (CommandManager.getInstance(getApplicationContext()).eqEnabled == 1) {
                    infoText.setTextColor(getResources().getColor(R.color.text_enable_color));
                } else {
                    infoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                }
                optionDisableView.setVisibility(View.VISIBLE);
            }
            // Switch first, then Q, as in syncState minus the headroom step that has already run.
            applyEnableState(CommandManager.getInstance(getApplicationContext()).eqEnabled);
            applyQSelection(CommandManager.getInstance(getApplicationContext()).geqQ);
        } else {
            // Not connected: a non-null empty saved id syncs from the singleton; otherwise both
            // groups and the switch are disabled and both overlays hidden.
            if (DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals("")) {
                syncState();
            } else {
                qOptionArea.setAlpha(0.5f);
                for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                    qOptionRadioGroup.getChildAt(i).setEnabled(false);
                }
                optionArea.setAlpha(0.5f);
                for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                    optionRadioGroup.getChildAt(i).setEnabled(false);
                }
                optionRadio0.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio1.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio2.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionRadio3.setTextColor(getResources().getColor(R.color.text_disable_color));
                // Only the switch itself is disabled here; switchArea's alpha is left as it was.
                enableToggle.setEnabled(false);
                switchInfoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                infoText.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionDisableView.setVisibility(View.GONE);
                qOptionDisableView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pairs with onStart: no broadcast reaches the screen while it is stopped, so onStart redraws
     * everything.
     */
    @Override
    public void onStop() {
        super.onStop();
        setReceiversRegistered(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers are already gone after onStop; this repeat call leaves nothing registered.
        setReceiversRegistered(false);
        // The 500 ms runnables would close the dialog of a screen that is gone: close it now.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Back closes the screen with the slide animation and then falls through: it matches no case
     * below, so false is returned. Volume keys move STREAM_MUSIC by one step within 0 and its
     * maximum.
     */
    @Override
    public boolean onKeyDown(int keyDownCode, KeyEvent keyDownEvent) {
        if (keyDownCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }
        // The current music volume is read on every key press, back included.
        AudioManager audio_manager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int cur_vol = audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyDownCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // At level 7 of a maximum of 7, volume up changes nothing and returns false; below
                // the maximum it raises the level by one, shows the system volume panel through
                // FLAG_SHOW_UI and returns true to consume the key.
                if (cur_vol < audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    cur_vol = cur_vol + 1;
                    audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, cur_vol, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume down stops at 0 in the same way.
                if (cur_vol > 0) {
                    cur_vol = cur_vol - 1;
                    audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, cur_vol, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Wraps the base context with Calligraphy's wrapper so its font handling applies to the views
     * inflated by setContentView.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * A Q tap does nothing if it matches geqQ, or if the device is neither connected nor has a
     * null or empty saved device id. At 10403 or newer, or with an empty, non-null id, the group
     * is disabled, the dialog shown and setGeqQ sent; qOptionEnableRunnable re-enables the group
     * after 500 ms. The engine's Q factor changes only when eqPresetIndex is 22 to 25: Q_OPTION_0
     * gives 0.7071068 (1/√2) and Q_OPTION_1 gives 1.4142137 (√2). calcAllFreqZ runs even when the
     * version gate was not passed.
     */
    public class QOptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.eq_q_option_radio0:
                    if (CommandManager.getInstance(getApplicationContext()).geqQ != EqConstants.Q_OPTION_0 &&
                            (CommandManager.getInstance(getApplicationContext()).connected || (DeviceUtils.getSavedDeviceId(getApplicationContext()) == null || DeviceUtils.getSavedDeviceId(getApplicationContext()).equals("")))) {
                        if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10403 || (
                                DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                            // Disabling both buttons before the command keeps further Q taps out
                            // until qOptionEnableRunnable runs.
                            for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                                qOptionRadioGroup.getChildAt(i).setEnabled(false);
                            }
                            progressDialog.show();
                            handler.postDelayed(qOptionEnableRunnable, 500);
                            CommandManager.getInstance(getApplicationContext()).setGeqQ(EqConstants.Q_OPTION_0);
                        }

                        // Both bounds, 22 and 25, are inclusive.
                        if(CommandManager.getInstance(getApplicationContext()).eqPresetIndex>=22  && CommandManager.getInstance(getApplicationContext()).eqPresetIndex<=25)
                            equalizer.setGeqQFactor(0.7071068f);

                        // Recomputed on every accepted tap, whether or not the Q factor changed.
                        equalizer.calcAllFreqZ();
                    }
                    break;
                case R.id.eq_q_option_radio1:
                    if (CommandManager.getInstance(getApplicationContext()).geqQ != EqConstants.Q_OPTION_1 &&
                            (CommandManager.getInstance(getApplicationContext()).connected || (DeviceUtils.getSavedDeviceId(getApplicationContext()) == null || DeviceUtils.getSavedDeviceId(getApplicationContext()).equals("")))) {
                        if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10403 || (
                                DeviceUtils.getSavedDeviceId(getApplicationContext()) != null && DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                            for (int i = 0; i < qOptionRadioGroup.getChildCount(); i++) {
                                qOptionRadioGroup.getChildAt(i).setEnabled(false);
                            }
                            progressDialog.show();
                            handler.postDelayed(qOptionEnableRunnable, 500);

                            CommandManager.getInstance(getApplicationContext()).setGeqQ(EqConstants.Q_OPTION_1);
                        }

                        if(CommandManager.getInstance(getApplicationContext()).eqPresetIndex>=22  && CommandManager.getInstance(getApplicationContext()).eqPresetIndex<=25)
                            equalizer.setGeqQFactor(1.4142137f);

                        equalizer.calcAllFreqZ();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each button stands for a digital and analog headroom pair. A tap matching the current
     * eqHeadroomDigital and eqHeadroomAnalog does nothing; otherwise the group is disabled, the
     * dialog shown, optionEnableRunnable posted for 500 ms and setEqHeadroom sent with the digital
     * level and true for analog 1. No version check is made here and the engine is not called. For
     * example, with the pair at digital 1 and analog 1, a tap on radio2 sends setEqHeadroom(2,
     * true).
     */
    public class OptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The same connection guard as the apply methods.
            if (CommandManager.getInstance(getApplicationContext()).connected || (DeviceUtils.getSavedDeviceId(getApplicationContext()) == null || DeviceUtils.getSavedDeviceId(getApplicationContext()).equals(""))) {
                switch (v.getId()) {
                    case R.id.eqoption_radio0:
                        // The empty branch is the already-selected case, which sends nothing.
                        if (CommandManager.getInstance(getApplicationContext()).eqHeadroomDigital == 1 &&
                                CommandManager.getInstance(getApplicationContext()).eqHeadroomAnalog == 1) {
                        } else {
                            // Disabling before sending keeps a second tap from sending another
                            // command during the 500 ms.
                            for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                                optionRadioGroup.getChildAt(i).setEnabled(false);
                            }
                            progressDialog.show();
                            handler.postDelayed(optionEnableRunnable, 500);
                            CommandManager.getInstance(getApplicationContext()).setEqHeadroom(1, true);
                        }
                        break;
                    case R.id.eqoption_radio1:
                        if (CommandManager.getInstance(getApplicationContext()).eqHeadroomDigital == 1 &&
                                CommandManager.getInstance(getApplicationContext()).eqHeadroomAnalog == 0) {
                        } else {
                            for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                                optionRadioGroup.getChildAt(i).setEnabled(false);
                            }
                            progressDialog.show();
                            handler.postDelayed(optionEnableRunnable, 500);
                            // false here stands for analog 0.
                            CommandManager.getInstance(getApplicationContext()).setEqHeadroom(1, false);
                        }
                        break;
                    case R.id.eqoption_radio2:
                        if (CommandManager.getInstance(getApplicationContext()).eqHeadroomDigital == 2 &&
                                CommandManager.getInstance(getApplicationContext()).eqHeadroomAnalog == 1) {
                        } else {
                            for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                                optionRadioGroup.getChildAt(i).setEnabled(false);
                            }
                            progressDialog.show();
                            handler.postDelayed(optionEnableRunnable, 500);
                            CommandManager.getInstance(getApplicationContext()).setEqHeadroom(2, true);
                        }
                        break;
                    case R.id.eqoption_radio3:
                        if (CommandManager.getInstance(getApplicationContext()).eqHeadroomDigital == 2 &&
                                CommandManager.getInstance(getApplicationContext()).eqHeadroomAnalog == 0) {
                        } else {
                            for (int i = 0; i < optionRadioGroup.getChildCount(); i++) {
                                optionRadioGroup.getChildAt(i).setEnabled(false);
                            }
                            progressDialog.show();
                            handler.postDelayed(optionEnableRunnable, 500);
                            CommandManager.getInstance(getApplicationContext()).setEqHeadroom(2, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
