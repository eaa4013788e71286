/*
 * Wraps the three onActivityResult arguments in an immutable object for posting on the bus. data
 * is passed through as given, null included.
 */
package com.belnefen.earstudio.util;

import android.content.Intent;

/**
 * An onActivityResult call, posted on the bus for whoever handles it.
 */
public class ActivityResultEvent {

    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
