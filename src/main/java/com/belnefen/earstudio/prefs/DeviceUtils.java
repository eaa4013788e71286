/*
 * Reads and writes the app's stored settings, all in one private SharedPreferences file that is
 * opened afresh on each call. Every setter uses apply, so later getters see the new value at once
 * while the disk write finishes in the background. Defaults live in the getters, so a key never
 * written reads as its default (0, false, 32 ohms, 100 dB, "User n"). EQ preset gains are stored
 * as comma-joined text under a key the caller chooses.
 */
package com.belnefen.earstudio.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept on the phone, in one SharedPreferences file. Several getters read the same
 * preference under different names; each group below shares one key.
 *
 * The saved device address has three states the callers tell apart: null (no device was ever
 * saved), "" (the device was removed, so the controls stay editable with demo values) and a MAC
 * address (the last authenticated device).
 */
public class DeviceUtils {

    private static final String PREFS_NAME = "device_prefs";

    private static final String KEY_SAVED_ADDRESS = "saved_address";
    private static final String KEY_DEVICE_STATE = "device_state";
    private static final String KEY_DEVICE_OPTION = "device_option";
    private static final String KEY_ESTIMATION_MODE = "estimation_mode";
    private static final String KEY_IMPEDANCE = "impedance";
    private static final String KEY_SENSITIVITY = "sensitivity";
    private static final String KEY_FW_CHECK_HIDDEN = "fw_check_hidden";
    private static final String KEY_FW_CHECK_CODE = "fw_check_code";
    private static final String KEY_QUICK_GUIDE_SHOWN = "quick_guide_shown";
    private static final String KEY_PRESET_NAME = "preset_name_";

    /**
     * The file name alone selects the file, so any Context gives the same settings.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Saved device address

    /**
     * Unlike the other address getters this one never returns null: "" stands for "none saved",
     * so onAuthenConnected can compare it with the connected address on the first connection.
     */
    public static String getSavedAddress(Context context) {
        return prefs(context).getString(KEY_SAVED_ADDRESS, "");
    }

    /**
     * Passing "" marks the device as removed, and getSavedDevice then returns "" rather than null.
     */
    public static void setSavedAddress(Context context, String address) {
        prefs(context).edit().putString(KEY_SAVED_ADDRESS, address).apply();
    }

    // Remove device stores "" here.
    public static void setSavedDevice(Context context, String address) {
        setSavedAddress(context, address);
    }

    /**
     * Uses the same key as getSavedAddress but defaults to null, so callers can tell "never saved"
     * apart from "removed" ("").
     */
    public static String getSavedDevice(Context context) {
        return prefs(context).getString(KEY_SAVED_ADDRESS, null);
    }

    /**
     * This getter and the next three are plain aliases of getSavedDevice, null default included.
     */
    public static String getSavedDeviceAddress(Context context) {
        return getSavedDevice(context);
    }

    public static String getSavedDeviceId(Context context) {
        return getSavedDevice(context);
    }

    public static String getDeviceAddress(Context context) {
        return getSavedDevice(context);
    }

    public static String getLastDeviceAddress(Context context) {
        return getSavedDevice(context);
    }

    // Connection state; 0 means no device

    public static void setDeviceState(Context context, int state) {
        prefs(context).edit().putInt(KEY_DEVICE_STATE, state).apply();
    }

    /**
     * Reads the value that setDeviceState writes, under a different name.
     */
    public static int getConnectionState(Context context) {
        return prefs(context).getInt(KEY_DEVICE_STATE, 0);
    }

    // Option the device asked for when authenticated, sent back on the next connection

    public static int getDeviceOption(Context context) {
        // Reads 0 until setDeviceOption has run once.
        return prefs(context).getInt(KEY_DEVICE_OPTION, 0);
    }

    public static void setDeviceOption(Context context, int option) {
        prefs(context).edit().putInt(KEY_DEVICE_OPTION, option).apply();
    }

    // Output-level estimation: 0 off, 1 line level (Vrms, dBu, dBV), 2 headphone (Vrms, mW, dB SPL)

    public static void setEstimationMode(Context context, int mode) {
        prefs(context).edit().putInt(KEY_ESTIMATION_MODE, mode).apply();
    }

    public static int getEstimationMode(Context context) {
        return prefs(context).getInt(KEY_ESTIMATION_MODE, 0);
    }

    /**
     * Alias of getEstimationMode; both read the same key.
     */
    public static int getEstimationType(Context context) {
        return getEstimationMode(context);
    }

    // Headphone impedance in ohms (8..600)

    public static void setImpedance(Context context, float ohm) {
        prefs(context).edit().putFloat(KEY_IMPEDANCE, ohm).apply();
    }

    public static float getImpedance(Context context) {
        // Reads 32 ohms until the user sets a value. The 8..600 range is not enforced here, so
        // callers must keep to it.
        return prefs(context).getFloat(KEY_IMPEDANCE, 32.0f);
    }

    /**
     * Alias of getImpedance.
     */
    public static float getLoadImpedance(Context context) {
        return getImpedance(context);
    }

    // Headphone sensitivity in dB (80..120)

    public static void setSensitivity(Context context, float db) {
        prefs(context).edit().putFloat(KEY_SENSITIVITY, db).apply();
    }

    public static float getSensitivity(Context context) {
        // Reads 100 dB until set. As with impedance, the range is left to the caller.
        return prefs(context).getFloat(KEY_SENSITIVITY, 100.0f);
    }

    /**
     * Alias of getSensitivity.
     */
    public static float getSensitivityDb(Context context) {
        return getSensitivity(context);
    }

    // Firmware check prompt: "don't show again" sets the flag and stores the code 20002

    public static void setFwCheckHidden(Context context, boolean hidden) {
        prefs(context).edit().putBoolean(KEY_FW_CHECK_HIDDEN, hidden).apply();
    }

    public static boolean isFwCheckHidden(Context context) {
        return prefs(context).getBoolean(KEY_FW_CHECK_HIDDEN, false);
    }

    public static void setFwCheckCode(Context context, int code) {
        prefs(context).edit().putInt(KEY_FW_CHECK_CODE, code).apply();
    }

    public static int getFwCheckCode(Context context) {
        return prefs(context).getInt(KEY_FW_CHECK_CODE, 0);
    }

    // Quick guide, shown once per install

    public static boolean isQuickGuideShown(Context context) {
        // Reads false on a fresh install, because the key is absent until setQuickGuideShown runs.
        return prefs(context).getBoolean(KEY_QUICK_GUIDE_SHOWN, false);
    }

    public static void setQuickGuideShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_QUICK_GUIDE_SHOWN, shown).apply();
    }

    // Names of the four user EQ presets (slots 22 to 25)

    private static String getPresetName(Context context, int slot) {
        // The key is "preset_name_" plus the slot, so slot 2 reads "preset_name_2" and defaults to
        // "User 2".
        return prefs(context).getString(KEY_PRESET_NAME + slot, "User " + slot);
    }

    private static void setPresetName(Context context, int slot, String name) {
        prefs(context).edit().putString(KEY_PRESET_NAME + slot, name).apply();
    }

    /**
     * The three groups of getters below are aliases of getPresetName for slots 1 to 4. They share
     * the same keys, so a rename through setPresetNName shows under every name.
     */
    public static String getPreset1Name(Context context) { return getPresetName(context, 1); }
    public static String getPreset2Name(Context context) { return getPresetName(context, 2); }
    public static String getPreset3Name(Context context) { return getPresetName(context, 3); }
    public static String getPreset4Name(Context context) { return getPresetName(context, 4); }

    public static String getUserPresetName1(Context context) { return getPresetName(context, 1); }
    public static String getUserPresetName2(Context context) { return getPresetName(context, 2); }
    public static String getUserPresetName3(Context context) { return getPresetName(context, 3); }
    public static String getUserPresetName4(Context context) { return getPresetName(context, 4); }

    public static String getCustomPresetName1(Context context) { return getPresetName(context, 1); }
    public static String getCustomPresetName2(Context context) { return getPresetName(context, 2); }
    public static String getCustomPresetName3(Context context) { return getPresetName(context, 3); }
    public static String getCustomPresetName4(Context context) { return getPresetName(context, 4); }

    /**
     * These setters store a name as given, with no length or empty check.
     */
    public static void setPreset1Name(Context context, String name) { setPresetName(context, 1, name); }
    public static void setPreset2Name(Context context, String name) { setPresetName(context, 2, name); }
    public static void setPreset3Name(Context context, String name) { setPresetName(context, 3, name); }
    public static void setPreset4Name(Context context, String name) { setPresetName(context, 4, name); }

    // Gains of a user EQ preset: index 0 is the preamp, 1 to 10 the bands

    public static void savePreset(Context context, String key, float[] gains) {
        // Joins the gains in Float's string form, so {0.0, -3.5, 2.0} becomes "0.0,-3.5,2.0",
        // which loadPreset splits back.
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < gains.length; i++) {
            if (i > 0) value.append(',');
            value.append(gains[i]);
        }
        // The key shares the file with the keys above, so it must differ from them or it
        // overwrites that setting.
        prefs(context).edit().putString(key, value.toString()).apply();
    }

    /**
     * A preset never saved reads as eleven zeros (flat, 0 dB preamp).
     */
    public static float[] loadPreset(Context context, String key) {
        String value = prefs(context).getString(key, null);
        // Returns a fresh array on each call, so the caller may change it.
        if (value == null) return new float[11];
        String[] parts = value.split(",");
        // The array length follows what was saved, not a fixed eleven, so a preset saved with
        // fewer gains reads back shorter.
        float[] gains = new float[parts.length];
        for (int i = 0; i < parts.length; i++) gains[i] = Float.parseFloat(parts[i]);
        return gains;
    }
}
