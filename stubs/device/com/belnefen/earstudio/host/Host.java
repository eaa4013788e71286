/*
 * The phone host's part under Robolectric, shared by the tests and the start: does what the
 * phone's user and system would have done before the app looks for its device. Grants
 * BLUETOOTH_CONNECT, pairs one device named like the app looks for ("EarStudio..."), and puts the
 * stand-in for the audio device (StandInDevice) on the other end of the shared Bluetooth socket.
 */
package com.belnefen.earstudio.host;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.belnefen.earstudio.activity.IntroActivity;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.device.DeviceFragment;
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
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        advance(500);
        Intent next = shadowOf(intro).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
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
     * after 5 s of real time.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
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
        MainActivity main = startApp();
        waitFor(() -> device.received.contains(0x50) && CommandManager.getInstance(main).connected);
        waitFor(() -> true);
        return main;
    }

    private static void newProcess() {
        clear(CommandManager.class, "instance");
        clear(GaiaCommandManager.class, "instance");
        clear(DeviceState.class, "instance");
        clear(USBTService.class, "sInstance");
        CommandManager.deviceList.clear();
        DeviceFragment.firmwareDialogShown = false;
    }

    private static void clear(Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
