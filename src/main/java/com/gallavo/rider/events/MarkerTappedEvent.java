/*
 * Names a tapped ride's MapMarker and, optionally, its map Marker. The one-argument constructor
 * leaves the Marker null, so receivers must allow for it.
 */
package com.gallavo.rider.events;

import com.google.android.gms.maps.model.Marker;
import com.gallavo.model.MapMarker;

public class MarkerTappedEvent {
    private MapMarker mRide;
    private Marker mMarker;

    public MarkerTappedEvent(MapMarker ride) {
        this(ride, null);
    }

    public MarkerTappedEvent(MapMarker ride, Marker marker) {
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
