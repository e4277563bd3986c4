/*
 * Marker for parking spots that reports the parking transport mode and returns 0 as its icon
 * value.
 */
package com.gallavo.model.providers;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.data.TransportMode;

public class ParkingProvider extends MapMarker {

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.PARKING;
    }

    @Override
    public int getIcon() {
        return 0;
    }
}
