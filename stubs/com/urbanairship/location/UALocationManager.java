// Stand-in for Urban Airship 5.x's UALocationManager (the SDK is not served): keeps whether
// location updates are enabled; it reports no location to any server.
package com.urbanairship.location;

public class UALocationManager {

    private boolean mLocationUpdatesEnabled;

    public synchronized void setLocationUpdatesEnabled(boolean enabled) {
        mLocationUpdatesEnabled = enabled;
    }
}
