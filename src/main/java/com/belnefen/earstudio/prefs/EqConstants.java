/*
 * Names the two Q option codes as ints; AppConstants uses option 1 as its default Q.
 */
package com.belnefen.earstudio.prefs;

/**
 * The two EQ Q options, as sent with setGeqQ and reported back by the device (16-bit value).
 * Option 0 is Q 0.7071068 (1/√2) and option 1 is Q 1.4142137 (√2).
 */
public class EqConstants {
    public static final int Q_OPTION_0 = 0;
    public static final int Q_OPTION_1 = 1;
}
