/*
 * Holds the mic level table and five static gain arrays: one per user slot and one for the custom
 * setting. computeGains hands these out by preset id. The arrays are shared by reference, because
 * setters store the caller's array and computeGains returns that same array, so a later change by
 * either side shows in both. All five start as eleven zeros.
 */
package com.belnefen.earstudio.prefs;

/**
 * Lookup tables for the volume and EQ screens: the mic level per step, and the gains of the user
 * and custom EQ settings (index 0 is the preamp, 1 to 10 the bands).
 */
public class VolumeTable {

    /**
     * Mic level in dB for each step (seek bar progress / 10, steps 0 to 22). The grid labels fix
     * step 0 at -27.0, step 11 (the default) at 6.0 and step 22 at 39.5 dB; the steps are 3 dB
     * apart except the last one. The mic boost adds 21 dB on top.
     */
    public static final float[] MIC_LEVELS = {
            -27.0f, -24.0f, -21.0f, -18.0f, -15.0f, -12.0f, -9.0f, -6.0f, -3.0f, 0.0f, 3.0f, 6.0f,
            9.0f, 12.0f, 15.0f, 18.0f, 21.0f, 24.0f, 27.0f, 30.0f, 33.0f, 36.0f, 39.5f
    };

    // The same table under the name the ambient and misc screens use.
    public static final float[] values = MIC_LEVELS;

    /**
     * These arrays are static, so stored gains last for the life of the process and are shared by
     * every screen. Nothing here saves them to disk.
     */
    private static float[] user1Gains = new float[11];
    private static float[] user2Gains = new float[11];
    private static float[] user3Gains = new float[11];
    private static float[] user4Gains = new float[11];
    private static float[] currentGains = new float[11];

    /**
     * Stores the caller's array itself, which should hold eleven values with the preamp first.
     */
    public static void setUser1Gains(float[] gains) {
        user1Gains = gains;
    }

    public static void setUser2Gains(float[] gains) {
        user2Gains = gains;
    }

    public static void setUser3Gains(float[] gains) {
        user3Gains = gains;
    }

    public static void setUser4Gains(float[] gains) {
        user4Gains = gains;
    }

    // The sliders as last moved by hand (preset id 99, custom).
    public static void setCurrentGains(float[] gains) {
        currentGains = gains;
    }

    /**
     * Preamp and band gains of a preset id. User slots 22 to 25 and custom 99 return their stored
     * gains; a built-in preset (0 to 21, 7 is flat) takes the engine's ten levels with a 0 dB
     * preamp. The gains do not depend on geqQ; the Q only shapes the drawn curve.
     */
    public static float[] computeGains(int presetId, float[] presetLevels, int geqQ) {
        // For example, id 23 returns user2Gains. Id 3 with ten levels gives an eleven-entry array
        // whose index 0 is 0 dB and whose indexes 1 to 10 are the levels.
        switch (presetId) {
            case 22:
                return user1Gains;
            case 23:
                return user2Gains;
            case 24:
                return user3Gains;
            case 25:
                return user4Gains;
            case 99:
                return currentGains;
            default:
                // The default case covers every other id, not just 0 to 21, and builds a fresh
                // array on each call.
                float[] gains = new float[presetLevels.length + 1];
                System.arraycopy(presetLevels, 0, gains, 1, presetLevels.length);
                return gains;
        }
    }
}
