/*
 * Marker for ride-share services that reports the rideshare transport mode while reusing the same
 * driving icon as DrivingProvider.
 */
package com.gallavo.model.providers;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

public class RideShareProvider extends MapMarker {
    @Override
    public TransportMode getTransportMode() {
        return TransportMode.RIDESHARE;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_driving_icon;
    }
}
