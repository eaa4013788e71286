/*
 * The phone host's part under Robolectric, shared by the tests and the start: does what the
 * phone's user and system would have done before the app looks for its device. Grants
 * BLUETOOTH_CONNECT, pairs one device named like the app looks for ("EarStudio..."), and puts the
 * stand-in for the audio device (StandInDevice) on the other end of the shared Bluetooth socket.
 */
package com.belnefen.earstudio.host;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belnefen.earstudio.activity.IntroActivity;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.device.DeviceFragment;
import com.belnefen.earstudio.dialog.Custom_AuthenDialog;
import com.belnefen.earstudio.device.EqualizerFragment;
import com.belnefen.earstudio.service.USBTService;
import com.belnefen.gaia.command.DeviceState;
import com.belnefen.gaia.command.GaiaCommandManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    public static final String DEVICE_NAME = "EarStudio Stand-in";
    public static final String DEVICE_ADDRESS = "00:1A:7D:DA:71:13";

    private Host() {
    }

    /**
     * Pairs the device and switches its stand-in on; the paired BluetoothDevice is
     * standIn.bluetoothDevice.
     */
    public static StandInDevice pairDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(DEVICE_ADDRESS);
        shadowOf(device).setName(DEVICE_NAME);
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
        StandInDevice standIn = new StandInDevice(device);
        standIn.start();
        return standIn;
    }

    /**
     * Starts the app as the launcher does: IntroActivity, then the MainActivity it opens after its
     * 500 ms splash. The app's process-wide singletons left by an earlier test in this JVM are
     * cleared first, as a new process would have them.
     */
    public static MainActivity startApp() {
        newProcess();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new TopActivity());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        advance(500);
        Intent next = shadowOf(intro).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The system creates the service MainActivity starts (USBTService shows the jack warning).
        Robolectric.buildService(USBTService.class, shadowOf(main.getApplication()).getNextStartedService()).create();
        return main;
    }

    /**
     * The system's running-task list as the app reads it (getRunningTasks): one task, topped by
     * the activity resumed last.
     */
    private static final class TopActivity implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = activity.getComponentName();
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /** The system's broadcast that the paired device's Bluetooth link came up. */
    public static void aclConnected(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the app's clock on by this many milliseconds, running what falls due. */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main thread while the device's thread answers, until the condition holds; fails
     * after 10 s of real time.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app with the stand-in confirming, and waits until the state pull is done. */
    public static MainActivity startConnected(StandInDevice device) {
        device.autoConfirm = true;
        int from = device.received.size();
        MainActivity main = startApp();
        waitFor(() -> device.received.lastIndexOf(0x50) >= from && CommandManager.getInstance(main).connected);
        settle(device);
        return main;
    }

    /**
     * Waits until the app's reader has taken all the device sent, and lets it hand that to the
     * main thread.
     */
    public static void settle(StandInDevice device) {
        waitFor(device::drained);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Clears the app's process-wide singletons and static state left by an earlier test in this
     * JVM, as a new process would have them.
     */
    public static void newProcess() {
        // Unlike a new process, only the statics named below are reset; any other static state in
        // the app keeps whatever an earlier test in this JVM left.
        clear(CommandManager.class, "instance");
        clear(GaiaCommandManager.class, "instance");
        DeviceState link = (DeviceState) clear(DeviceState.class, "instance");
        if (link != null) {
            // The link an earlier test left reports to nobody now: its managers are gone.
            Handler reports = (Handler) read(link, "handler");
            link.setHandler(new Handler(Looper.getMainLooper()));
            if (reports != null)
                reports.removeCallbacksAndMessages(null);
        }
        clear(USBTService.class, "sInstance");
        clear(LocalBroadcastManager.class, "mInstance");
        CommandManager.deviceList.clear();
        DeviceFragment.firmwareDialogShown = false;
        Custom_AuthenDialog.activeInstance = null;
        // The equalizer page's first layout loads the user presets; flat is the preset at start.
        set(EqualizerFragment.class, "firstLayout", true);
        EqualizerFragment.currentPresetTag = 7;
    }

    private static void set(Class<?> owner, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the static field to null; returns what it held. */
    private static Object clear(Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            Object old = f.get(null);
            f.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object read(Object owner, String field) {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
