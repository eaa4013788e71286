package com.belnefen.earstudio.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets one asset font on every TextView of a view tree, such as an inflated list row.
 */
public class FontApplier {

    private Typeface typeface;

    public FontApplier(AssetManager assets, String path) {
        typeface = Typeface.createFromAsset(assets, path);
    }

    public void apply(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) apply((ViewGroup) child);
            else if (child instanceof TextView) ((TextView) child).setTypeface(typeface);
        }
    }
}
