package com.belnefen.earstudio.prefs;

/**
 * Factory defaults for the device state. The arrays are handed out by reference and written to by
 * their holders (CommandManager, EqualizerFragment), so they are not constant contents.
 */
public class AppConstants {

    // AAC, aptX, aptX HD all on.
    public static final boolean[] DEFAULT_AUDIO_CODECS = {true, true, true};

    // Older firmware is fixed to Q option 1, so that is the default.
    public static final int DEFAULT_GEQ_Q = EqConstants.Q_OPTION_1;

    // enable, shortcut key, preamp, gain, ratio; the same values the remove-device reset writes.
    public static final int[] DEFAULT_AMBIENT_PARAMS = {1, 0, 0, 11, 50};

    // Ten band gains, all 0 dB.
    public static final float[] DEFAULT_GAIN = new float[10];
}
