/*
 * Displays link data for two devices, A and B, and a reconnect-option switch, keeping both panels
 * in step with fields held in the CommandManager singleton. Six local broadcasts, registered in
 * onStart and removed in onStop and onDestroy, act only as triggers. Each receiver rereads
 * CommandManager and routes to applyPairingState, updateOptionState, updateSwitchState,
 * refreshDeviceState, updateDeviceNameColors or resetPairingState. These methods keep testing
 * three inputs: the connected flag, deviceVersion against 10400, and whether the address from
 * DeviceUtils.getSavedDevice is null or equals the empty string. From those tests they choose
 * between faded read-only panels, a greyed switch with its overlay shown, or live panels, while
 * updateDeviceInfo paints the A and B rows from link fields or with "--" placeholders. A switch
 * change is passed to setReconnectOption only after a touch, so programmatic setChecked calls are
 * not forwarded while the touch flag is clear.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the three listener interfaces itself, so one instance handles clicks (back button,
 * codec link, both overlays), touches on the switch and the switch's checked changes.
 */
public class PairingOptionActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    private ImageView backButton;
    private TextView toolbarTitle;
    private TextView pairingOptionDesc;
    /**
     * deviceA and deviceB are the row titles; updateDeviceNameColors recolors only these two,
     * while updateDeviceInfo recolors them together with the rest of their row.
     */
    private TextView deviceA;
    private TextView deviceB;

    /**
     * Each device row has a label, a dot and a value for both address and profile; inside
     * updateDeviceInfo every branch gives all seven views of a row the same color.
     */
    private TextView deviceAAddressLabel;
    private TextView deviceAProfileLabel;
    private TextView deviceBAddressLabel;
    private TextView deviceBProfileLabel;

    private TextView deviceAAddressDot;
    private TextView deviceAProfileDot;
    private TextView deviceBAddressDot;
    private TextView deviceBProfileDot;

    /**
     * Value views: the address views switch between two asset typefaces in updateDeviceInfo, and
     * both addresses and profiles show "--" whenever no live link data is drawn.
     */
    private TextView deviceAAddress;
    private TextView deviceAProfile;
    private TextView deviceBAddress;
    private TextView deviceBProfile;
    /**
     * Underlined, colored guide text that opens the codec guide page through onClick.
     */
    private TextView codecSetupLink;

    private SwitchCompat pairingOptionSwitch;

    /**
     * The two areas are faded to alpha 0.5 for inactive states and set back to 1.0 for live ones;
     * the two ...Disable views are overlays that become VISIBLE only in deviceVersion-below-10400
     * cases and are GONE otherwise.
     */
    private View pairingOptionArea;
    private View pairingOptionDisable;
    private View pairingStateArea;
    private View pairingStateDisable;

    // Set when the user touches the switch, so that only user-made changes are sent to the device
    private static Boolean userTouched = false;

    /**
     * 动态注册广播
     */
    private void registerActionReceiver(String action, BroadcastReceiver receiver) {
        // Builds a one-action filter and registers through LocalBroadcastManager on the
        // application context, so only intents sent through that same in-process manager arrive,
        // not system-wide broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * 设置广播
     */
    private void setReceiversEnabled(final boolean isActive) {
        // Called with true from onStart and with false from onStop and onDestroy, so the receivers
        // run only while the activity is started.
        if (isActive) {
            // Each action string maps to exactly one receiver below and must match the action the
            // sender uses, since the filter matches on action alone.
            registerActionReceiver("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionReceiver);
            registerActionReceiver("com.belnefen.earstudio.ACTION_USBT_ACTIVECALL", activeCallReceiver);
            registerActionReceiver("com.belnefen.earstudio.ACTION_USBT_PAIRING_OPTION", pairingOptionReceiver);
            registerActionReceiver("com.belnefen.earstudio.ACTION_USBT_LINK_STATUS", linkStatusReceiver);
            registerActionReceiver("com.belnefen.earstudio.ACTION_USBT_AUDIOIN", audioInReceiver);
            registerActionReceiver("com.belnefen.earstudio.ACTION_USBT_REMOVE_DEVICE", removeDeviceReceiver);
        } else if (connectionReceiver != null) {
            // The same six receivers are removed in the same order they were added.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activeCallReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(pairingOptionReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(linkStatusReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(audioInReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(removeDeviceReceiver);
        }
    }

    /**
     * Puts the rows into placeholder mode and recomputes the switch from the stored
     * reconnectOption. When disconnected with the saved address equal to the empty string,
     * updateDeviceInfo(false, false) draws bright "--" rows and updateSwitchState enables the
     * switch, because its outer test passes on that address and its inner greying test fails.
     */
    private void resetPairingState() {
        updateDeviceInfo(false, false);
        updateSwitchState(CommandManager.getInstance(getApplicationContext()).reconnectOption);
    }

    /**
     * Every receiver ignores the intent's contents and rereads the current value from the
     * CommandManager singleton, so the field must already hold the new value when the receiver
     * runs; the broadcast only signals that it changed.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = CommandManager.getInstance(getApplicationContext()).connected;
            applyPairingState(connected);
        }
    };

    private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The call state is handed on; updateOptionState itself does nothing while
            // disconnected.
            int status = CommandManager.getInstance(getApplicationContext()).activeCallState;
            updateOptionState(status);
        }
    };

    private BroadcastReceiver pairingOptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the switch is redrawn here; the device rows keep whatever the last link-status
            // or connection broadcast drew.
            int status = CommandManager.getInstance(getApplicationContext()).reconnectOption;
            updateSwitchState(status);
        }
    };

    private BroadcastReceiver linkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Link-status changes redraw the rows only, under the same outer and inner tests that
            // updateSwitchState uses.
            refreshDeviceState();
        }
    };

    private BroadcastReceiver audioInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = CommandManager.getInstance(getApplicationContext()).audioIn;
            updateDeviceNameColors(status);
        }
    };

    private BroadcastReceiver removeDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the reset whatever the connection flag says, so rows drop to placeholders and
            // the switch is recomputed.
            resetPairingState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every view starts in its inactive look: both areas at alpha 0.5, all row text and the
        // description in the disabled color, both overlays GONE. onStart then computes the real
        // state from CommandManager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairingoption);
        // Typeface for the address views at start; updateDeviceInfo loads its own copies of the
        // asset fonts on each call and replaces this one.
        final Typeface typeFaceDescription = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/SanFranciscoText-Regular.ttf");

        // Toolbar
        this.toolbarTitle = findViewById(R.id.bt_pairing_toobar_txt);
        this.toolbarTitle.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        this.backButton = findViewById(R.id.pairingoption_back);
        this.backButton.setImageResource(R.drawable.ic_vector_left);
        // Tints the back arrow drawable white; SRC_ATOP keeps the drawable's shape and replaces
        // its color.
        this.backButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.backButton.setOnClickListener(this);

        this.pairingStateArea = findViewById(R.id.pairingstate_area);
        this.pairingStateArea.setAlpha(0.5f);
        this.deviceA = findViewById(R.id.pairingstate_device_a);
        this.deviceA.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceAAddressLabel = findViewById(R.id.pairingstate_device_a_address_lable);
        this.deviceAAddressLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceAAddressDot = findViewById(R.id.pairingstate_device_a_address_dot);
        this.deviceAAddressDot.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceAProfileLabel = findViewById(R.id.pairingstate_device_a_profile_lable);
        this.deviceAProfileLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceAProfileDot = findViewById(R.id.pairingstate_device_a_profile_dot);
        this.deviceAProfileDot.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceAAddress = findViewById(R.id.pairingstate_device_a_address);
        this.deviceAAddress.setTypeface(typeFaceDescription);
        this.deviceAAddress.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceAProfile = findViewById(R.id.pairingstate_device_a_profile);
        this.deviceAProfile.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceB = findViewById(R.id.pairingstate_device_b);
        this.deviceB.setTextColor(getResources().getColor(R.color.text_disable_color));
        this.deviceBAddressLabel = findViewById(R.id.pairingstate_device_b_address_lable);
        this.deviceBAddressLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceBAddressDot = findViewById(R.id.pairingstate_device_b_address_dot);
        this.deviceBAddressDot.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceBProfileLabel = findViewById(R.id.pairingstate_device_b_profile_lable);
        this.deviceBProfileLabel.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceBProfileDot = findViewById(R.id.pairingstate_device_b_profile_dot);
        this.deviceBProfileDot.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceBAddress = findViewById(R.id.pairingstate_device_b_address);
        this.deviceBAddress.setTypeface(typeFaceDescription);
        this.deviceBAddress.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.deviceBProfile = findViewById(R.id.pairingstate_device_b_profile);
        this.deviceBProfile.setTextColor(getResources().getColor(R.color.text_disable_color));

        this.pairingStateDisable = findViewById(R.id.pairingstate_disable);
        this.pairingStateDisable.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        // Setting a click listener also makes the overlay clickable, so while visible it consumes
        // the taps that land on it; onClick has no case for its id and does nothing with them.
        this.pairingStateDisable.setOnClickListener(this);
        this.pairingStateDisable.setVisibility(View.GONE);

        this.pairingOptionArea = findViewById(R.id.pairingoption_area);
        this.pairingOptionArea.setAlpha(0.5f);
        this.pairingOptionSwitch = findViewById(R.id.pairing_option_chk);
        // The touch listener runs before the switch handles the touch itself, so userTouched is
        // already set when the resulting checked change reaches onCheckedChanged, which depends on
        // this order.
        this.pairingOptionSwitch.setOnTouchListener(this);
        this.pairingOptionSwitch.setOnCheckedChangeListener(this);
        this.pairingOptionSwitch.setBackground(null);
        FontUtils.applySwitchStyle(this.pairingOptionSwitch);

        this.pairingOptionDisable = findViewById(R.id.pairingoption_disable);
        this.pairingOptionDisable.setBackground(getResources().getDrawable(R.color.fw_disable_color));
        this.pairingOptionDisable.setOnClickListener(this);
        this.pairingOptionDisable.setVisibility(View.GONE);

        this.pairingOptionDesc = findViewById(R.id.pairingoption_desc_txt);
        this.pairingOptionDesc.setTypeface(FontUtils.getTypeface(getApplicationContext()));
        this.pairingOptionDesc.setTextColor(getResources().getColor(R.color.text_disable_color));

        codecSetupLink = findViewById(R.id.codec_setup_link);
        codecSetupLink.setOnClickListener(this);

        // Spans from 0 to the text length underline the whole guide string and give it the main
        // point color so it reads as a link.
        SpannableString ss = new SpannableString(getResources().getString(R.string.local_macOSBluetoothCodecGuide));
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mainPointColor)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        codecSetupLink.setText(ss);

        // Only when the saved address equals the empty string is the reset state drawn right away;
        // onStart covers the other cases when it runs next.
        String savedAddress = DeviceUtils.getSavedDevice(getApplicationContext());
        if (savedAddress != null && savedAddress.equals("")) {
            resetPairingState();
        }
    }

    /**
     * click事件
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id; the overlay ids fall to default and are ignored.
        switch (v.getId()) {
            case R.id.codec_setup_link:
                // Builds an ACTION_VIEW intent for the guide URL from resources with type
                // text/html in the BROWSABLE category; NEW_TASK starts the handling app in its own
                // task.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setDataAndType(Uri.parse(getResources().getString(R.string.manual_url_mac_bt_codec)), "text/html");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.pairingoption_back:
                // The toolbar back button and the hardware back key both finish with the same
                // slide pair; overridePendingTransition has to follow finish directly for the
                // animation to apply.
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;
            default:
                break;
        }
    }

    /**
     * 设置当前配对状态
     */
    private void applyPairingState(boolean isAvailable) {
        // Disconnected: rows go to placeholder mode, the option area fades, and the switch is
        // disabled and unchecked with its overlay hidden. Unchecking here only changes the view,
        // as onCheckedChanged forwards a change only after a touch.
        if (!isAvailable) {
            updateDeviceInfo(false, false);
            pairingOptionArea.setAlpha(0.5f);
            pairingOptionSwitch.setEnabled(false);
            pairingOptionSwitch.setChecked(false);
            pairingOptionDisable.setVisibility(View.GONE);
            pairingOptionDesc.setTextColor(getResources().getColor(R.color.text_disable_color));
        } else {
            // Connected: the switch and rows are recomputed from current CommandManager values,
            // each method applying its own deviceVersion and saved-address tests.
            updateSwitchState(CommandManager.getInstance(getApplicationContext()).reconnectOption);
            refreshDeviceState();
        }
    }

    /**
     * Does nothing while disconnected. With deviceVersion at least 10400 and callState 1 both
     * panels freeze: rows show live link data but all in the disabled color, and the switch
     * mirrors reconnectOption yet ignores taps. Example: version 10400 with callState 1 freezes,
     * while version 10399 with callState 1 takes the normal refresh path.
     */
    private void updateOptionState(int callState) {
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400) {
                if (callState == 1) {
                    updateDeviceInfo(true, true);
                    pairingOptionArea.setAlpha(0.5f);

                    // Mirrors reconnectOption: 0 unchecks, any other value checks.
                    if (CommandManager.getInstance(getApplicationContext()).reconnectOption == 0) {
                        pairingOptionSwitch.setChecked(false);
                    } else {
                        pairingOptionSwitch.setChecked(true);
                    }
                    // setClickable(false) leaves the switch enabled but stops taps from toggling
                    // it; updateSwitchState sets clickable back to true in its enabling branch, so
                    // a later normal refresh undoes the freeze.
                    pairingOptionSwitch.setClickable(false);
                    pairingOptionDisable.setVisibility(View.GONE);
                    pairingOptionDesc.setTextColor(getResources().getColor(R.color.text_disable_color));
                } else {
                    updateSwitchState(CommandManager.getInstance(getApplicationContext()).reconnectOption);
                    refreshDeviceState();
                }
            } else {
                updateSwitchState(CommandManager.getInstance(getApplicationContext()).reconnectOption);
                refreshDeviceState();
            }
        }
    }

    /**
     * 设置开关的开启和关闭状态
     */
    private void updateSwitchState(int option) {
        // Acts only when connected or when the saved address is null or equals the empty string;
        // otherwise the switch keeps its current look. Inside, deviceVersion below 10400 together
        // with a saved address that is null or non-empty greys the switch out, unchecks it and
        // shows the overlay. Every other case brightens the area and mirrors option, 0 unchecked
        // and any other value checked. Example: connected, version 10500, option 2 gives an
        // enabled, checked switch.
        if (CommandManager.getInstance(getApplicationContext()).connected || DeviceUtils.getSavedDevice(getApplicationContext()) == null || DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
            if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10400
                    && (DeviceUtils.getSavedDevice(getApplicationContext()) == null || !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
                pairingOptionSwitch.setEnabled(false);
                pairingOptionSwitch.setChecked(false);
                pairingOptionDisable.setVisibility(View.VISIBLE);
            } else {
                pairingOptionArea.setAlpha(1.0f);

                if (option == 0) {
                    pairingOptionSwitch.setChecked(false);
                } else {
                    pairingOptionSwitch.setChecked(true);
                }

                pairingOptionSwitch.setEnabled(true);
                pairingOptionSwitch.setClickable(true);
                pairingOptionDisable.setVisibility(View.GONE);
            }
            // The description takes the enabled color in both branches, even when the switch
            // itself is greyed out.
            pairingOptionDesc.setTextColor(getResources().getColor(R.color.text_enable_color));
        }
    }

    /**
     * Uses the same outer and inner tests as updateSwitchState so rows and switch agree: outside
     * the outer test nothing is redrawn, an older deviceVersion gives placeholder rows, and
     * otherwise live link data is drawn at full opacity, followed by the title recolor.
     */
    private void refreshDeviceState() {
        if (!(CommandManager.getInstance(getApplicationContext()).connected || DeviceUtils.getSavedDevice(getApplicationContext()) == null || DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
            return;
        }

        if (CommandManager.getInstance(getApplicationContext()).deviceVersion < 10400 && (DeviceUtils.getSavedDevice(getApplicationContext()) == null || !DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))) {
            updateDeviceInfo(false, false);
        } else {
            updateDeviceInfo(true, false);
            updateDeviceNameColors(CommandManager.getInstance(getApplicationContext()).audioIn);
        }
    }

    private void updateDeviceNameColors(int audioIn) {
        // Name colors follow linkStatus7 and linkStatus4Bit7 only. A value of 0 gives the
        // disabled color, and any other value gives the enabled color.
        if (CommandManager.getInstance(getApplicationContext()).linkStatus7 == 0) {
            deviceA.setTextColor(getResources().getColor(R.color.text_disable_color));
        } else {
            deviceA.setTextColor(getResources().getColor(R.color.text_enable_color));
        }

        if (CommandManager.getInstance(getApplicationContext()).linkStatus4Bit7 == 0) {
            deviceB.setTextColor(getResources().getColor(R.color.text_disable_color));
        } else {
            deviceB.setTextColor(getResources().getColor(R.color.text_enable_color));
        }
    }

    @Override
    public void onStart() {
        // Receivers are registered before state is read, so a change broadcast after this point is
        // still handled once the initial view has been drawn.
        super.onStart();
        setReceiversEnabled(true);
        // Connected goes through updateOptionState with the current call state, which also redraws
        // switch and rows. Disconnected with a saved address that is null or non-empty repeats the
        // disabled layout of applyPairingState(false); disconnected with the empty saved address
        // resets to placeholders with an enabled switch.
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            updateOptionState(CommandManager.getInstance(getApplicationContext()).activeCallState);
        } else {
            String savedAddress = DeviceUtils.getSavedDevice(getApplicationContext());
            if (savedAddress == null || !savedAddress.equals("")) {
                updateDeviceInfo(false, false);
                pairingOptionArea.setAlpha(0.5f);
                pairingOptionSwitch.setEnabled(false);
                pairingOptionSwitch.setChecked(false);
                pairingOptionDisable.setVisibility(View.GONE);
                pairingOptionDesc.setTextColor(getResources().getColor(R.color.text_disable_color));
            } else {
                resetPairingState();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Broadcasts sent while the activity is stopped are not seen; onStart redraws from
        // CommandManager when the activity returns.
        setReceiversEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setReceiversEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity with the slide-out animation, and the
        // code then falls through to the volume switch, which ends up returning false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }

        // The current music volume is read once and then moved by exactly one step per key press.
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int i = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        switch (keyCode) {
            // Each press of a volume key moves the music volume one step, within 0..max, and
            // shows the volume panel.
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Example: volume 7 of max 15 becomes 8 and the key is consumed; at 15 the case
                // breaks and the method returns false without touching the volume.
                if (i < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    i += 1;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (i > 0) {
                    i -= 1;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 更新连接A和B设备的状态
     */
    private void updateDeviceInfo(boolean isCalling, boolean isDisabled) {
        // Both typefaces are loaded from assets on every call: cour.ttf for live addresses and
        // SanFranciscoText-Regular.ttf for placeholders.
        Typeface descriptionTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/cour.ttf");
        Typeface description = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/SanFranciscoText-Regular.ttf");

        // With isCalling true the rows show live link data from CommandManager; with false they
        // show "--" placeholders and isDisabled is ignored.
        if (isCalling) {

            this.deviceAAddress.setTypeface(descriptionTypeface);
            this.deviceBAddress.setTypeface(descriptionTypeface);

            // Profile text comes from two flags per device. Example for A: linkStatus0 and
            // linkStatus1 both nonzero give "HFP, A2DP/AVRCP"; only linkStatus0 gives "HFP, ";
            // only linkStatus1 gives "A2DP/AVRCP"; both zero leave the text empty.
            StringBuffer deviceAProfileBuffer = new StringBuffer();
            if (CommandManager.getInstance(getApplicationContext()).linkStatus0 == 0) {
                deviceAProfileBuffer.append("");
            } else {
                deviceAProfileBuffer.append("HFP, ");
            }

            if (CommandManager.getInstance(getApplicationContext()).linkStatus1 == 0) {
                deviceAProfileBuffer.append("");
            } else {
                deviceAProfileBuffer.append("A2DP/AVRCP");
            }

            this.deviceAProfile.setText(deviceAProfileBuffer);
            // The null test on linkAddress1 picks between "--" and linkAddress1, linkAddress2 and
            // linkAddress3 joined with colons by string concatenation.
            if (CommandManager.getInstance(getApplicationContext()).linkAddress1 == null) {
                this.deviceAAddress.setText("--");
            } else {
                this.deviceAAddress.setText(CommandManager.getInstance(getApplicationContext()).linkAddress1 + ":"
                        + CommandManager.getInstance(getApplicationContext()).linkAddress2 + ":"
                        + CommandManager.getInstance(getApplicationContext()).linkAddress3);
            }

            // Device B repeats the same build from linkStatus4Bit0 and linkStatus4Bit1, with the
            // address taken from linkAddress5 to linkAddress7.
            StringBuffer deviceBProfileBuffer = new StringBuffer();
            if (CommandManager.getInstance(getApplicationContext()).linkStatus4Bit0 == 0) {
                deviceBProfileBuffer.append("");
            } else {
                deviceBProfileBuffer.append("HFP, ");
            }

            if (CommandManager.getInstance(getApplicationContext()).linkStatus4Bit1 == 0) {
                deviceBProfileBuffer.append("");
            } else {
                deviceBProfileBuffer.append("A2DP/AVRCP");
            }

            this.deviceBProfile.setText(deviceBProfileBuffer);
            if (CommandManager.getInstance(getApplicationContext()).linkAddress5 == null) {
                this.deviceBAddress.setText("--");
            } else {
                this.deviceBAddress.setText(CommandManager.getInstance(getApplicationContext()).linkAddress5 + ":"
                        + CommandManager.getInstance(getApplicationContext()).linkAddress6 + ":"
                        + CommandManager.getInstance(getApplicationContext()).linkAddress7);
            }

            // When isDisabled is true, the panel fades and every label takes the disabled color,
            // whatever the connected flags say.
            if (isDisabled) {
                this.pairingStateArea.setAlpha(0.5f);
                this.deviceA.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAAddressLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAAddress.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAAddressDot.setTextColor(getResources().getColor(R.color.text_disable_color));

                this.deviceAProfileLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAProfile.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAProfileDot.setTextColor(getResources().getColor(R.color.text_disable_color));

                this.deviceB.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBAddressLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBAddress.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBAddressDot.setTextColor(getResources().getColor(R.color.text_disable_color));

                this.deviceBProfileLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBProfile.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBProfileDot.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.pairingStateDisable.setVisibility(View.GONE);
            } else {
                // Each row follows its own flag, linkStatus7 for A and linkStatus4Bit7 for B, with
                // 0 giving the disabled color. Example: linkStatus7 1 and linkStatus4Bit7 0 light
                // row A and grey row B, with the area at full opacity.
                this.pairingStateArea.setAlpha(1.0f);
                if (CommandManager.getInstance(getApplicationContext()).linkStatus7 == 0) {
                    this.deviceA.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceAAddressLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceAAddressDot.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceAAddress.setTextColor(getResources().getColor(R.color.text_disable_color));

                    this.deviceAProfileLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceAProfile.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceAProfileDot.setTextColor(getResources().getColor(R.color.text_disable_color));
                } else {
                    this.deviceA.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceAAddressLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceAAddress.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceAAddressDot.setTextColor(getResources().getColor(R.color.text_enable_color));

                    this.deviceAProfileLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceAProfile.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceAProfileDot.setTextColor(getResources().getColor(R.color.text_enable_color));
                }

                if (CommandManager.getInstance(getApplicationContext()).linkStatus4Bit7 == 0) {
                    this.deviceB.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceBAddressLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceBAddress.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceBAddressDot.setTextColor(getResources().getColor(R.color.text_disable_color));

                    this.deviceBProfileLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceBProfile.setTextColor(getResources().getColor(R.color.text_disable_color));
                    this.deviceBProfileDot.setTextColor(getResources().getColor(R.color.text_disable_color));
                } else {
                    this.deviceB.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceBAddressLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceBAddress.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceBAddressDot.setTextColor(getResources().getColor(R.color.text_enable_color));

                    this.deviceBProfileLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceBProfile.setTextColor(getResources().getColor(R.color.text_enable_color));
                    this.deviceBProfileDot.setTextColor(getResources().getColor(R.color.text_enable_color));
                }

                this.pairingStateDisable.setVisibility(View.GONE);
            }
        } else {
            // Placeholder mode: every value is set to "--" and only the colors, area opacity and
            // overlay depend on state.
            this.deviceAAddress.setTypeface(description);
            this.deviceBAddress.setTypeface(description);

            // A saved address equal to the empty string gives bright placeholder rows at full
            // opacity; null or any other value gives faded grey rows.
            if (DeviceUtils.getSavedDevice(getApplicationContext()) != null && DeviceUtils.getSavedDevice(getApplicationContext()).equals("")) {
                this.pairingStateArea.setAlpha(1.0f);
                this.deviceA.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceAAddressLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceAAddress.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceAAddress.setText("--");
                this.deviceAAddressDot.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceAProfileLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceAProfile.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceAProfile.setText("--");
                this.deviceAProfileDot.setTextColor(getResources().getColor(R.color.text_enable_color));

                this.deviceB.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceBAddressLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceBAddress.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceBAddress.setText("--");
                this.deviceBAddressDot.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceBProfileLabel.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceBProfile.setTextColor(getResources().getColor(R.color.text_enable_color));
                this.deviceBProfile.setText("--");
                this.deviceBProfileDot.setTextColor(getResources().getColor(R.color.text_enable_color));

                this.pairingStateDisable.setVisibility(View.GONE);
            } else {
                this.pairingStateArea.setAlpha(0.5f);
                this.deviceA.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAAddressLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAAddress.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAAddress.setText("--");
                this.deviceAAddressDot.setTextColor(getResources().getColor(R.color.text_disable_color));

                this.deviceAProfileLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAProfile.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceAProfile.setText("--");
                this.deviceAProfileDot.setTextColor(getResources().getColor(R.color.text_disable_color));

                this.deviceB.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBAddressLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBAddress.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBAddress.setText("--");
                this.deviceBAddressDot.setTextColor(getResources().getColor(R.color.text_disable_color));

                this.deviceBProfileLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBProfile.setTextColor(getResources().getColor(R.color.text_disable_color));
                this.deviceBProfile.setText("--");
                this.deviceBProfileDot.setTextColor(getResources().getColor(R.color.text_disable_color));

                // The state overlay appears only when connected with deviceVersion below 10400;
                // disconnected or version 10400 and above keep it hidden.
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    this.pairingStateDisable.setVisibility(View.GONE);
                } else {
                    if (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400) {
                        this.pairingStateDisable.setVisibility(View.GONE);
                    } else {
                        this.pairingStateDisable.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Sets the flag on every touch event the switch receives; returning false lets the switch
        // handle the touch as usual.
        userTouched = true;
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
        // The flag is cleared at once so one touch allows one forwarded change. The second half of
        // the condition is the exact negation of updateSwitchState's greying test, so a value is
        // sent only in the states where that method enables the switch. Example: connected,
        // deviceVersion 10400, switch turned on calls setReconnectOption(1); deviceVersion 10300
        // with a non-empty saved address sends nothing.
        if (userTouched) {
            userTouched = false;
            if ((CommandManager.getInstance(getApplicationContext()).connected || DeviceUtils.getSavedDevice(getApplicationContext()) == null || DeviceUtils.getSavedDevice(getApplicationContext()).equals(""))
                    && (CommandManager.getInstance(getApplicationContext()).deviceVersion >= 10400 || (DeviceUtils.getSavedDevice(getApplicationContext()) != null && DeviceUtils.getSavedDevice(getApplicationContext()).equals("")))) {
                if (on) {
                    CommandManager.getInstance(getApplicationContext()).setReconnectOption(1);
                } else {
                    CommandManager.getInstance(getApplicationContext()).setReconnectOption(0);
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy's context wrapper so its configured fonts apply
        // to inflated text views; this has to happen in attachBaseContext, before setContentView
        // inflates the layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
