/*
 * Settings screen for three options held in the CommandManager singleton: a charger mode with two
 * radio choices, an auto power mode with three, and a battery care switch. Data flows one way: the
 * update methods read CommandManager fields, and they run at start, whenever a receiver registered
 * in onStart gets its local broadcast, and after a saved device is removed. User taps go back
 * through CommandManager setters or a device reset. Every control is gated on the connected flag,
 * the saved device string from DeviceUtils, deviceVersion and whether activeCallState is 1. A
 * charger change at deviceVersion 10108 and up, or a battery care change, is confirmed in a
 * ButtonDialog, then resets the device and waits 10 s for it to reconnect.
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
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.dialog.ButtonDialog;
import com.belnefen.earstudio.dialog.ProgressDialog;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One object serves as click listener for the back button, every radio button and both disable
 * views, and as touch and checked-change listener for the battery care switch, so onClick
 * dispatches on the view id.
 */
public class BatteryActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    // Set when the user touches the battery care switch, so programmatic setChecked calls don't open the dialog
    private static Boolean touched = false;
    private TextView toolbarText;
    private View batteryArea;
    private ImageView back_button;

    /**
     * The update methods enable and disable this group's children by position: child 0 is enabled
     * together with checking chargerOn, and child 2 together with checking chargerOff.
     */
    private RadioGroup batteryGroup;
    private RadioButton chargerOn;
    private RadioButton chargerOff;
    /**
     * These four texts start in the disabled color and are recolored by updateChargerState and
     * updateActiveCallState; selfWarningText takes mainPointColor where the others take the
     * enabled color.
     */
    private TextView normalText;
    private TextView selfText;
    private TextView selfWarningText;
    private TextView selfText2;

    private View connectionOptionArea;
    private RadioGroup connectionOptionGroup;
    private RadioButton connectionOption0;
    private RadioButton connectionOption1;
    private RadioButton connectionOption2;
    private TextView optionDis0Text;
    private TextView optionDis1Text;
    private TextView optionDis2Text;
    /**
     * Made visible only by the deviceVersion gate in updateConnectionOption; onClick has no case
     * for its id, so a click on it does nothing.
     */
    private View connectionOptionDisable;

    private View batteryCareArea;
    private SwitchCompat batteryCareCheckbox;
    private TextView careNoticeText;
    /**
     * Made visible only by the deviceVersion gate in updateBatteryCare; like the connection option
     * view, a click on it reaches no case in onClick.
     */
    private View batteryCareDisable;

    /**
     * Assigned each time a reboot starts and never set back to null, so the null checks in
     * rebootTimeoutRunnable and onConnectionChanged only skip when no reboot has been started by
     * this activity.
     */
    private ProgressDialog rebootDialog;
    private ProgressDialog failedDialog;
    /**
     * Holds the most recent confirmation dialog, whether it was opened by a charger choice or by
     * the battery care switch.
     */
    private ButtonDialog dialog;

    /**
     * Built while the activity is constructed on the main thread, so the posted timeout runnables
     * run on the UI thread where they touch dialogs.
     */
    private Handler handler = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font handling to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);

        batteryArea = findViewById(R.id.battery_area);
        // Every section starts at half opacity with its texts in the disabled color; only the
        // update methods lift this, for the states they handle.
        batteryArea.setAlpha(0.5f);

        toolbarText = (TextView) findViewById(R.id.battery_toolbar_txt);
        toolbarText.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        back_button = (ImageView) findViewById(R.id.battery_back);
        back_button.setImageResource(R.drawable.ic_vector_left);
        // SRC_ATOP tints the arrow white while keeping the drawable's own transparent areas.
        back_button.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        back_button.setOnClickListener(this);

        batteryGroup = (RadioGroup) findViewById(R.id.battery_group);

        chargerOn = (RadioButton) findViewById(R.id.charger_on);
        chargerOn.setBackground(null);
        chargerOn.setOnClickListener(this);

        chargerOff = (RadioButton) findViewById(R.id.charger_off);
        chargerOff.setBackground(null);
        chargerOff.setOnClickListener(this);

        normalText = (TextView) findViewById(R.id.battery_normal_text);
        normalText.setTextColor(getResources().getColor(R.color.text_disable_color));
        selfText = (TextView) findViewById(R.id.battery_self_text);
        selfText.setTextColor(getResources().getColor(R.color.text_disable_color));
        selfWarningText = (TextView) findViewById(R.id.battery_self_text_warning);
        selfWarningText.setTextColor(getResources().getColor(R.color.text_disable_color));
        selfText2 = (TextView) findViewById(R.id.battery_self_text_2);
        selfText2.setTextColor(getResources().getColor(R.color.text_disable_color));

        connectionOptionArea = findViewById(R.id.connection_option_area);
        connectionOptionArea.setAlpha(0.5f);

        connectionOptionGroup = (RadioGroup) findViewById(R.id.connection_option_group);
        connectionOption0 = (RadioButton) findViewById(R.id.connection_option_0);
        connectionOption0.setBackground(null);
        connectionOption0.setOnClickListener(this);
        connectionOption1 = (RadioButton) findViewById(R.id.connection_option_1);
        connectionOption1.setBackground(null);
        connectionOption1.setOnClickListener(this);
        connectionOption2 = (RadioButton) findViewById(R.id.connection_option_2);
        connectionOption2.setBackground(null);
        connectionOption2.setOnClickListener(this);

        optionDis0Text = (TextView) findViewById(R.id.connection_option_dis_0);
        optionDis0Text.setTextColor(getResources().getColor(R.color.text_disable_color));
        optionDis1Text = (TextView) findViewById(R.id.connection_option_dis_1);
        optionDis1Text.setTextColor(getResources().getColor(R.color.text_disable_color));
        optionDis2Text = (TextView) findViewById(R.id.connection_option_dis_2);
        optionDis2Text.setTextColor(getResources().getColor(R.color.text_disable_color));

        connectionOptionDisable = findViewById(R.id.connection_option_disable);
        connectionOptionDisable.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        connectionOptionDisable.setOnClickListener(this);

        batteryCareArea = findViewById(R.id.battery_care_area);
        batteryCareArea.setAlpha(0.5f);

        batteryCareCheckbox = (SwitchCompat) findViewById(R.id.battery_care_checkbox);
        batteryCareCheckbox.setOnTouchListener(this);
        // The touch listener sets the touched flag that onCheckedChanged requires, so only a
        // change that follows a finger on the switch opens the confirmation dialog.
        batteryCareCheckbox.setOnCheckedChangeListener(this);
        batteryCareCheckbox.setBackground(null);

        FontUtils.applyStyle(batteryCareCheckbox);

        careNoticeText = (TextView) findViewById(R.id.battery_care_notice);
        careNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));

        batteryCareDisable = findViewById(R.id.battery_care_disable);
        batteryCareDisable.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        batteryCareDisable.setOnClickListener(this);

        // When the saved device string is non-null and empty, the sections are filled from
        // CommandManager at once; onStart redraws them again in any case.
        if (null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
            refreshAllStates();
        }
    }

    @Override
    public void onClick(View v) {
        // Radio taps reach here after the group has already moved its check, so any case that does
        // nothing leaves the new check showing until an update method resets it.
        switch (v.getId()) {
            case R.id.battery_back:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;

            // Ignored while disconnected with a non-empty saved device, or when chargerState is
            // already 1, so tapping the current choice sends nothing.
            case R.id.charger_on:
                if ((!CommandManager.getInstance(getApplicationContext()).connected &&
                        null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) ||
                        CommandManager.getInstance(getApplicationContext()).chargerState == 1) {
                    break;
                }

                // A deviceVersion below 10108 with a null or non-empty saved device sends the mode
                // directly; an empty saved device always uses the dialog. Example: 10107 with a
                // non-empty saved device calls setCharger(true), while 10108 shows the dialog.
                if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10108 &&
                        (DeviceUtils.getSavedDevice(getApplicationContext()) == null ||
                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
                    CommandManager.getInstance(getApplicationContext()).setCharger(true);
                } else {
                    dialog = new ButtonDialog(this, 1, 2);
                    dialog.show();
                    dialog.setListener(new ButtonDialog.ButtonDialogListener() {
                        @Override
                        public void onSelected(int selection) {
                            // Selection 0 moves the check back to match chargerState, undoing the
                            // tap that moved it to chargerOn.
                            if (selection == 0) {
                                if (CommandManager.getInstance(getApplicationContext()).chargerState == 1) {
                                    batteryGroup.check(chargerOn.getId());
                                } else {
                                    batteryGroup.check(chargerOff.getId());
                                }

                                return;
                            }

                            // Any other selection resets the device, but only while connected; the
                            // progress dialog is closed by onConnectionChanged on reconnect or by
                            // rebootTimeoutRunnable after 10000 ms.
                            if (CommandManager.getInstance(getApplicationContext()).connected) {
                                rebootDialog = new ProgressDialog(BatteryActivity.this, "",
                                        getString(R.string.progress_rebooting),true, false);
                                rebootDialog.show();
                                CommandManager.getInstance(getApplicationContext()).resetDevice();
                                handler.postDelayed(rebootTimeoutRunnable, 10000);
                            }
                        }
                    });
                }
                break;

            // Same flow as charger_on, skipping the tap when chargerState is already 0 and calling
            // setCharger(false) on the direct path.
            case R.id.charger_off:
                if ((!CommandManager.getInstance(getApplicationContext()).connected &&
                        null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) ||
                        CommandManager.getInstance(getApplicationContext()).chargerState == 0) {
                    break;
                }

                if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10108 &&
                        (DeviceUtils.getSavedDevice(getApplicationContext()) == null ||
                                !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
                    CommandManager.getInstance(getApplicationContext()).setCharger(false);
                } else {
                    dialog = new ButtonDialog(this, 0, 2);
                    dialog.show();
                    dialog.setListener(new ButtonDialog.ButtonDialogListener() {
                        @Override
                        public void onSelected(int selection) {
                            // Selection 0 restores the check to the current chargerState, undoing
                            // the tap on chargerOff.
                            if (selection == 0) {
                                if (CommandManager.getInstance(getApplicationContext()).chargerState == 1) {
                                    batteryGroup.check(chargerOn.getId());
                                } else {
                                    batteryGroup.check(chargerOff.getId());
                                }

                                return;
                            }

                            // As in the charger_on dialog, the reset and its 10 s timeout only
                            // start while connected.
                            if (CommandManager.getInstance(getApplicationContext()).connected) {
                                rebootDialog = new ProgressDialog(BatteryActivity.this, "",
                                        getString(R.string.progress_rebooting),true, false);
                                rebootDialog.show();
                                CommandManager.getInstance(getApplicationContext()).resetDevice();
                                handler.postDelayed(rebootTimeoutRunnable, 10000);
                            }
                        }
                    });
                }
                break;

            // Ignored while disconnected with a non-empty saved device, at deviceVersion below
            // 10300 unless the saved device is empty, or when autoPowerMode is already 0;
            // otherwise the mode is sent with no dialog and no reboot.
            case R.id.connection_option_0:
                if ((!CommandManager.getInstance(getApplicationContext()).connected &&
                        null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) ||
                        (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10300 &&
                                (null == DeviceUtils.getSavedDevice(getApplicationContext()) ||
                                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) ||
                        CommandManager.getInstance(getApplicationContext()).autoPowerMode == 0) {
                    break;
                }

                CommandManager.getInstance(getApplicationContext()).
                        setAutoPowerMode(0);
                break;

            // Same gates as option 0, with autoPowerMode 1 as the value that is already set.
            case R.id.connection_option_1:
                if ((!CommandManager.getInstance(getApplicationContext()).connected &&
                        null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) ||
                        (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10300 &&
                                (null == DeviceUtils.getSavedDevice(getApplicationContext()) ||
                                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) ||
                        CommandManager.getInstance(getApplicationContext()).autoPowerMode == 1) {
                    break;
                }

                CommandManager.getInstance(getApplicationContext()).
                        setAutoPowerMode(1);
                break;

            // Same gates as option 0, with autoPowerMode 2 as the value that is already set.
            case R.id.connection_option_2:
                if ((!CommandManager.getInstance(getApplicationContext()).connected &&
                        null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) ||
                        (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10300 &&
                                (null == DeviceUtils.getSavedDevice(getApplicationContext()) ||
                                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) ||
                        CommandManager.getInstance(getApplicationContext()).autoPowerMode == 2) {
                    break;
                }

                CommandManager.getInstance(getApplicationContext()).
                        setAutoPowerMode(2);
                break;
        }
    }

    // Shows a failure notice if the device has not reconnected after the reboot
    Runnable rebootTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // If the connection broadcast came first, onConnectionChanged has already removed this
            // callback, so this only runs when no reconnect was seen within the 10 s.
            if (null != rebootDialog) {
                rebootDialog.dismiss();

                // Only a device that is still disconnected gets the failure dialog, which
                // failedDismissRunnable closes 1000 ms later.
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    failedDialog = new ProgressDialog(BatteryActivity.this,
                            getString(R.string.failed), getString(R.string.btsetting_title),
                            true, true);
                    failedDialog.show();
                    handler.postDelayed(failedDismissRunnable, 1000);
                }
            }
        }
    };

    /**
     * Closes the failure dialog one second after rebootTimeoutRunnable shows it.
     */
    Runnable failedDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != failedDialog) {
                failedDialog.dismiss();
            }
        }
    };

    /**
     * Each receiver ignores the intent's contents and reads the current value from CommandManager,
     * so the screen follows the singleton's fields rather than any broadcast payload.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = CommandManager.getInstance(getApplicationContext()).connected;
            onConnectionChanged(connected);
        }
    };

    /**
     * Redraws only the charger section; its enabled state still depends on activeCallState read
     * inside updateChargerState.
     */
    private BroadcastReceiver chargerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = CommandManager.getInstance(getApplicationContext()).chargerState;
            updateChargerState(state);
        }
    };

    /**
     * Redraws only the connection option section from the current autoPowerMode.
     */
    private BroadcastReceiver connectionOptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = CommandManager.getInstance(getApplicationContext()).autoPowerMode;
            updateConnectionOption(state);
        }
    };

    /**
     * A call state change redraws all three sections, since each update method checks
     * activeCallState to decide what stays enabled.
     */
    private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = CommandManager.getInstance(getApplicationContext()).activeCallState;
            updateActiveCallState(state);
        }
    };

    /**
     * Redraws only the battery care switch; any setChecked it triggers is ignored by
     * onCheckedChanged because no touch preceded it.
     */
    private BroadcastReceiver batteryCareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = CommandManager.getInstance(getApplicationContext()).batteryCare;
            updateBatteryCare(state);
        }
    };

    /**
     * After a device is removed, all three sections are redrawn from CommandManager's current
     * values.
     */
    private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAllStates();
        }
    };

    /**
     * Each receiver gets its own IntentFilter with one action, and LocalBroadcastManager delivers
     * only broadcasts sent within this app's process.
     */
    private void registerAction(String action, BroadcastReceiver broadcastReceiver) {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, mFilter);
    }

    /**
     * Called with true from onStart and with false from onStop and onDestroy, so the receivers are
     * live only while the activity is started.
     */
    private void setReceiversRegistered(boolean isRegistered) {
        if (isRegistered) {
            registerAction("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_SYS_CHARGER", chargerReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_CONNECTION_OPTION", connectionOptionReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", activeCallReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_BATTERY_CARE", batteryCareReceiver);
            registerAction("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", removeDeviceReceiver);

        } else {
            if (null != connectionReceiver) {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(chargerReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionOptionReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activeCallReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(batteryCareReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(removeDeviceReceiver);
            }
        }
    }

    /**
     * The order is battery care, connection option, then charger. Each of the three returns early
     * while disconnected with a non-empty saved device, so a call in that state changes nothing.
     */
    private void refreshAllStates() {
        updateBatteryCare(CommandManager.getInstance(getApplicationContext()).batteryCare);
        updateConnectionOption(CommandManager.getInstance(getApplicationContext()).autoPowerMode);
        updateChargerState(CommandManager.getInstance(getApplicationContext()).chargerState);
    }

    /**
     * Only a disconnect redraws controls here; a reconnect just ends a pending reboot wait.
     */
    private void onConnectionChanged(boolean connected) {
        if (!connected) {
            // With an empty saved device, stored values stay on screen while disconnected;
            // otherwise every section is dimmed, unchecked and disabled.
            if (null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                    DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                refreshAllStates();
            } else {
                batteryArea.setAlpha(0.5f);
                batteryGroup.clearCheck();
                batteryGroup.getChildAt(0).setEnabled(false);
                batteryGroup.getChildAt(2).setEnabled(false);
                normalText.setTextColor(getResources().getColor(R.color.text_disable_color));
                selfText.setTextColor(getResources().getColor(R.color.text_disable_color));
                selfWarningText.setTextColor(getResources().getColor(R.color.text_disable_color));
                selfText2.setTextColor(getResources().getColor(R.color.text_disable_color));

                connectionOptionArea.setAlpha(0.5f);
                connectionOptionGroup.clearCheck();
                connectionOption0.setEnabled(false);
                connectionOption1.setEnabled(false);
                connectionOption2.setEnabled(false);
                optionDis0Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionDis1Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionDis2Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                // Both disable views are hidden here, so a disconnected screen shows the disabled
                // controls themselves.
                connectionOptionDisable.setVisibility(View.GONE);

                batteryCareArea.setAlpha(0.5f);
                batteryCareCheckbox.setEnabled(false);
                // This setChecked fires onCheckedChanged, which returns at once unless a touch has
                // just set touched.
                batteryCareCheckbox.setChecked(false);
                careNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                batteryCareDisable.setVisibility(View.GONE);
            }

        } else {
            // A reconnect during the reboot wait closes the progress dialog and cancels the 10 s
            // timeout, so no failure dialog appears.
            if (null != rebootDialog) {
                rebootDialog.dismiss();
                handler.removeCallbacks(rebootTimeoutRunnable);
            }
        }
    }

    /**
     * Applies a charger state to the group: 1 checks chargerOn and any other value checks
     * chargerOff. Callers pass CommandManager.chargerState.
     */
    private void updateChargerState(int state) {
        if (!CommandManager.getInstance(getApplicationContext()).connected &&
                null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
            return;
        }

        // During a call only the choice matching the current state stays enabled, and the texts
        // keep the colors updateActiveCallState gave them. Example: state 0 in a call disables
        // child 0, enables child 2 and then checks chargerOff.
        if (CommandManager.getInstance(getApplicationContext()).activeCallState == 1) {
            if (state == 1) {
                batteryGroup.getChildAt(0).setEnabled(true);
                batteryGroup.getChildAt(2).setEnabled(false);
            } else {
                batteryGroup.getChildAt(0).setEnabled(false);
                batteryGroup.getChildAt(2).setEnabled(true);
            }

        } else {
            // Outside a call both choices are enabled and the four texts take their enabled
            // colors; batteryArea's opacity is left to updateActiveCallState.
            batteryGroup.getChildAt(0).setEnabled(true);
            batteryGroup.getChildAt(2).setEnabled(true);
            normalText.setTextColor(getResources().getColor(R.color.text_enable_color));
            selfText.setTextColor(getResources().getColor(R.color.text_enable_color));
            selfWarningText.setTextColor(getResources().getColor(R.color.mainPointColor));
            selfText2.setTextColor(getResources().getColor(R.color.text_enable_color));
        }

        // RadioGroup.check does not trigger the buttons' click listeners, so redrawing here never
        // sends a command through onClick.
        if (state == 1) {
            batteryGroup.check(chargerOn.getId());
        } else {
            batteryGroup.check(chargerOff.getId());
        }
    }

    /**
     * Applies an autoPowerMode value to the three connection options, after the same disconnect
     * guard as the other update methods.
     */
    private void updateConnectionOption(int state) {
        if (!CommandManager.getInstance(getApplicationContext()).connected &&
                null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
            return;
        }

        // At deviceVersion below 10300, unless the saved device is empty, the disable view appears
        // and all three options are cleared and disabled. Example: 10299 with a non-empty saved
        // device stops here, while 10300 continues.
        if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10300 &&
                (null == DeviceUtils.getSavedDevice(getApplicationContext()) ||
                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
            connectionOptionDisable.setVisibility(View.VISIBLE);
            connectionOptionArea.setAlpha(0.5f);
            connectionOptionGroup.clearCheck();
            connectionOption0.setEnabled(false);
            connectionOption1.setEnabled(false);
            connectionOption2.setEnabled(false);
            optionDis0Text.setTextColor(getResources().getColor(R.color.text_disable_color));
            optionDis1Text.setTextColor(getResources().getColor(R.color.text_disable_color));
            optionDis2Text.setTextColor(getResources().getColor(R.color.text_disable_color));
            return;
        }

        connectionOptionDisable.setVisibility(View.GONE);
        // Values outside 0 to 2 leave the current check unchanged.
        switch (state) {
            case 0:
                connectionOption0.setChecked(true);
                break;
            case 1:
                connectionOption1.setChecked(true);
                break;
            case 2:
                connectionOption2.setChecked(true);
                break;
        }

        // In a call the area is dimmed and only the option matching the state stays enabled with
        // an enabled-color label; for example, state 2 leaves only connectionOption2 usable.
        if (CommandManager.getInstance(getApplicationContext()).activeCallState == 1) {
            connectionOptionArea.setAlpha(0.5f);

            switch (state) {
                case 0:
                    connectionOption0.setEnabled(true);
                    connectionOption1.setEnabled(false);
                    connectionOption2.setEnabled(false);
                    optionDis0Text.setTextColor(getResources().getColor(R.color.text_enable_color));
                    optionDis1Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                    optionDis2Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                    break;
                case 1:
                    connectionOption0.setEnabled(false);
                    connectionOption1.setEnabled(true);
                    connectionOption2.setEnabled(false);
                    optionDis0Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                    optionDis1Text.setTextColor(getResources().getColor(R.color.text_enable_color));
                    optionDis2Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                    break;
                case 2:
                    connectionOption0.setEnabled(false);
                    connectionOption1.setEnabled(false);
                    connectionOption2.setEnabled(true);
                    optionDis0Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                    optionDis1Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                    optionDis2Text.setTextColor(getResources().getColor(R.color.text_enable_color));
                    break;
            }

        } else {
            // Outside a call the area is fully opaque and all three options and labels are
            // enabled.
            connectionOptionArea.setAlpha(1.0f);
            connectionOption0.setEnabled(true);
            connectionOption1.setEnabled(true);
            connectionOption2.setEnabled(true);
            optionDis0Text.setTextColor(getResources().getColor(R.color.text_enable_color));
            optionDis1Text.setTextColor(getResources().getColor(R.color.text_enable_color));
            optionDis2Text.setTextColor(getResources().getColor(R.color.text_enable_color));
        }
    }

    /**
     * Applies a batteryCare value to the switch, with the same disconnect guard and deviceVersion
     * 10300 gate as updateConnectionOption.
     */
    private void updateBatteryCare(int state) {
        if (!CommandManager.getInstance(getApplicationContext()).connected &&
                null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                !DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
            return;
        }

        if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10300 &&
                (null == DeviceUtils.getSavedDevice(getApplicationContext()) ||
                        !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
            // The switch is disabled in this branch, so onCheckedChanged cannot reach its dialog
            // from here; the setChecked call only resets the display.
            batteryCareDisable.setVisibility(View.VISIBLE);
            batteryCareArea.setAlpha(0.5f);
            batteryCareCheckbox.setEnabled(false);
            batteryCareCheckbox.setChecked(false);
            careNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            return;
        }

        batteryCareDisable.setVisibility(View.GONE);
        // Only 0 and 1 move the switch; any other value keeps its current position.
        switch (state) {
            case 0:
                batteryCareCheckbox.setChecked(false);
                break;
            case 1:
                batteryCareCheckbox.setChecked(true);
                break;
        }

        // In a call the switch is dimmed and disabled, and the notice keeps the enabled color only
        // while battery care is on (state 1).
        if (CommandManager.getInstance(getApplicationContext()).activeCallState == 1) {
            batteryCareArea.setAlpha(0.5f);
            if (state == 1) {
                careNoticeText.setTextColor(getResources().getColor(R.color.text_enable_color));
            } else {
                careNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            }
            batteryCareCheckbox.setEnabled(false);

        } else {
            batteryCareArea.setAlpha(1.0f);
            batteryCareCheckbox.setEnabled(true);
            careNoticeText.setTextColor(getResources().getColor(R.color.text_enable_color));
        }
    }

    /**
     * Does nothing while disconnected. While connected it redraws the charger section for the
     * given call state, then the other two sections.
     */
    private void updateActiveCallState(int state) {
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            // In a call the charger section is dimmed and only the current choice is enabled and
            // checked. chargerState 1 lights normalText; any other value lights the three self
            // texts.
            if (state == 1) {
                batteryArea.setAlpha(0.5f);

                if (CommandManager.getInstance(getApplicationContext()).chargerState == 1) {
                    batteryGroup.getChildAt(0).setEnabled(true);
                    batteryGroup.getChildAt(2).setEnabled(false);
                    batteryGroup.check(chargerOn.getId());

                    normalText.setTextColor(getResources().getColor(R.color.text_enable_color));
                    selfText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    selfWarningText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    selfText2.setTextColor(getResources().getColor(R.color.text_disable_color));
                } else {
                    batteryGroup.getChildAt(0).setEnabled(false);
                    batteryGroup.getChildAt(2).setEnabled(true);
                    batteryGroup.check(chargerOff.getId());

                    normalText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    selfText.setTextColor(getResources().getColor(R.color.text_enable_color));
                    selfWarningText.setTextColor(getResources().getColor(R.color.mainPointColor));
                    selfText2.setTextColor(getResources().getColor(R.color.text_enable_color));
                }

            } else {
                // After a call the section becomes opaque with all texts enabled, then
                // updateChargerState enables both choices and checks the current one.
                batteryArea.setAlpha(1.0f);

                normalText.setTextColor(getResources().getColor(R.color.text_enable_color));
                selfText.setTextColor(getResources().getColor(R.color.text_enable_color));
                selfWarningText.setTextColor(getResources().getColor(R.color.mainPointColor));
                selfText2.setTextColor(getResources().getColor(R.color.text_enable_color));

                int chargerState = CommandManager.getInstance(getApplicationContext()).chargerState;
                updateChargerState(chargerState);
            }

            // Both remaining sections are redrawn whatever the call state, since each reads
            // activeCallState itself.
            int autoPowerMode = CommandManager.getInstance(getApplicationContext()).autoPowerMode;
            updateConnectionOption(autoPowerMode);

            int batteryCare = CommandManager.getInstance(getApplicationContext()).batteryCare;
            updateBatteryCare(batteryCare);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are registered before the current state is read, so a change broadcast from
        // this point on reaches the screen.
        setReceiversRegistered(true);

        // While connected, the call-state path redraws everything. When disconnected, an empty
        // saved device shows stored values, and any other case dims and disables every section, as
        // onConnectionChanged does.
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            int state = CommandManager.getInstance(getApplicationContext()).activeCallState;
            updateActiveCallState(state);
        } else {
            if (null != DeviceUtils.getSavedDevice(getApplicationContext()) &&
                    DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                refreshAllStates();
            } else {
                batteryArea.setAlpha(0.5f);
                batteryGroup.clearCheck();
                batteryGroup.getChildAt(0).setEnabled(false);
                batteryGroup.getChildAt(2).setEnabled(false);
                normalText.setTextColor(getResources().getColor(R.color.text_disable_color));
                selfText.setTextColor(getResources().getColor(R.color.text_disable_color));
                selfWarningText.setTextColor(getResources().getColor(R.color.text_disable_color));
                selfText2.setTextColor(getResources().getColor(R.color.text_disable_color));

                connectionOptionArea.setAlpha(0.5f);
                connectionOptionGroup.clearCheck();
                connectionOption0.setEnabled(false);
                connectionOption1.setEnabled(false);
                connectionOption2.setEnabled(false);
                optionDis0Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionDis1Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                optionDis2Text.setTextColor(getResources().getColor(R.color.text_disable_color));
                connectionOptionDisable.setVisibility(View.GONE);

                batteryCareArea.setAlpha(0.5f);
                batteryCareCheckbox.setEnabled(false);
                batteryCareCheckbox.setChecked(false);
                careNoticeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                batteryCareDisable.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        setReceiversRegistered(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setReceiversRegistered(false);
        // A reboot's 10 s timeout must not show its dialog on a screen that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }

        // The music volume is read for every key, including ones not handled below.
        AudioManager mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume down lowers the music stream by one step with the system volume UI and
                // consumes the key; at 0 it returns false. Example: 3 becomes 2 and true is
                // returned.
                if (mVolume > 0) {
                    mVolume--;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume,
                            AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume up stops at getStreamMaxVolume; at the maximum the key is not consumed.
                if (mVolume < mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    mVolume++;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume,
                            AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touched = true;
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (touched) {
            touched = false;
        } else {
            return;
        }

        // Proceeds while connected or when the saved device is null or empty; a deviceVersion
        // below 10300 with a null or non-empty saved device then stops without a dialog.
        if (CommandManager.getInstance(getApplicationContext()).connected ||
                (null == DeviceUtils.getSavedDevice(getApplicationContext()) ||
                        DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10300 &&
                    (null == DeviceUtils.getSavedDevice(getApplicationContext()) ||
                            !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
                return;
            }

            dialog = new ButtonDialog(this, 1, 11);
            dialog.show();
            dialog.setListener(new ButtonDialog.ButtonDialogListener() {
                @Override
                public void onSelected(int selection) {
                    // Selection 0 sets the switch back to CommandManager.batteryCare: 0 unchecks
                    // it and any other value checks it.
                    if (selection == 0) {
                        if (CommandManager.getInstance(getApplicationContext()).batteryCare == 0) {
                            batteryCareCheckbox.setChecked(false);
                        } else {
                            batteryCareCheckbox.setChecked(true);
                        }

                    } else {
                        // Any other selection sends the switch's new value, then, only while
                        // connected, resets the device with the same 10 s timeout as a charger
                        // change.
                        if (isChecked) {
                            CommandManager.getInstance(getApplicationContext()).setBatteryCare(true);
                        } else {
                            CommandManager.getInstance(getApplicationContext()).setBatteryCare(false);
                        }

                        if (CommandManager.getInstance(getApplicationContext()).connected) {
                            rebootDialog = new ProgressDialog(BatteryActivity.this, "",
                                    getString(R.string.progress_rebooting),true, false);
                            rebootDialog.show();
                            CommandManager.getInstance(getApplicationContext()).resetDevice();
                            handler.postDelayed(rebootTimeoutRunnable, 10000);
                        }
                    }
                }
            });
        }
    }
}
