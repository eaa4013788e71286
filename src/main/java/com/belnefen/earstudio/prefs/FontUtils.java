/*
 * Loads the app's asset font once into a static cache and applies it down view trees, switches
 * included. getTypeface fills the cache on first use, applyFont walks ViewGroups recursively, and
 * applySwitchStyle also sets the thumb text.
 */
package com.belnefen.earstudio.prefs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app font, loaded once from the assets and set on views.
 */
public class FontUtils {

    private static final String FONT_PATH = "fonts/SanFranciscoText-Regular.ttf";

    private static Typeface typeface;

    // Called on every bind, so the typeface is created only once.
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return typeface;
    }

    /**
     * A TextView (switches included) gets the app font. A ViewGroup passes it on to every view
     * inside it.
     */
    public static void applyFont(View view) {
        applyFont(view, getTypeface(view.getContext()));
    }

    public static void applyFont(View view, Typeface font) {
        // A ViewGroup is only descended into and never gets a font itself. Views that are neither
        // a ViewGroup nor a TextView are left unchanged.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyFont(group.getChildAt(i), font);
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        }
    }

    // The switch label and the text on its thumb both get the app font.
    public static void applySwitchStyle(SwitchCompat switchView) {
        applyFont(switchView);
        // SwitchCompat is a TextView, so applyFont has already set the label; the thumb text needs
        // this separate call.
        switchView.setSwitchTypeface(getTypeface(switchView.getContext()));
    }

    /**
     * Alias of applySwitchStyle.
     */
    public static void applyStyle(SwitchCompat switchView) {
        applySwitchStyle(switchView);
    }
}
