package com.gallavo.model.providers.taxi;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.TaxiProvider;
import com.ridescoutapp.android.gallavo.R;

/**
 * SideCarProvider
 */
public class SideCarProvider extends TaxiProvider {

    @Override
    public int getIcon() {
        return R.drawable.sidecar;
    }

    @Override
    /**
     *  equals()
     *
     *   Taxi providers with the same position are equivalent.
     *
     */
    public boolean equals(Object o) {
        final LatLng pos = getPosition();
        // Compares positions only, so any two SideCar markers at the same LatLng are equal.
        return pos != null && o != null && pos.equals(((MapMarker)o).getPosition());
    }

    @Override
    /**
     * Orders providers by the product of latitude and longitude.
     */
    public int compareTo(MapMarker another) {

        int ret = 0;
        final LatLng pos = getPosition();

        if (another == null) {
            ret = 1;
        } else if (pos == null && another.getPosition() == null) {
            ret = 0;
        } else if (pos == null) {
            ret = -1;
        } else if (another.getPosition() == null) {
            ret = 1;
        } else {
            final LatLng anotherPos = another.getPosition();
            // Only equal lat*lng products give 0. For example, 6.0 vs 5.5 gives 1.
            ret = Double.compare(pos.latitude * pos.longitude, anotherPos.latitude * anotherPos.longitude);
        }

        return ret;
    }
}
