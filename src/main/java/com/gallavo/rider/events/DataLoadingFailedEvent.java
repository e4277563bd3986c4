/*
 * Carries only the TransportMode given at construction, read back through getMode.
 */
package com.gallavo.rider.events;

import com.gallavo.rider.data.TransportMode;

public class DataLoadingFailedEvent {
    private TransportMode mMode;

    public DataLoadingFailedEvent(TransportMode mode) {
        mMode = mode;
    }

    public TransportMode getMode() {
        return mMode;
    }
}
