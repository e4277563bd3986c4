/*
 * Names a ride's MapMarker and, optionally, its map Marker. The one-argument constructor sets the
 * Marker to null, so getMarker may return null.
 */
package com.gallavo.rider.events;

import com.google.android.gms.maps.model.Marker;
import com.gallavo.model.MapMarker;

public class MarkerGetWalkingEvent {
    private MapMarker mRide;
    private Marker mMarker;

    public MarkerGetWalkingEvent(MapMarker ride) {
        this(ride, null);
    }

    public MarkerGetWalkingEvent(MapMarker ride, Marker marker) {
        mRide = ride;
        mMarker = marker;
    }

    public MapMarker getRide() {
        return mRide;
    }

    public Marker getMarker() {
        return mMarker;
    }
}
