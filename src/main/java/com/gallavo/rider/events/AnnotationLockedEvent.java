/*
 * Carries a ride's MapMarker together with the Google Maps Marker drawn for it, both set once at
 * construction and read through getters.
 */
package com.gallavo.rider.events;

import com.google.android.gms.maps.model.Marker;
import com.gallavo.model.MapMarker;

public class AnnotationLockedEvent {
    private MapMarker mRide;
    private Marker mMarker;

    public AnnotationLockedEvent(MapMarker ride, Marker marker) {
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
