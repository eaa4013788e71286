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

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;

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
}
