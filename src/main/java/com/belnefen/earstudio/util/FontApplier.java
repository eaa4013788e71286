/*
 * Loads a font from the given asset path once per instance and applies it to a view tree through
 * FontUtils.applyFont, which recurses into ViewGroups. This typeface is separate from the one
 * FontUtils caches.
 */
package com.belnefen.earstudio.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.ViewGroup;

import com.belnefen.earstudio.prefs.FontUtils;

/**
 * Sets one asset font on every TextView of a view tree, such as an inflated list row.
 */
public class FontApplier {

    private Typeface typeface;

    public FontApplier(AssetManager assets, String path) {
        typeface = Typeface.createFromAsset(assets, path);
    }

    public void apply(ViewGroup root) {
        FontUtils.applyFont(root, typeface);
    }
}
