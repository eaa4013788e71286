/*
 * An immutable title and icon pair for one drawer row. The icon may be null, so whatever draws the
 * row must allow for that.
 */
package com.belnefen.earstudio.util;

import android.graphics.drawable.Drawable;

/**
 * One drawer row: a title and an optional icon (null for the EQ preset rows).
 */
public class DrawerItem {

    private String title;
    private Drawable icon;

    public DrawerItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
