/*
 * Carries the Configuration given at construction, read back through getConfig.
 */
package com.gallavo.rider.events;

import com.gallavo.model.Configuration;

public class ProvidersUpdatedEvent {
    private Configuration mConfig;

    public ProvidersUpdatedEvent(Configuration config) {
        mConfig = config;
    }

    public Configuration getConfig() {
        return mConfig;
    }
}
