/*
 * Wraps an android Location, which can carry more than a bare LatLng, such as accuracy and time.
 */
package com.gallavo.rider.events;

import android.location.Location;

public class LocationChangedEvent {
    private Location mLocation;

    public LocationChangedEvent(Location point) {
        mLocation = point;
    }

    public Location getLocation() {
        return mLocation;
    }
}
