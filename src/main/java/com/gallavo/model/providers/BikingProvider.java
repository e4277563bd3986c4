/*
 * Bike-share markers read station counts and a station name from a nested "bikeshare" map inside
 * the position details inherited from MapMarker. Each getter repeats the same null checks and
 * cast. When the map is absent or not a map, it falls back to 0 or an empty string.
 */
package com.gallavo.model.providers;

import android.util.Log;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

import java.util.AbstractMap;

public class BikingProvider extends MapMarker {

    private static final String TAG = BikingProvider.class.getSimpleName();

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.BIKING;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_transport_bicycle_icon;
    }

    public int getBikesAvailable() {
        if (position !=null && position.details!=null) {
            try {
                // The generic cast is unchecked, so this throws only when the "bikeshare" value is
                // not an AbstractMap at all; the error is logged and the default returned.
                AbstractMap<String, Object> map = (AbstractMap<String, Object>) position.details.get("bikeshare");
                if (map != null)
                    return asInt(map.get("bikes"));
            } catch (ClassCastException ex) {
                Log.e(TAG, "malformed json: " + position.details);
            }
        }
        return 0;
    }

    public int getDocksAvailable() {
        if (position !=null && position.details!=null) {
            try {
                AbstractMap<String, Object> map = (AbstractMap<String, Object>) position.details.get("bikeshare");
                if(map != null)
                    return asInt(map.get("docks"));
            } catch (ClassCastException ex) {
                Log.e(TAG, "malformed json: " + position.details);
            }
        }
        return 0;
    }

    public String getDockName(){
        if (position !=null && position.details!=null) {
            try {
                AbstractMap<String, Object> map = (AbstractMap<String, Object>) position.details.get("bikeshare");
                if(map != null)
                    return asString(map.get("name"));
            } catch (ClassCastException ex) {
                Log.e(TAG, "malformed json: " + position.details);
            }
        }
        return "";
    }

    /**
     * Total slots are free docks plus parked bikes, so 3 bikes and 7 docks give 10; a missing map
     * gives 0.
     */
    public int getDocks() {
        return getDocksAvailable() + getBikesAvailable();
    }
}
