/*
 * Packs an int into a byte array at a given offset and width, in either byte order.
 */
package com.belnefen.gaia.command;

/**
 * Writes numbers into command payloads.
 */
public class BitWriter {

    /**
     * Writes the low length bytes of value at buffer[offset], most significant byte first, or
     * least significant first when reverse is true. Negative values are two's complement, so
     * (short)-128 in 2 bytes gives FF 80.
     */
    public static void write(int value, byte[] buffer, int offset, int length, boolean reverse) {
        for (int i = 0; i < length; i++) {
            // For example, 0x1234 in 2 bytes: shifts of 8 then 0 give 12 34; with reverse, shifts
            // of 0 then 8 give 34 12.
            int shift = 8 * (reverse ? i : length - 1 - i);
            buffer[offset + i] = (byte) (value >> shift);
        }
    }
}
