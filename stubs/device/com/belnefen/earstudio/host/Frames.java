/*
 * Frame helpers for the stand-in for the audio device (StandInDevice): the GAIA-over-SPP frames
 * the app's transport writes and reads. A frame is start byte 0xFF, version 0x01, flags (bit 0:
 * a one-byte XOR checksum follows the payload), payload length (1 byte), vendor id (2 bytes),
 * command id (2 bytes), payload. Multi-byte values are big-endian.
 */
package com.belnefen.earstudio.host;

import java.io.ByteArrayOutputStream;

final class Frames {

    static final int VENDOR = 0xA55A;
    static final int HEADER = 8;

    private Frames() {
    }

    /**
     * The device's report: the acknowledgement of the command id (id | 0x8000) whose payload is
     * status 0x00 (success) followed by data. Sent without a checksum.
     */
    static byte[] ack(int command, byte[] data) {
        int ackId = command | 0x8000;
        byte[] frame = new byte[HEADER + 1 + data.length];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x01;
        frame[2] = 0x00;
        frame[3] = (byte) (1 + data.length);
        frame[4] = (byte) (VENDOR >> 8);
        frame[5] = (byte) VENDOR;
        frame[6] = (byte) (ackId >> 8);
        frame[7] = (byte) ackId;
        frame[8] = 0x00;
        System.arraycopy(data, 0, frame, HEADER + 1, data.length);
        return frame;
    }

    /**
     * Size of the whole frame that starts at buf[off] when all of it is in buf[off..len), else 0.
     */
    static int length(byte[] buf, int off, int len) {
        if (len - off < HEADER)
            return 0;
        int size = HEADER + (buf[off + 3] & 0xFF) + ((buf[off + 2] & 0x01) != 0 ? 1 : 0);
        return len - off >= size ? size : 0;
    }

    static int vendor(byte[] frame, int off) {
        return u16(frame, off + 4);
    }

    static int command(byte[] frame, int off) {
        return u16(frame, off + 6);
    }

    static int u16(byte[] buf, int i) {
        return (buf[i] & 0xFF) << 8 | (buf[i + 1] & 0xFF);
    }

    /** Signed 8.8 fixed point (dB) at buf[i..i+1]: 0xFF80 is -0.5. */
    static float fixed88(byte[] buf, int i) {
        return (short) u16(buf, i) / 256.0f;
    }

    /** The same conversion the app sends with: truncated toward zero. */
    static int fixed88(float db) {
        return (short) (db * 256);
    }

    /** Report data, written byte by byte, big-endian. */
    static final class Data {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Data put8(int value) {
            out.write(value);
            return this;
        }

        Data put16(int value) {
            out.write(value >> 8);
            out.write(value);
            return this;
        }

        Data put32(int value) {
            put16(value >> 16);
            return put16(value);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
