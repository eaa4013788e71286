/*
 * Keeps the running Service reachable through a static field and holds two broadcast receivers,
 * one for Bluetooth events and one for analytics. onCreate records the first instance and lifts
 * the thread's StrictMode checks. onDestroy clears the instance, so getInstance returns null
 * outside that window. The Bluetooth receiver turns each system action into a small type code,
 * then connects or disconnects the shared CommandManager for matching devices. The analytics
 * receiver reads the current settings from the same CommandManager and logs them as one event.
 * showWarningDialog starts or finishes the warning activity, depending on which activities top the
 * running tasks.
 */
package com.belnefen.earstudio.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.dialog.Custom_WarningDialog;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.gaia.command.DeviceState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USBTService extends Service {

    /**
     * Set by the first onCreate and cleared in onDestroy. The receivers and showWarningDialog use
     * it as their Context, so their work depends on the service being alive.
     */
    private static USBTService sInstance = null;

    @Override
    public void onCreate() {
        // A second onCreate while an instance is recorded does nothing, so the first instance
        // stays the one getInstance returns.
        if (sInstance != null){
        } else {
            sInstance = this;
            Log.d("USBTService", "USBT Service onCreate");
            // permitAll lifts every StrictMode thread check for the thread running onCreate, which
            // for a Service is the main thread, so disk or network work there is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }


    /**
     * Returns null before onCreate and after onDestroy. showWarningDialog checks for that; the
     * receivers pass the result straight to CommandManager.getInstance.
     */
    public static USBTService getInstance() {
        return sInstance;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null refuses binding, so the service is reached through start intents and the
        // static instance.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // A missing action ends the call with START_NOT_STICKY, so the system does not recreate
        // the service just to redeliver this intent.
        if (intent == null || action == null) {
            return Service.START_NOT_STICKY;
        } else {
            // Each of the six known actions is matched, but no case does any work and unknown
            // actions pass through the same way. Every path returns START_NOT_STICKY.
            switch (action) {
                case "com.belnefen.earstudio.USBT_CONNECTED":
                    break;
                case "com.belnefen.earstudio.USBT_DISCONNECTED":
                    break;
                case "com.belnefen.earstudio.BLUETOOTH_CONNECTED":
                    break;
                case "com.belnefen.earstudio.BLUETOOTH_DISCONNECTED":
                    break;
                case "com.belnefen.earstudio.HEADSET_VOICE_START":
                    break;
                case "com.belnefen.earstudio.HEADSET_VOICE_STOP":
                    break;
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy, so a receiver that runs later sees a null instance.
        sInstance = null;
        super.onDestroy();
    }

    /**
     * warningType 0 is acted on only when code is 1; any other type continues whatever the code.
     * With show true it scans up to 100 running tasks. A task topped by the warning activity
     * finishes that activity's live instance. The first task that is not topped by it starts the
     * activity through a one-shot PendingIntent and stops the scan. With show false it only
     * finishes any live instance.
     */
    public void showWarningDialog(int warningType, int code, boolean show) {
        if (warningType == 0 && code != 1) {
            return;
        }

        if (show) {

            ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> Info = mActivityManager.getRunningTasks(100);
            if( !Info.isEmpty() ){
                int size = Info.size();
                for(int i=0; i<size; i++ ){
                    // Example: with tasks [warning, main], the first pass finishes the warning
                    // activity and the second starts it again, so the dialog is recreated.
                    if(Info.get(i).topActivity.getClassName().equals(Custom_WarningDialog.class.getName()) ){
                        Custom_WarningDialog activity = (Custom_WarningDialog) Custom_WarningDialog.activeInstance;
                        if(activity != null) {
                            activity.finish();
                        }
                    }
                    else{
                        try {
                            if (getInstance() != null) {
                                Intent intents = new Intent(getInstance(), Custom_WarningDialog.class);
                                // Request code 0 with FLAG_ONE_SHOT: the PendingIntent can be sent
                                // once, and sending it launches the activity from the service's
                                // context.
                                PendingIntent pendingIntent = PendingIntent.getActivity(getInstance(), 0, intents, PendingIntent.FLAG_ONE_SHOT);
                                pendingIntent.send();
                            }
                            break;
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }

        } else {
            Custom_WarningDialog activity = (Custom_WarningDialog) Custom_WarningDialog.activeInstance;
            if(activity != null) {
                activity.finish();
            }

        }
    }

    /**
     * The first switch turns the action into a type code, -1 for anything unmatched, and the
     * second switch acts on that code. The whole body sits in one try, so any exception thrown
     * while handling an event is logged instead of escaping the receiver.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Null for the adapter-wide state action, which carries no device. Only the ACL cases
            // read it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            try {

                int type = -1;

                switch (action) {
                    case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                        type = 1;
                        break;

                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        type = 0;
                        break;

                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        type = 2;
                        break;

                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        type = 3;
                        break;
                }

                switch (type) {
                    case 0:
                        // -1 when the extra is absent, which matches no state. Only STATE_OFF
                        // tears down the connection.
                        int stateBT = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        Log.d("USBTService", " ***** Service ACTION_STATE_CHANGED");
                        if(stateBT == BluetoothAdapter.STATE_OFF) {
                            // Disconnects only while CommandManager reports a live link, so a
                            // repeated STATE_OFF broadcast does not disconnect twice.
                            if(CommandManager.getInstance(USBTService.getInstance()).connected) {
                                Log.d("USBTService", " ***** Bluetooth Off / App disconnect");
                                CommandManager.getInstance(USBTService.getInstance()).disconnect();
                            }
                        }
                        break;

                    case 1:
                        Log.d("USBTService", " ***** Service ACTION_CONNECTION_STATE_CHANGED");
                        break;

                    case 2:
                        Log.d("USBTService", " ***** Service ACTION_ACL_CONNECTED");
                        // A connection starts only for devices whose name contains the fixed
                        // substring, and only while DeviceState shows no connection. A second
                        // matching device arriving while one is connected is logged and ignored.
                        if(device.getName().contains("EarStudio")) {

                            if(!DeviceState.getInstance().connected) {

                                Log.d("USBTService", " ***** Service App connect : " + device.getName());
                                CommandManager.getInstance(USBTService.getInstance()).connect(device);

                            }else {
                                Log.d("USBTService", " ***** Service App connect fail");
                            }
                        }
                        break;

                    case 3:
                        Log.d("USBTService", " ***** Service ACTION_ACL_DISCONNECTED");
                        // The disconnect applies only to the saved device. The name must match, a
                        // saved address must exist, and the device address must equal it, so
                        // dropping some other unit leaves the current link alone.
                        if(device.getName().contains("EarStudio") &&
                                DeviceUtils.getSavedAddress(USBTService.getInstance()) != null &&
                                    device.getAddress().equals(DeviceUtils.getSavedAddress(USBTService.getInstance()))) {

                            if(CommandManager.getInstance(USBTService.getInstance()).connected) {
                                Log.d("USBTService", " ***** Service App disconnect : " + device.getName());
                                CommandManager.getInstance(USBTService.getInstance()).disconnect();
                            }

                        }
                        break;

                    default:
                        // Type -1 lands here and logs the raw action string.
                        Log.d("USBTService", " ***** Service A2DP 알수없는 커맨드 : " + action);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Logs the current play settings as one analytics event. It does so only while CommandManager
     * is connected and audioIn is not 0. When audioIn is 1 it reports codec 5 and the USB volume.
     * Any other non-zero value reports the device's active codec and the phone's music stream
     * volume.
     */
    private BroadcastReceiver flurryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(CommandManager.getInstance(USBTService.getInstance()).connected) {

                AudioManager aManager = (AudioManager) getInstance().getSystemService(Context.AUDIO_SERVICE);

                Map<String, String> flurryMap = new HashMap<>();

                // Firmware version joined as major.minor.patch; for example, 1, 2 and 3 give
                // 1.2.3.
                String version = CommandManager.getInstance(getInstance()).versionMajor + "." + CommandManager.getInstance(getInstance()).versionMinor + "." +
                        CommandManager.getInstance(getInstance()).versionPatch;

                if(CommandManager.getInstance(getInstance()).audioIn != 0) {

                    flurryMap.put("outputMode", String.valueOf(CommandManager.getInstance(getInstance()).audioOutputType));
                    flurryMap.put("outputLock", String.valueOf(CommandManager.getInstance(getInstance()).singleEndedOutput));
                    flurryMap.put("analogVolume", String.valueOf(CommandManager.getInstance(getInstance()).sysVolume));

                    flurryMap.put("fwVersion", version);
                    flurryMap.put("dctLevel", String.valueOf(CommandManager.getInstance(getInstance()).dctLevel));
                    flurryMap.put("crossfeedLevel", String.valueOf(CommandManager.getInstance(getInstance()).crossfeedLevel));

                    flurryMap.put("filterOption", String.valueOf(CommandManager.getInstance(getInstance()).dacFilter));
                    flurryMap.put("osrOption", String.valueOf(CommandManager.getInstance(getInstance()).oversampleRate));

                    if(CommandManager.getInstance(getInstance()).audioIn == 1) {

                        flurryMap.put("activeCodec", String.valueOf(5)); // USB 일때 무조건 USB (5)
                        flurryMap.put("USB_digitalVolume", String.valueOf(CommandManager.getInstance(getInstance()).usbVolume));

                    } else {

                        flurryMap.put("activeCodec", String.valueOf(CommandManager.getInstance(getInstance()).activeCodec));
                        // In this branch the digital volume comes from Android's STREAM_MUSIC
                        // level, not from a value held by CommandManager.
                        flurryMap.put("BT_digitalVolume", String.valueOf(aManager.getStreamVolume(AudioManager.STREAM_MUSIC)));

                    }

                    FlurryAgent.logEvent("ESPlaySetting_v2", flurryMap);

                }
            }
        }
    };
}
