/*
 * Tests GaiaCommandManager's GAIA link over a Robolectric Bluetooth socket to a fixed address.
 * connect resets process statics, grants the Bluetooth permission and keeps the socket's input
 * feeder and output sink. It also installs a handler that copies every message into received,
 * connects, and waits for Connected. Tests write device frames with feed and frame and read the
 * app's frames from sent. Because messages arrive from the app's reader thread, await and idle
 * pump the main looper until enough have been handled. disconnect closes the link after each test.
 */
package com.belnefen.gaia.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.host.Host;
import com.belnefen.gaia.command.GaiaCommandManager.GaiaMessageId;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GAIA link, driven through GaiaCommandManager with the device side played on the socket. */
@RunWith(RobolectricTestRunner.class)
public class GaiaLinkTest {

    private GaiaCommandManager gaia;
    /**
     * Message.obtain(msg) keeps a copy because the looper recycles each message after
     * handleMessage returns; only the main thread touches this list.
     */
    private final List<Message> received = new ArrayList<>();
    private OutputStream device;    // what the app reads
    private DataInputStream sent;   // what the app wrote

    @Before
    public void connect() throws Exception {
        // Clears the singletons an earlier test left before getInstance is called, so each test
        // gets a fresh manager.
        Host.newProcess();
        gaia = GaiaCommandManager.getInstance();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = remote.createRfcommSocketToServiceRecord(UUID.randomUUID());
        device = shadowOf(socket).getInputStreamFeeder();
        sent = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        gaia.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
        gaia.connect(remote);
        // Waits for the Connected message so every test starts on an open link.
        await(GaiaMessageId.Connected, 1);
    }

    @After
    public void disconnect() {
        gaia.disconnect();
    }

    @Test
    public void commandsLeaveAsFrames() throws Exception {
        gaia.requestBatteryStatus();
        gaia.setCrossfeedLevel(3);
        gaia.setMute(true);
        gaia.setVolume(-0.5f);
        // Every command frame has flags 0 and no checksum, and the frames appear in call order:
        // 0x0070 with no payload, 0x0120 with 3, 0x0111 with 1, and 0x0110 with -0.5 in 8.8 fixed
        // point (-0.5 × 256 = -128 = 0xFF80).
        byte[] frames = bytes(
                0xFF, 1, 0, 0, 0xA5, 0x5A, 0x00, 0x70,
                0xFF, 1, 0, 1, 0xA5, 0x5A, 0x01, 0x20, 3,
                0xFF, 1, 0, 1, 0xA5, 0x5A, 0x01, 0x11, 1,
                0xFF, 1, 0, 2, 0xA5, 0x5A, 0x01, 0x10, 0xFF, 0x80);
        byte[] got = new byte[frames.length];
        sent.readFully(got);
        assertArrayEquals(frames, got);
    }

    @Test
    public void reportsReachTheHandler() throws Exception {
        // The first payload byte is the status 0. The volumes are 8.8 fixed point: 0x0180 =
        // 384/256 = 1.5, 0xFF00 = -256/256 = -1.0, and 0x0000 = 0.
        feed(frame(0, 0xA55A, 0x8230, 0, 0x01, 0x80, 0xFF, 0x00, 0x00, 0x00),
                frame(0, 0xA55A, 0x8011, 0, 0x81, 0, 1, 2, 0xAA, 0xBB, 0xCC, 0, 0, 0, 0, 0, 0, 0));
        // The test counts on one DeviceStateInfo for each accepted report, so two here.
        await(GaiaMessageId.DeviceStateInfo, 2);
        assertVolumes(messages(GaiaMessageId.Volume).get(0), 1.5f, -1.0f, 0f);
        List<Message> lists = messages(GaiaMessageId.DeviceList);
        assertEquals(1, lists.size());
        // The bytes 0xAA 0xBB 0xCC come back joined into a single value.
        assertEquals(List.of(0x81L, 1L, 2L, 0xAABBCCL, 0L, 0L, 0L, 0L), lists.get(0).obj);
    }

    @Test
    public void droppedLinkReportsDisconnected() throws Exception {
        device.close();
        await(GaiaMessageId.Disconnected, 1);
        // The app did not ask for this disconnect, so isAppDisconnect must stay false.
        assertFalse(DeviceState.getInstance().connected);
        assertFalse(DeviceState.getInstance().isAppDisconnect);
    }

    @Test
    public void framesSplitOrJoinedAreAllRead() throws Exception {
        byte[] one = frame(0, 0xA55A, 0x8230, 0, 0x01, 0x00, 0, 0, 0, 0);
        byte[] two = frame(0, 0xA55A, 0x8230, 0, 0x02, 0x00, 0, 0, 0, 0);
        // Five bytes sent alone, then a sleep, let the reader take a partial header first.
        feed(Arrays.copyOf(one, 5));
        Thread.sleep(100);
        // The rest is frame one's last 9 bytes followed, at index 9, by all 14 bytes of frame two:
        // 23 bytes in one write. copyOfRange zero-pads past the end of one, and arraycopy fills
        // that space.
        byte[] rest = Arrays.copyOfRange(one, 5, one.length + two.length);
        System.arraycopy(two, 0, rest, one.length - 5, two.length);
        feed(rest);
        List<Message> volumes = await(GaiaMessageId.Volume, 2);
        // 0x0100 and 0x0200 in 8.8 fixed point are 1.0 and 2.0.
        assertVolumes(volumes.get(0), 1f, 0f, 0f);
        assertVolumes(volumes.get(1), 2f, 0f, 0f);
    }

    @Test
    public void onlyIntactSuccessReportsOfTheVendorGetThrough() throws Exception {
        byte[] badSum = frame(1, 0xA55A, 0x8230, 0, 0x03, 0x00, 0, 0, 0, 0);
        // Flipping bits of the checksum byte breaks it; the payload 0x0300 would show up as volume
        // 3 if the frame were accepted.
        badSum[badSum.length - 1] ^= 0x55;
        feed(bytes(0x12, 0xFF, 0x02, 0x00),                                 // garbage
                badSum,
                frame(0, 0x000A, 0x8230, 0, 0x04, 0x00, 0, 0, 0, 0),        // other vendor
                frame(0, 0xA55A, 0x8230, 5, 0x05, 0x00, 0, 0, 0, 0),        // INVALID_PARAMETER
                frame(1, 0xA55A, 0x8230, 0, 0x06, 0x00, 0, 0, 0, 0));       // good checksum
        // One DeviceStateInfo and a single Volume of 6 show that every earlier input was dropped
        // and the reader still found the last frame.
        await(GaiaMessageId.DeviceStateInfo, 1);
        List<Message> volumes = messages(GaiaMessageId.Volume);
        assertEquals(1, volumes.size());
        assertVolumes(volumes.get(0), 6f, 0f, 0f);
    }

    @Test
    public void volumeReportReachesCommandManager() throws Exception {
        CommandManager cm = CommandManager.getInstance(RuntimeEnvironment.getApplication());
        // Replaces the test handler, so received gets nothing more; the poll runs up to 500 times
        // at 10 ms each.
        gaia.setHandler(cm.createHandler());
        feed(frame(0, 0xA55A, 0x8230, 0, 0x01, 0x80, 0, 0, 0, 0));
        for (int i = 0; i < 500 && cm.sysVolume != 1.5f; i++) idle();
        assertEquals(1.5f, cm.sysVolume, 0f);
    }

    /** Writes as the device; flush wakes the app's reader at once. */
    private void feed(byte[]... frames) throws IOException {
        for (byte[] f : frames) device.write(f);
        device.flush();
    }

    /** A device frame: SOF, version 1, flags, length, vendor, command, payload, XOR if flags bit 0. */
    private static byte[] frame(int flags, int vendor, int command, int... payload) {
        // n counts the header plus the payload; the status byte is part of the payload and is
        // included in the length byte.
        int n = 8 + payload.length;
        byte[] f = new byte[n + (flags & 1)];
        byte[] head = bytes(0xFF, 1, flags, payload.length, vendor >> 8, vendor, command >> 8, command);
        System.arraycopy(head, 0, f, 0, 8);
        System.arraycopy(bytes(payload), 0, f, 8, payload.length);
        if ((flags & 1) != 0) {
            // Example: frame(1, ...) with six payload values has n = 14 and a 15-byte array, and
            // f[14] becomes the XOR of bytes 0 to 13.
            for (int i = 0; i < n; i++) f[n] ^= f[i];
        }
        return f;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low 8 bits, so 0xFF becomes -1, and in frame, vendor >> 8 yields the
        // high byte.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static void assertVolumes(Message msg, float... volumes) {
        // Only the first volumes.length entries are compared, and they must match exactly.
        Float[] got = (Float[]) msg.obj;
        for (int i = 0; i < volumes.length; i++) assertEquals(volumes[i], got[i], 0f);
    }

    private List<Message> messages(GaiaMessageId id) {
        List<Message> found = new ArrayList<>();
        // Matches what against the enum's ordinal, so this relies on the manager sending ordinals
        // as message ids.
        for (Message m : received) if (m.what == id.ordinal()) found.add(m);
        return found;
    }

    private static void idle() throws InterruptedException {
        // The sleep gives the reader thread time to post before the looper runs.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until count messages of id have arrived from the reader thread. */
    private List<Message> await(GaiaMessageId id, int count) throws InterruptedException {
        // Allows at least 5 s of 10 ms sleeps; checking the exact count makes extra messages fail
        // as well.
        for (int i = 0; i < 500 && messages(id).size() < count; i++) idle();
        assertEquals(count, messages(id).size());
        return messages(id);
    }
}
