/*
 * Marker for scooters that reports the driving transport mode and shares the bicycle icon used by
 * the bike-share markers.
 */
package com.gallavo.model.providers;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

public class ScooterProvider extends MapMarker {

    @Override
    public int getIcon() {
        return R.drawable.ic_transport_bicycle_icon;
    }

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.DRIVING;
    }
}
