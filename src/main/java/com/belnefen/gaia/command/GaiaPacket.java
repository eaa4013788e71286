/*
 * Wraps one packet from the device as a vendor id, a raw command id and a payload, and reads
 * big-endian fields out of the payload. getShort is built on getByte and getInt on getShort, so
 * any read that runs past the end of the payload gets 0 bytes instead of throwing.
 */
package com.belnefen.gaia.command;

/**
 * A packet received from the device. In an acknowledgement (bit 15 of the command id set), payload
 * byte 0 is the status, so data starts at index 1. Indices are payload indices, and reads past the
 * end give 0.
 */
public class GaiaPacket {

    private final int vendorId;
    private final int commandId;
    private final byte[] payload;

    GaiaPacket(int vendorId, int commandId, byte[] payload) {
        this.vendorId = vendorId;
        this.commandId = commandId;
        this.payload = payload;
    }

    public int getVendorId() {
        return vendorId;
    }

    /**
     * The command id without the acknowledgement bit, so a reply carries the id of its request.
     */
    public int getCommand() {
        return commandId & 0x7FFF;
    }

    public boolean hasStatus() {
        // Needs both the acknowledgement bit and at least one payload byte, and getStatus reads
        // payload[0] without this check, so call this first.
        return (commandId & 0x8000) != 0 && payload.length > 0;
    }

    public GaiaStatus.StatusCode getStatus() {
        // Masking turns the signed byte into 0..255, so a byte of 0xFF gives 255 and therefore
        // UNKNOWN.
        return GaiaStatus.StatusCode.fromIndex(payload[0] & 0xFF);
    }

    /**
     * The whole payload, status byte included.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Signed: 0xE2 gives -30.
     */
    public int getByte(int i) {
        return i < payload.length ? payload[i] : 0;
    }

    /**
     * Unsigned 16 bits, big-endian: FF 80 gives 65408.
     */
    public int getShort(int i) {
        return (getByte(i) & 0xFF) << 8 | getByte(i + 1) & 0xFF;
    }

    /**
     * 32 bits, big-endian.
     */
    public int getInt(int i) {
        // Each getShort is already 0..65535, so the OR does not sign-extend: 00 00 01 00 gives
        // 256, and FF FF FF FF gives -1.
        return getShort(i) << 16 | getShort(i + 2);
    }
}
