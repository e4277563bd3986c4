package com.gallavo.util;

import com.squareup.otto.Bus;

/**
 * Holds one shared Bus for the whole process and cannot be instantiated.
 */
public class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
