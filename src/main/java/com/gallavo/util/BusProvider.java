package com.gallavo.util;

import com.event.index.b_2;

/**
 * Holds one shared b_2 for the whole process and cannot be instantiated.
 */
public class BusProvider {
    private static final b_2 BUS = new b_2();

    public static b_2 getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
