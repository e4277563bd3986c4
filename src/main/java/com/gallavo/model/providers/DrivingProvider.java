/*
 * Base marker for car services: it reports the driving mode and the driving icon, with an empty
 * location name that subclasses can override.
 */
package com.gallavo.model.providers;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

public class DrivingProvider extends MapMarker {

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.DRIVING;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_driving_icon;
    }

    public String getLocationName(){
        return "";
    }
}
