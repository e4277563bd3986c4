/*
 * Base marker for taxi services that reports the taxi transport mode and the taxi-driver icon,
 * which subclasses may override.
 */
package com.gallavo.model.providers;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

public class TaxiProvider extends MapMarker {

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.TAXI;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_taxi_driver;
    }
}
