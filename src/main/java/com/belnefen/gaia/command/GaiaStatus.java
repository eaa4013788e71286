/*
 * Maps the status byte of a device acknowledgement to a named code by its ordinal.
 */
package com.belnefen.gaia.command;

/**
 * Status byte of an acknowledgement from the device.
 */
public class GaiaStatus {

    /**
     * Ordinals 0 to 7 are the status byte values; any other byte gives UNKNOWN.
     */
    public enum StatusCode {
        SUCCESS,
        NOT_SUPPORTED,
        NOT_AUTHENTICATED,
        INSUFFICIENT_RESOURCES,
        AUTHENTICATING,
        INVALID_PARAMETER,
        INCORRECT_STATE,
        IN_PROGRESS,
        UNKNOWN;

        /**
         * values() builds a new array on every call, so it is built once here.
         */
        private static final StatusCode[] VALUES = values();
        public static StatusCode fromIndex(int i) {
            // UNKNOWN.ordinal() is 8, so 0 to 7 map directly and 8, 255 or a negative value give
            // UNKNOWN. A code added before UNKNOWN widens the accepted range.
            return (i >= 0 && i < UNKNOWN.ordinal()) ? VALUES[i] : UNKNOWN;
        }
    }
}
