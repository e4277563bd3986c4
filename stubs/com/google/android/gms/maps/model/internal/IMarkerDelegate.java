// Stand-in for Google Play services' internal marker delegate (Play services is not available
// here): the map's side of a Marker, which holds the marker's state. Not for app code.
package com.google.android.gms.maps.model.internal;

import com.google.android.gms.maps.model.LatLng;

public interface IMarkerDelegate {
    void remove();

    LatLng getPosition();

    void setPosition(LatLng position);

    String getTitle();

    boolean isVisible();

    void showInfoWindow();

    void hideInfoWindow();

    boolean isInfoWindowShown();
}
