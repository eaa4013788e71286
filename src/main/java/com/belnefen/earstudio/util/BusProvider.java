/*
 * Hands every caller the same Otto Bus, created once when the class loads.
 */
package com.belnefen.earstudio.util;

import com.squareup.otto.Bus;

/**
 * The app's one event bus.
 */
public class BusProvider {

    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
