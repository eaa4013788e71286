/*
 * Runs the main screen: it hosts a device detail fragment under a toolbar and a side drawer, and
 * keeps the toolbar tint and version labels matching the connection state held by the
 * CommandManager singleton. Bluetooth link broadcasts drive connecting, retrying and disconnecting
 * that singleton, and the device from the latest broadcast is kept for retries. Drawer taps either
 * open menu screens or, while the static multiWindowActive flag is set, become preset picks
 * announced by local broadcasts. Receivers have two lifetimes: Bluetooth and analytics from
 * onCreate to onDestroy, connection and version from onStart to onStop. One Handler carries both
 * connect retries and deferred drawer closing, so clearing it cancels both.
 */
package com.belnefen.earstudio.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belnefen.earstudio.R;
import com.belnefen.earstudio.adapter.DrawerAdapter;
import com.belnefen.earstudio.adapter.EqDrawerAdapter;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.dialog.ButtonDialog;
import com.belnefen.earstudio.dialog.Custom_WarningDialog;
import com.belnefen.earstudio.dialog.SmallViewerDialog;
import com.belnefen.earstudio.fragment.DeviceDetailFragment;
import com.belnefen.earstudio.service.USBTService;
import com.belnefen.earstudio.util.ActivityResultEvent;
import com.belnefen.earstudio.util.BusProvider;
import com.belnefen.earstudio.prefs.TypefaceSpan;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.util.DrawerItem;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.gaia.command.DeviceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so other classes can reach the drawer adapters without holding this activity; each
     * onCreate assigns new adapters, so a reference taken earlier still points to the previous
     * adapter object.
     */
    public static DrawerAdapter drawerMenuAdapter;
    public static EqDrawerAdapter presetAdapter;

    /**
     * The same static list objects live across activity instances; onCreate clears them before
     * refilling, so a recreated activity does not append a second copy of every entry.
     */
    public static ArrayList<DrawerItem> drawerMenuItems = new ArrayList<>();
    public static ArrayList<DrawerItem> presetItems = new ArrayList<>();
    /**
     * Only read in this class: when true, drawer taps and long presses are treated as preset
     * choices instead of menu entries, and the checks that show the firmware label are skipped.
     */
    public static boolean multiWindowActive = false;

    /**
     * Overwritten by every Bluetooth broadcast this activity receives; connectRetryTask passes
     * whatever is stored here at the moment it runs to connect.
     */
    private BluetoothDevice lastBluetoothDevice;

    public TextView toolbarTitle;
    public ImageView menuButton;
    /**
     * Each toolbar control is an image plus a separate touch view: listeners sit on the touch
     * views, while the images are only tinted.
     */
    public View menuButtonTouch;

    public ImageView powerOffButton;
    public View powerOffTouch;

    public ImageView eqPresetButton;
    public View eqPresetTouch;

    public ImageView eqSettingButton;
    public View eqSettingTouch;

    public TextView appVersionText, firmwareVersionText;
    public ListView navList;
    public DrawerLayout drawerLayout;
    public View drawerArea;

    /**
     * Two back presses at most 2000 ms apart finish the activity; with lastBackPressTime starting
     * at 0, the first interval equals the current epoch time and always starts a new window.
     */
    private final long backPressIntervalMs = 2000;
    private long lastBackPressTime = 0;
    /**
     * Created with the activity on the UI thread, so posted runnables run there; connectRetryTask
     * and closeDrawerTask share it, and removeCallbacksAndMessages(null) drops both.
     */
    private Handler handler = new Handler();

    /**
     * The local broadcasts sent after a tap carry only an action, so the chosen position exists
     * only in these public fields; the starting values hold until the first tap.
     */
    public int presetIndex = 7;
    public int longPressPosition = 22;

    /**
     * Goes through LocalBroadcastManager, which delivers only intents sent through the same
     * manager inside this process; the application context keeps the registration independent of
     * the activity context.
     */
    private void registerLocalReceiver(String filter, BroadcastReceiver receiver) {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(filter);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, iFilter);
    }

    /**
     * Registers through this activity's context so system-wide broadcasts such as Bluetooth link
     * events arrive; each call adds a separate registration of the same receiver object.
     */
    private void registerSystemReceiver(String filter, BroadcastReceiver receiver) {
        IntentFilter iFilter = new IntentFilter(filter);
        registerReceiver(receiver, iFilter);
    }

    /**
     * Called with true from onStart and with false from onStop and onDestroy, so the connection
     * and version receivers only listen while the activity is started.
     */
    private void setUsbtReceivers(boolean isSet) {
        if (isSet) {
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", connectionReceiver);
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_DEVICE_VERSION", versionReceiver);
        } else {
            if (connectionReceiver != null) {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(versionReceiver);
            }
        }
    }

    private void setBluetoothTracking(boolean isSet) {
        if (isSet) {
            // One receiver is registered once per action with three separate filters; the single
            // unregisterReceiver call in the false branch removes all three registrations.
            registerSystemReceiver(BluetoothDevice.ACTION_ACL_DISCONNECTED, bluetoothReceiver);
            registerSystemReceiver(BluetoothDevice.ACTION_ACL_CONNECTED, bluetoothReceiver);
            registerSystemReceiver(BluetoothAdapter.ACTION_STATE_CHANGED, bluetoothReceiver);

            // The analytics session opened here is ended in the false branch, so onCreate and
            // onDestroy bracket it, along with the receiver that logs play settings.
            FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_FLURRY", flurryReceiver);
        } else {
            if (bluetoothReceiver != null) {
                unregisterReceiver(bluetoothReceiver);
            }

            if (flurryReceiver != null) {
                FlurryAgent.onEndSession(getApplicationContext());
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(flurryReceiver);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Locale currentLocale = getResources().getConfiguration().locale;

        // The flag is saved right after show(), so the quick guide appears only on the first
        // launch, even if the dialog is closed at once; drawer entry 6 can show it again.
        if (!DeviceUtils.isQuickGuideShown(getApplicationContext())) {

            SmallViewerDialog svDialog = new SmallViewerDialog(this, "QUICK GUIDE", getResources().getDrawable(R.drawable.quick_guide), 7);
            svDialog.show();
            DeviceUtils.setQuickGuideShown(getApplicationContext(), true);
        }

        drawerArea = (RelativeLayout) findViewById(R.id.drawer_area);

        // View - Fw version
        firmwareVersionText = (TextView) findViewById(R.id.fw_ver);
        // Shown only when connected, multiWindowActive is false, and either the API level is below
        // N or the activity is not in multi-window mode; with multiWindowActive true, the inflated
        // visibility is left unchanged. updatePowerState and onStart repeat this rule and must
        // stay in step.
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            if (!multiWindowActive) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (isInMultiWindowMode())
                        firmwareVersionText.setVisibility(View.GONE);
                    else
                        firmwareVersionText.setVisibility(View.VISIBLE);
                } else
                    firmwareVersionText.setVisibility(View.VISIBLE);
            }
        } else
            firmwareVersionText.setVisibility(View.GONE);

        // View - App version
        appVersionText = (TextView) findViewById(R.id.app_ver);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the empty catch leaves whatever text the layout gave
            // the label.
            appVersionText.setText(getString(R.string.copyright_belnefen) + " ver. " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // View - Menu drawer
        navList = (ListView) findViewById(R.id.lv_activity_main_nav_list);
        try {
            // The order here must match the cases 0 to 11 in DrawerItemClickListener; inserting or
            // moving an entry shifts which action each row triggers.
            drawerMenuItems.clear();
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_devicesearch), getResources().getDrawable(R.drawable.ic_drawer_search)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_removedevice), getResources().getDrawable(R.drawable.ic_drawer_removedevice)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_bluetoothpairing), getResources().getDrawable(R.drawable.ic_pairing_mode)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_poweroff), getResources().getDrawable(R.drawable.ic_drawer_power_off)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_misccontrol), getResources().getDrawable(R.drawable.ic_misc_control)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_manual), getResources().getDrawable(R.drawable.ic_drawer_manual)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_quickguide), getResources().getDrawable(R.drawable.ic_drawer_quick)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_warning), getResources().getDrawable(R.drawable.ic_warning_black)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_rev_history), getResources().getDrawable(R.drawable.ic_drawer_fwrevision)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.where_to_buy), getResources().getDrawable(R.drawable.ic_wheretobuy)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_support), getResources().getDrawable(R.drawable.ic_support)));
            drawerMenuItems.add(new DrawerItem(getString(R.string.drawer_aboutus), getResources().getDrawable(R.drawable.ic_drawer_about_us)));
        } catch (Exception e) {
            // An exception partway leaves the list partly filled, and the adapter below is still
            // built on it.
            e.printStackTrace();
        }

        // Built on the static list itself, so later changes to drawerMenuItems show after
        // notifyDataSetChanged without rebuilding the adapter.
        drawerMenuAdapter = new DrawerAdapter(getApplicationContext(), drawerMenuItems);

        // EQ preset list: four user presets followed by the built-in ones
        try {
            // 26 rows in all: positions 0 to 3 hold the stored user preset names and 4 to 25 the
            // fixed names, which is why the long-press handler accepts positions up to 25.
            presetItems.clear();
            presetItems.add(new DrawerItem(DeviceUtils.getUserPresetName1(getApplicationContext()), null));
            presetItems.add(new DrawerItem(DeviceUtils.getUserPresetName2(getApplicationContext()), null));
            presetItems.add(new DrawerItem(DeviceUtils.getUserPresetName3(getApplicationContext()), null));
            presetItems.add(new DrawerItem(DeviceUtils.getUserPresetName4(getApplicationContext()), null));

            presetItems.add(new DrawerItem("Acoustic", null));
            presetItems.add(new DrawerItem("Bass Booster", null));
            presetItems.add(new DrawerItem("Bass Reducer", null));
            presetItems.add(new DrawerItem("Classical", null));
            presetItems.add(new DrawerItem("Dance", null));
            presetItems.add(new DrawerItem("Deep", null));
            presetItems.add(new DrawerItem("Electronic", null));
            presetItems.add(new DrawerItem("FLAT", null));
            presetItems.add(new DrawerItem("Hip-Hop", null));
            presetItems.add(new DrawerItem("Jazz", null));
            presetItems.add(new DrawerItem("Latin", null));
            presetItems.add(new DrawerItem("Loudness", null));
            presetItems.add(new DrawerItem("Lounge", null));
            presetItems.add(new DrawerItem("Piano", null));
            presetItems.add(new DrawerItem("Pop", null));
            presetItems.add(new DrawerItem("R&B", null));
            presetItems.add(new DrawerItem("Rock", null));
            presetItems.add(new DrawerItem("Small Speakers", null));
            presetItems.add(new DrawerItem("Spoken Word", null));
            presetItems.add(new DrawerItem("Treble Booster", null));
            presetItems.add(new DrawerItem("Treble Reducer", null));
            presetItems.add(new DrawerItem("Vocal Booster", null));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built here but not attached to navList in this class; navList shows drawerMenuAdapter.
        presetAdapter = new EqDrawerAdapter(getApplicationContext(), presetItems);

        navList.setAdapter(drawerMenuAdapter);
        drawerMenuAdapter.notifyDataSetChanged();
        // The tap listener and long-press listener share the same row positions; which meaning a
        // position has depends on multiWindowActive.
        navList.setOnItemClickListener(new DrawerItemClickListener());
        navList.setOnItemLongClickListener(new DrawerLongClickListener());

        drawerLayout = (DrawerLayout) findViewById(R.id.dl_activity_main_drawer);
        // A click that reaches the DrawerLayout itself, outside a child that handles it, closes
        // the drawer panel.
        drawerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(drawerArea);
            }
        });

        // Toolbar title
        toolbarTitle = (TextView) findViewById(R.id.toolbar_text);
        toolbarTitle.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        // Toolbar - Menu button
        menuButton = (ImageView) findViewById(R.id.toolbar_btn);
        menuButton.setImageResource(R.drawable.ic_menu);
        // SRC_ATOP keeps the icon's alpha shape and paints white over it; the same mode is used
        // for every toolbar icon.
        menuButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
        menuButtonTouch = findViewById(R.id.toolbar_btn_touch);
        menuButtonTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the drawer panel: one tap opens it, the next tap closes it.
                if (drawerLayout.isDrawerOpen(drawerArea)) {
                    drawerLayout.closeDrawer(drawerArea);
                } else {
                    drawerLayout.openDrawer(drawerArea);
                }
            }
        });

        // Toolbar - Power off button
        powerOffButton = (ImageView) findViewById(R.id.toolbar_poweroff_btn);
        // Starts white; onStart and updatePowerState later swap this tint between the connected
        // and disabled colours.
        powerOffButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
        powerOffTouch = findViewById(R.id.toolbar_poweroff_btn_touch);
        powerOffTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while disconnected do nothing, and no dialog is shown, unlike drawer entry
                // 3.
                if (CommandManager.getInstance(getApplicationContext()).connected) {
                    CommandManager.getInstance(getApplicationContext()).setPowerOff(true);
                }
            }
        });

        // Toolbar - eqPreset button
        eqPresetButton = (ImageView) findViewById(R.id.toolbar_eq);
        eqPresetButton.setImageResource(R.drawable.ic_eqpreset);
        eqPresetButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
        eqPresetTouch = findViewById(R.id.toolbar_eq_touch);
        eqPresetTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only announces the request through a local broadcast; this activity does not
                // show the preset list itself.
                sendLocalBroadcast("com.belnefen.earstudio.ACTION_EQ_PRESET_SHOW");
            }
        });

        // Toolbar - eqPreset setting button
        eqSettingButton = (ImageView) findViewById(R.id.toolbar_eqsetting);
        eqSettingButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
        eqSettingTouch = findViewById(R.id.toolbar_eqsetting_touch);
        eqSettingTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_ACTIVITY_NEW_TASK goes with launching from the application context; the
                // slide pair matches the one openScreen uses.
                Intent i = new Intent(getApplicationContext(), EQSettingActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        });

        // Set device detail fragment
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.maincontainer, new DeviceDetailFragment())
                .commit();

        // ---------- App Common Set-up ---------- //
        setBluetoothTracking(true);

        // ---------- USB Test : Start USBT service ---------- //
        Intent svc = new Intent(getApplicationContext(), USBTService.class);
        // Started on the application context and never stopped in this class, so the service can
        // outlive this activity.
        getApplicationContext().startService(svc);

        // System Common Start Setting
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts every StrictMode thread check for the calling main thread, so disk or
        // network work on it is not flagged.
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever the request code, is posted to the bus first so other subscribers
        // such as fragments see results for requests they started.
        BusProvider.getInstance().post(new ActivityResultEvent(requestCode, resultCode, data));

        switch (requestCode) {
            case 1:
                // Request code 1 takes no action on OK; a cancel shows the con_bluetoothenable
                // message.
                if (resultCode == Activity.RESULT_OK) {
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    showToast(getString(R.string.con_bluetoothenable));
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms stores that time and shows a toast; a press at 11500 ms
        // gives 1500, which is within 2000, and finishes; a press at 12500 ms would give 2500 and
        // start a new window.
        long currentMs = System.currentTimeMillis();
        long intervalMs = currentMs - lastBackPressTime;

        // A negative interval, from the clock moving back, counts as a first press rather than
        // finishing.
        if (0 <= intervalMs && backPressIntervalMs >= intervalMs) {
            finish();
        } else {
            lastBackPressTime = currentMs;
            showToast(getString(R.string.back_pressed));
        }
    }

    /**
     * The intent is not read; the state comes from CommandManager's connected flag, so the
     * broadcast needs no extras.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getApplicationContext() != null) {
                boolean isPowerOn = CommandManager.getInstance(getApplicationContext()).connected;
                updatePowerState(isPowerOn);
            }
        }
    };

    /**
     * Disconnected always hides the firmware label; connected only re-shows it under the same
     * multi-window rule onCreate uses.
     */
    private void updatePowerState(boolean isPowerOn) {
        if (!isPowerOn) {
            firmwareVersionText.setVisibility(View.GONE);
            powerOffButton.getDrawable().setColorFilter(getResources().getColor(R.color.disablepower_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            powerOffButton.getDrawable().setColorFilter(getResources().getColor(R.color.mainPointColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
            if (!multiWindowActive) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (isInMultiWindowMode())
                        firmwareVersionText.setVisibility(View.GONE);
                    else
                        firmwareVersionText.setVisibility(View.VISIBLE);
                } else
                    firmwareVersionText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Example: id 26, major 1, minor 2, patch 3, lot 255 gives "F/W ver.1a 1.2.3 Lot ff", since id
     * and lot are printed in base 16.
     */
    private void updateFirmwareVersion(int id, int major, int minor, int patch, int lot) {
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            String version = major + "." + minor + "." + patch;
            // An id of 0 leaves the label text unchanged, and nothing happens while disconnected.
            if (id != 0) {
                firmwareVersionText.setText("F/W ver." + Integer.toString(id, 16) + " " + version + " Lot " + Integer.toString(lot, 16));

            }
        }
    }

    private BroadcastReceiver versionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Like connectionReceiver, it ignores the intent and pulls every version field from
            // the CommandManager singleton.
            updateFirmwareVersion(CommandManager.getInstance(getApplicationContext()).deviceId, CommandManager.getInstance(getApplicationContext()).versionMajor, CommandManager.getInstance(getApplicationContext()).versionMinor, CommandManager.getInstance(getApplicationContext()).versionPatch, CommandManager.getInstance(getApplicationContext()).deviceLot);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The connection may have changed while the receivers were unregistered, so the tint,
        // version text and label visibility are rebuilt here from the current state.
        setUsbtReceivers(true);
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            powerOffButton.getDrawable().setColorFilter(getResources().getColor(R.color.mainPointColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
            updateFirmwareVersion(CommandManager.getInstance(getApplicationContext()).deviceId, CommandManager.getInstance(getApplicationContext()).versionMajor, CommandManager.getInstance(getApplicationContext()).versionMinor, CommandManager.getInstance(getApplicationContext()).versionPatch, CommandManager.getInstance(getApplicationContext()).deviceLot);

            if (!multiWindowActive) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (isInMultiWindowMode())
                        firmwareVersionText.setVisibility(View.GONE);
                    else
                        firmwareVersionText.setVisibility(View.VISIBLE);
                } else
                    firmwareVersionText.setVisibility(View.VISIBLE);
            }
        } else {
            firmwareVersionText.setVisibility(View.GONE);
            powerOffButton.getDrawable().setColorFilter(getResources().getColor(R.color.disablepower_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart; onDestroy calls it again.
        setUsbtReceivers(false);
    }

    @Override
    public void onDestroy() {
        // The device is disconnected before the Bluetooth receivers go away, so a link event
        // arriving during teardown is not acted on after the disconnect.
        CommandManager.getInstance(getApplicationContext()).disconnect();
        setBluetoothTracking(false);
        super.onDestroy();
        setUsbtReceivers(false);
        // A pending connect retry would reconnect the device the lines above let go.
        handler.removeCallbacksAndMessages(null);
    }

    private BroadcastReceiver presetRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getApplicationContext() != null) {
                presetAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Attempts left in one retry run; every run ends by putting it back to 10 for the next ACL
     * connect.
     */
    private int connectRetryCount = 10;

    // Retries the connection every 5 seconds until connected or the retries run out
    Runnable connectRetryTask = new Runnable() {
        @Override
        public void run() {
            // Skips the attempt when a connection already exists or authentication is in progress,
            // so a retry does not interrupt a handshake.
            if (!CommandManager.getInstance(getApplicationContext()).connected && !CommandManager.getInstance(getApplicationContext()).authenConnecting) {

                CommandManager.getInstance(getApplicationContext()).connect(lastBluetoothDevice);

                // Example: the task first runs 5 s after ACL_CONNECTED; if nothing connects, the
                // count falls 10, 9, and so on, so at most 10 attempts run, about 5 s apart,
                // before it stops.
                connectRetryCount--;

                if (!CommandManager.getInstance(getApplicationContext()).connected && !CommandManager.getInstance(getApplicationContext()).authenConnecting && connectRetryCount > 0)
                    handler.postDelayed(connectRetryTask, 5000);
                else {
                    connectRetryCount = 10;
                    // Clearing all messages also drops any pending closeDrawerTask posted by
                    // openScreen.
                    handler.removeCallbacksAndMessages(null);
                }
            } else {
                // Already connected or authenticating: the counter is reset and nothing is
                // rescheduled.
                connectRetryCount = 10;
            }
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Adapter state changes carry no EXTRA_DEVICE, so device is null for them and
            // lastBluetoothDevice is overwritten with null.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            lastBluetoothDevice = device;

            // A null device or a device whose getName() returns null throws inside the switch; the
            // catch only prints the stack trace, so that broadcast is dropped.
            try {

                switch (action) {
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        Log.d("CommandManager", " ***** Service ACTION_ACL_DISCONNECTED");
                        // Acts only for a device whose name contains the fixed substring and whose
                        // address equals the saved one; links of other devices dropping never
                        // disconnect the app.
                        if (device.getName().contains("EarStudio") && DeviceUtils.getSavedDeviceAddress(getApplicationContext()) != null) {
                            if (device.getAddress().equals(DeviceUtils.getSavedDeviceAddress(getApplicationContext()))) {
                                if (CommandManager.getInstance(getApplicationContext()).connected) {
                                    CommandManager.getInstance(getApplicationContext()).disconnect();
                                }
                            }
                        }
                        break;
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        Log.d("CommandManager", " ***** Service ACTION_ACL_CONNECTED");
                        if (device.getName().contains("EarStudio")) {
                            if (!DeviceState.getInstance().isAppDisconnect) { // isAppDisconnect가 true 인 경우는 App에서 연결을 끊은 경우
                                CommandManager.getInstance(getApplicationContext()).connect(device);
                                // The first attempt runs at once and the retry task checks after 5
                                // s; each ACL_CONNECTED broadcast posts another copy of the task.
                                handler.postDelayed(connectRetryTask, 5000);
                            } else {
                                Log.d("CommandManager", " ***** Service App connect fail");
                            }
                        }
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // -1 is returned when the extra is missing, which matches no state; only
                        // STATE_OFF leads to a disconnect.
                        final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        Log.d("CommandManager", " ***** Service ACTION_STATE_CHANGED");
                        if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                            if (CommandManager.getInstance(getApplicationContext()).connected) {
                                Log.d("CommandManager", " ***** Bluetooth Off / App disconnect");
                                CommandManager.getInstance(getApplicationContext()).disconnect();
                            }
                        }
                        break;
                    default:
                        Log.d("CommandManager", " ***** Service A2DP 알수없는 커맨드 : " + action);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver flurryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An event is logged only while connected and when audioIn is non-zero; otherwise the
            // broadcast is ignored.
            if (CommandManager.getInstance(getApplicationContext()).connected) {
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                Map<String, String> params = new HashMap<String, String>();

                // Formatted like the version in updateFirmwareVersion but without device id or
                // lot, e.g. "1.2.3".
                String fwVer = CommandManager.getInstance(getApplicationContext()).versionMajor + "." + CommandManager.getInstance(getApplicationContext()).versionMinor + "." + CommandManager.getInstance(getApplicationContext()).versionPatch;

                if (CommandManager.getInstance(getApplicationContext()).audioIn != 0) {
                    params.put("outputMode", String.valueOf(CommandManager.getInstance(getApplicationContext()).audioOutputType));
                    params.put("outputLock", String.valueOf(CommandManager.getInstance(getApplicationContext()).singleEndedOutput));

                    params.put("analogVolume", String.valueOf(CommandManager.getInstance(getApplicationContext()).sysVolume));
                    params.put("fwVersion", fwVer);

                    params.put("dctLevel", String.valueOf(CommandManager.getInstance(getApplicationContext()).dctLevel));
                    params.put("crossfeedLevel", String.valueOf(CommandManager.getInstance(getApplicationContext()).crossfeedLevel));
                    params.put("filterOption", String.valueOf(CommandManager.getInstance(getApplicationContext()).dacFilter));
                    params.put("osrOption", String.valueOf(CommandManager.getInstance(getApplicationContext()).oversampleRate));

                    // For audioIn 1, the codec is recorded as the fixed value 5 together with the
                    // device's USB volume; for any other non-zero value, the device-reported codec
                    // and this phone's music-stream volume are recorded.
                    if (CommandManager.getInstance(getApplicationContext()).audioIn == 1) {
                        params.put("activeCodec", String.valueOf(5));
                        params.put("USB_digitalVolume", String.valueOf(CommandManager.getInstance(getApplicationContext()).usbVolume));
                    } else {
                        params.put("activeCodec", String.valueOf(CommandManager.getInstance(getApplicationContext()).activeCodec));
                        params.put("BT_digitalVolume", String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
                    }

                    FlurryAgent.logEvent("ESPlaySetting_v2", params);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key uses the same two-press rule as onBackPressed, then falls into the switch
        // below, which returns false for it; super.onKeyDown is never called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back Key 2번 연속 클릭시 종료
            long currentMs = System.currentTimeMillis();
            long intervalMs = currentMs - lastBackPressTime;

            if (0 <= intervalMs && backPressIntervalMs >= intervalMs) {
                finish();
            } else {
                lastBackPressTime = currentMs;
                showToast(getString(R.string.back_pressed));
            }
        }

        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Volume keys are mapped to the music stream, whatever stream would otherwise be active.
        int BT_sideVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Example: at 14 of a maximum of 15, volume up sets 15, shows the system volume UI
                // and consumes the key; at 15 it returns false and changes nothing.
                if (BT_sideVolume < audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC)) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++BT_sideVolume, AudioManager.FLAG_SHOW_UI);

                    return true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // At 0, volume down is not consumed and the method returns false.
                if (BT_sideVolume > 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --BT_sideVolume, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    public class DrawerLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Outside multiWindowActive, every long press is consumed with no action.
            if (multiWindowActive) {
                // Blocked while connected if a call is active or EQ is not enabled, and blocked
                // while disconnected if a non-empty saved address exists; the tap listener applies
                // the same gate.
                if (CommandManager.getInstance(getApplicationContext()).connected && (CommandManager.getInstance(getApplicationContext()).activeCallState == 1 || CommandManager.getInstance(getApplicationContext()).eqEnabled != 1)) {
                    return false;
                } else if (!CommandManager.getInstance(getApplicationContext()).connected && DeviceUtils.getSavedDeviceAddress(getApplicationContext()) != null && !DeviceUtils.getSavedDeviceAddress(getApplicationContext()).equals("")) {
                    return false;
                } else {
                    // Positions above 25 are consumed but ignored, since the preset list ends at
                    // index 25.
                    if (i <= 25) {
                        longPressPosition = i;
                        sendLocalBroadcast("com.belnefen.earstudio.ACTION_DRAWER_EQ_LONG_PRESET");
                    }
                }
                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * The intent carries only the action, so receivers must read any position from this activity's
     * fields.
     */
    private void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // With multiWindowActive false, positions map to the menu entries in their onCreate
            // order; otherwise the position is a preset choice.
            if (!multiWindowActive) {
                switch (position) {
                    case 0: //Device Search
                        openScreen(DeviceSearchActivity.class);
                        break;
                    case 1: // Remove Device
                        // The integer arguments are passed through to ButtonDialog unchanged;
                        // their meaning is set by that class.
                        ButtonDialog rdDialog = new ButtonDialog(MainActivity.this, 0, 9);
                        rdDialog.show();
                        rdDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                            @Override
                            public void onSelected(int result) {
                                // Both results close the drawer; the actual choice is left to
                                // ButtonDialog.
                                if (result == 0) {
                                    drawerLayout.closeDrawer(drawerArea);
                                } else {
                                    drawerLayout.closeDrawer(drawerArea);
                                }
                            }
                        });
                        break;
                    case 2: // Pairing Option
                        openScreen(PairingOptionActivity.class);
                        break;
                    case 3: //Power Off
                        // A different ButtonDialog variant is shown when disconnected, and the
                        // drawer closes at once instead of waiting for a choice.
                        if (CommandManager.getInstance(getApplicationContext()).connected) {
                            ButtonDialog poDialog = new ButtonDialog(MainActivity.this, 0, 1);
                            poDialog.show();
                            poDialog.setListener(new ButtonDialog.ButtonDialogListener() {
                                @Override
                                public void onSelected(int result) {
                                    if (result == 0) {
                                        drawerLayout.closeDrawer(drawerArea);
                                    } else {
                                        drawerLayout.closeDrawer(drawerArea);
                                    }
                                }
                            });
                        } else {
                            ButtonDialog pcDialog = new ButtonDialog(MainActivity.this, 0, 12);
                            pcDialog.show();
                            drawerLayout.closeDrawer(drawerArea);
                        }
                        break;
                    case 4: // Misc Control / Device Setting
                        openScreen(MiscControlActivity.class);
                        break;
                    case 5: // Manual
                        openScreen(ManualActivity.class);
                        break;
                    case 6: // Quick Guide
                        SmallViewerDialog svDialog = new SmallViewerDialog(MainActivity.this, "QUICK GUIDE", getResources().getDrawable(R.drawable.quick_guide), 7);
                        svDialog.show();
                        drawerLayout.closeDrawer(drawerArea);
                        break;
                    case 7: // Show Warning
                        // Check if the warning dialog is already running. If so close it
                        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        // Scans up to 100 tasks in the order returned: a task topped by the
                        // warning dialog finishes the live instance, if any, and the scan goes on;
                        // the first task topped by anything else launches the dialog and ends the
                        // scan.
                        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(100);
                        if (!runningTaskInfoList.isEmpty()) {
                            int taskCount = runningTaskInfoList.size();
                            for (int taskCounter = 0; taskCounter < taskCount; taskCounter++) {
                                if (runningTaskInfoList.get(taskCounter).topActivity.getClassName().equals(Custom_WarningDialog.class.getName())) {
                                    Custom_WarningDialog dialog = (Custom_WarningDialog) Custom_WarningDialog.activeInstance;
                                    if (dialog != null)
                                        dialog.finish();
                                } else {
                                    try {
                                        Intent intent = new Intent(MainActivity.this, Custom_WarningDialog.class);
                                        // FLAG_ONE_SHOT lets this PendingIntent be sent once;
                                        // send() starts the warning activity from this context.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                                        pendingIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                        // The drawer closes whether the dialog was opened, finished, or the task
                        // list was empty.
                        drawerLayout.closeDrawer(drawerArea);
                        break;
                    case 8: //F/W Revision History
                        openScreen(FWHistoryActivity.class);
                        break;
                    case 9: //Where To Buy
                        openScreen(WheretoBuyActivity.class);
                        break;
                    case 10: //Contact Support
                        // The subject comes from resources and the body from buildSupportMailBody,
                        // and the fixed support address goes in EXTRA_EMAIL; the user's mail app
                        // does the sending.
                        Intent sc = new Intent(Intent.ACTION_SEND);
                        sc.setType("plain/text");
                        sc.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                        sc.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.local_supportMail_Subject));
                        sc.putExtra(Intent.EXTRA_TEXT, buildSupportMailBody());
                        startActivity(sc);
                        drawerLayout.closeDrawer(drawerArea);
                        break;
                    case 11:// About us
                        openUrl(getResources().getString(R.string.aboutus_url));
                        drawerLayout.closeDrawer(drawerArea);
                        break;

                    default:
                        break;
                }
            } else {
                // Same gate as the long-press listener; a tap that passes it stores the position
                // and sends the preset broadcast.
                if (CommandManager.getInstance(getApplicationContext()).connected && (CommandManager.getInstance(getApplicationContext()).activeCallState == 1 || CommandManager.getInstance(getApplicationContext()).eqEnabled != 1)) {
                    // Preset selection ignored
                } else if (!CommandManager.getInstance(getApplicationContext()).connected && DeviceUtils.getSavedDeviceAddress(getApplicationContext()) != null && !DeviceUtils.getSavedDeviceAddress(getApplicationContext()).equals("")) {
                    // Preset selection ignored
                } else {
                    presetIndex = position;
                    sendLocalBroadcast("com.belnefen.earstudio.ACTION_DRAWER_EQ_PRESET");
                }
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // Entering multi-window hides both labels; leaving it restores them only when
        // multiWindowActive is false, and firmware only while connected.
        if (isInMultiWindowMode) {
            firmwareVersionText.setVisibility(View.GONE);
            appVersionText.setVisibility(View.GONE);
        } else {
            if (!multiWindowActive) {
                appVersionText.setVisibility(View.VISIBLE);
                if (CommandManager.getInstance(getApplicationContext()).connected) {
                    firmwareVersionText.setVisibility(View.VISIBLE);
                } else {
                    firmwareVersionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shared by the menu entries that open screens: same new-task flag and slide pair, then the
     * drawer closes later.
     */
    private void openScreen(Class screen) {
        Intent i = new Intent(this, screen);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);

        // Closing after 350 ms on the shared handler rather than at once; the delay is cancelled
        // if the retry task or onDestroy clears the handler first.
        handler.postDelayed(closeDrawerTask, 350);
    }

    private void openUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Setting both data and the text/html type, with CATEGORY_BROWSABLE, limits matches to
        // activities that declare that type and category.
        intent.setDataAndType(Uri.parse(url), "text/html");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showToast(String msg) {
        // The font is loaded from assets on every call rather than cached.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/SanFranciscoText-Regular.ttf");
        SpannableString styledText = new SpannableString(msg);
        // The span covers the whole message, from 0 to its length.
        styledText.setSpan(new TypefaceSpan(tf), 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Toast.makeText(getApplicationContext(), styledText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posted by openScreen 350 ms after a screen starts; it only closes the drawer panel.
     */
    Runnable closeDrawerTask = new Runnable() {
        @Override
        public void run() {
            drawerLayout.closeDrawer(drawerArea);
        }
    };

    /**
     * Example result: the header text, a blank line, then "- App : … 12 [1.2]", "- model : …", "-
     * system : Android …" and "- F/W version : 1.2.3" or "Disconnected", one per line.
     */
    private String buildSupportMailBody() {
        StringBuffer sb = new StringBuffer();

        sb.append(getResources().getString(R.string.local_supportMail_Header));
        sb.append("\n");
        sb.append("\n");

        // app
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup fails the app line is left out but its newline is still added, so the
            // model line moves up a line.
            sb.append("- App : EarStudio " + pInfo.versionCode + " [" + pInfo.versionName + "]");
        } catch (PackageManager.NameNotFoundException e) {
        }

        sb.append("\n");

        sb.append("- model : " + Build.MODEL);

        sb.append("\n");

        sb.append("- system : Android " + Build.VERSION.RELEASE);

        sb.append("\n");

        // Built from CommandManager's current values, so a disconnect between opening the menu and
        // tapping changes the report.
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            String fwVer = CommandManager.getInstance(getApplicationContext()).versionMajor + "." + CommandManager.getInstance(getApplicationContext()).versionMinor + "." + CommandManager.getInstance(getApplicationContext()).versionPatch;
            sb.append("- F/W version : " + fwVer);
        } else {
            sb.append("- F/W version : Disconnected");
        }

        return sb.toString();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before onCreate inflates the layout, is what lets the
        // Calligraphy library apply its font settings to views inflated from this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
