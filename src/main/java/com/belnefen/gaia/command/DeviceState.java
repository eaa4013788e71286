/*
 * Owns the single RFCOMM link to the device and the framing of its protocol. connect creates the
 * socket and starts a reader thread. That thread connects, reports CONNECTED, then cuts incoming
 * bytes into frames and posts each one as a PACKET until the stream ends. sendPacket frames and
 * writes commands from any thread. socket, out and connected change only under the instance lock,
 * and close reports whether the caller was the one to end a given socket, so each link reports its
 * end only once.
 */
package com.belnefen.gaia.command;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.belnefen.gaia.core.command.GaiaError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The link to the device: one RFCOMM socket, shared by the whole app. Events go to the handler
 * given to setHandler as Message.what = TransportEvent ordinal.
 *
 * A frame is: 0xFF, version 0x01, flags, payload length, vendor id (2 bytes), command id
 * (2 bytes), payload, and a checksum byte when flags bit 0 is set (XOR of all the bytes before
 * it). Multi-byte fields are big-endian. Frames sent by the app carry no checksum.
 */
public class DeviceState {

    public enum TransportEvent {
        PACKET,
        CONNECTED,
        DISCONNECTED,
        ERROR,
        STREAM;

        /**
         * Cached once, because values() returns a new array on every call.
         */
        private static final TransportEvent[] VALUES = values();
        /**
         * Maps a Message.what back to its event; an index outside the enum gives null.
         */
        public static TransportEvent fromIndex(int i) {
            return (i >= 0 && i < VALUES.length) ? VALUES[i] : null;
        }
    }

    public enum TransportType {
        BT_SPP
    }

    /**
     * The standard Bluetooth Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int SOF = 0xFF;
    private static final int VERSION = 0x01;
    private static final int FLAG_CHECKSUM = 0x01;
    /**
     * The fixed part of a frame before the payload: start byte, version, flags, length, vendor id
     * and command id.
     */
    private static final int HEADER = 8;
    /**
     * The largest frame: the header, a payload of up to 255 bytes (the length field is one byte)
     * and a checksum byte.
     */
    private static final int MAX_FRAME = HEADER + 255 + 1;

    private static DeviceState instance = null;

    /**
     * volatile because the reader thread sets it while other threads read it.
     */
    public volatile boolean connected = false;
    // true when the app cut the link, false from the next connect
    public volatile boolean isAppDisconnect = false;

    private Handler handler;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;
    private Thread reader;

    public static synchronized DeviceState getInstance() {
        if (instance == null) {
            instance = new DeviceState();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothDevice getConnectedDevice() {
        // Returns null while not connected, whereas getDevice still returns the last device after
        // the link drops.
        return connected ? device : null;
    }

    /**
     * Opens the link on a new thread, which then reads the device's frames. A call while a link is
     * open or opening is ignored.
     */
    public synchronized void connect(BluetoothDevice device, TransportType type) {
        // socket is set before the reader starts and cleared only by close, so a second connect is
        // also ignored while the first is still connecting.
        if (socket != null) {
            log("connect ignored, a link is open");
            return;
        }
        this.device = device;
        isAppDisconnect = false;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            // socket stays null here, so a later connect can try again.
            report(TransportEvent.ERROR, new GaiaError(GaiaError.Type.CONNECTION_FAILED, e));
            return;
        }
        // Handed to the reader so it works on this socket even after the field is cleared or
        // replaced.
        final BluetoothSocket s = socket;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                listen(s);
            }
        }, "DeviceState reader");
        reader.start();
    }

    public synchronized void disconnect() {
        isAppDisconnect = true;
        // With no link open nothing is closed, but DISCONNECTED is still reported.
        if (socket != null) {
            // Closing makes the reader's blocked connect or read end with an IOException. The
            // reader's own close then returns false, so DISCONNECTED is reported once, here.
            close(socket);
            reader.interrupt();
        }
        report(TransportEvent.DISCONNECTED, null);
    }

    public void sendPacket(int vendorId, int commandId) {
        // An empty payload gives length 0 and an 8-byte frame.
        sendPacket(vendorId, commandId, new byte[0]);
    }

    public void sendPacket(int vendorId, int commandId, char value) {
        // Only the low 8 bits of the char are sent.
        sendPacket(vendorId, commandId, new byte[] { (byte) value });
    }

    public void sendPacket(int vendorId, int commandId, boolean value) {
        sendPacket(vendorId, commandId, new byte[] { (byte) (value ? 1 : 0) });
    }

    public synchronized void sendPacket(int vendorId, int commandId, byte[] payload) {
        // Because the instance lock is held, close cannot clear out between this check and the
        // write.
        if (out == null) {
            log("not connected, command " + commandId + " dropped");
            return;
        }
        // For example, a 2-byte payload gives a 10-byte frame: FF 01 00 02, then vendor id,
        // command id and payload. The flags byte stays 0, so no checksum is added.
        byte[] frame = new byte[HEADER + payload.length];
        frame[0] = (byte) SOF;
        frame[1] = VERSION;
        frame[3] = (byte) payload.length;
        BitWriter.write(vendorId, frame, 4, 2, false);
        BitWriter.write(commandId, frame, 6, 2, false);
        System.arraycopy(payload, 0, frame, HEADER, payload.length);
        try {
            out.write(frame);
        } catch (IOException e) {
            report(TransportEvent.ERROR, new GaiaError(GaiaError.Type.SEND_FAILED, e));
        }
    }

    private void listen(BluetoothSocket s) {
        InputStream in;
        try {
            // Blocks until the link is up or fails; if disconnect closes the socket meanwhile,
            // this call fails.
            s.connect();
            in = s.getInputStream();
            synchronized (this) {
                if (socket != s) return;  // cut by the app while connecting
                out = s.getOutputStream();
                connected = true;
            }
        } catch (IOException e) {
            // Reports ERROR only if this socket was still the open link. After a disconnect, close
            // returns false and the failure stays silent.
            if (close(s)) report(TransportEvent.ERROR, new GaiaError(GaiaError.Type.CONNECTION_FAILED, e));
            return;
        }
        report(TransportEvent.CONNECTED, null);

        // Bytes not yet parsed stay at the start of data; a partial frame is shorter than
        // MAX_FRAME, so there is always room to read.
        byte[] data = new byte[MAX_FRAME + 1024];
        int count = 0;
        try {
            int n;
            // Reads into the free space after the leftover bytes; parse returns the new leftover
            // count.
            while ((n = in.read(data, count, data.length - count)) != -1) {
                count = parse(data, count + n);
            }
        } catch (IOException e) {
            log("read ended: " + e);
        }
        // End of stream and read errors both end here. DISCONNECTED is reported only if the app
        // had not already closed this link.
        if (close(s)) report(TransportEvent.DISCONNECTED, null);
    }

    /**
     * Reports each whole frame in data[0..count) and returns how many bytes are left, moved to
     * the start. Bytes before a 0xFF followed by the version are skipped; a frame with a wrong
     * checksum is dropped.
     */
    private int parse(byte[] data, int count) {
        int start = 0;
        while (true) {
            while (start < count && (data[start] & 0xFF) != SOF) start++;
            // With fewer bytes than a header left, they are kept for the next read.
            if (count - start < HEADER) break;
            if (data[start + 1] != VERSION) {
                // A 0xFF not followed by version 0x01 is skipped one byte at a time, so a stray
                // 0xFF in the data cannot stall parsing.
                start++;
                continue;
            }
            boolean hasChecksum = (data[start + 2] & FLAG_CHECKSUM) != 0;
            int length = data[start + 3] & 0xFF;
            // For example, length 3 with the checksum flag gives 8 + 3 + 1 = 12 bytes.
            int size = HEADER + length + (hasChecksum ? 1 : 0);
            if (count - start < size) break;

            byte sum = 0;
            // XORs every byte except the last; for a frame without a checksum the result is
            // unused.
            for (int i = start; i < start + size - 1; i++) sum ^= data[i];
            if (!hasChecksum || sum == data[start + size - 1]) {
                // Big-endian, so the bytes 0x00 0x0A give 10.
                int vendorId = (data[start + 4] & 0xFF) << 8 | data[start + 5] & 0xFF;
                int commandId = (data[start + 6] & 0xFF) << 8 | data[start + 7] & 0xFF;
                byte[] payload = new byte[length];
                System.arraycopy(data, start + HEADER, payload, 0, length);
                report(TransportEvent.PACKET, new GaiaPacket(vendorId, commandId, payload));
            } else {
                log("checksum error, frame dropped");
            }
            // A frame with a bad checksum is skipped by its full stated size, not rescanned from
            // its next byte.
            start += size;
        }
        // Moves the unparsed tail (a partial frame, or less than a header) to the front; when
        // everything was parsed, nothing moves.
        System.arraycopy(data, start, data, 0, count - start);
        return count - start;
    }

    /**
     * Closes s if it is still the open link; false when the link was already closed or replaced.
     */
    private synchronized boolean close(BluetoothSocket s) {
        // The reader and disconnect may both try to close the same socket, and only the first gets
        // true.
        if (socket != s) return false;
        try {
            s.close();
        } catch (IOException e) {
            log("close: " + e);
        }
        // Cleared even if closing threw, so connect can open a new link.
        socket = null;
        out = null;
        connected = false;
        return true;
    }

    private void report(TransportEvent event, Object obj) {
        // The event's ordinal becomes Message.what, which TransportEvent.fromIndex reads back.
        // With no handler set, this line throws.
        handler.obtainMessage(event.ordinal(), obj).sendToTarget();
    }

    private void log(String message) {
        Log.d("DEVTAG DeviceState", message);
    }
}
