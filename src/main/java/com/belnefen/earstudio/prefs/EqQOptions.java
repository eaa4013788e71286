/*
 * Gives option 0 the name the equalizer screen uses, with the same value.
 */
package com.belnefen.earstudio.prefs;

/**
 * Q option values as the equalizer screen names them. Q_LOW is the 0.7071068 Q.
 */
public class EqQOptions {
    public static final int Q_LOW = EqConstants.Q_OPTION_0;
}
