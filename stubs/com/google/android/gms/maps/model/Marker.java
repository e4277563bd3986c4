// Stand-in for Google Play services' Marker (Play services is not available here): a marker on the
// map. Its state (position, title, visibility, info window) is kept by the map through the
// delegate; GoogleMap.addMarker makes it, remove() takes it off its map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.internal.IMarkerDelegate;

public final class Marker {
    private final IMarkerDelegate mDelegate;

    public Marker(IMarkerDelegate delegate) {
        mDelegate = delegate;
    }

    public void remove() {
        mDelegate.remove();
    }

    public LatLng getPosition() {
        return mDelegate.getPosition();
    }

    public void setPosition(LatLng position) {
        mDelegate.setPosition(position);
    }

    public String getTitle() {
        return mDelegate.getTitle();
    }

    public boolean isVisible() {
        return mDelegate.isVisible();
    }

    /** Opens this marker's info window, closing any other one the map shows. */
    public void showInfoWindow() {
        mDelegate.showInfoWindow();
    }

    public void hideInfoWindow() {
        mDelegate.hideInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return mDelegate.isInfoWindowShown();
    }
}
