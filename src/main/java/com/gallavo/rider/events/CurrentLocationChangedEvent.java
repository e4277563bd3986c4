/*
 * Wraps a single LatLng point, set at construction and read back through getLocation.
 */
package com.gallavo.rider.events;

import com.google.android.gms.maps.model.LatLng;

public class CurrentLocationChangedEvent {
    private LatLng mLocation;

    public CurrentLocationChangedEvent(LatLng point) {
        mLocation = point;
    }

    public LatLng getLocation() {
        return mLocation;
    }
}
