/*
 * Pairs one kind of link failure with an optional cause, and shows them together through toString.
 */
package com.belnefen.gaia.core.command;

/**
 * A failure of the link to the device. DeviceState sends it as the obj of its ERROR event.
 */
public class GaiaError {

    public enum Type {
        CONNECTION_FAILED,
        SEND_FAILED
    }

    private final Type type;
    private final Throwable cause;

    public GaiaError(Type type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    @Override
    public String toString() {
        // A null cause prints only the type, such as SEND_FAILED. Otherwise the cause's own
        // toString follows in parentheses.
        return type + (cause != null ? " (" + cause + ")" : "");
    }
}
