/*
 * Posts a set of loaded rides on the app's bus and checks which of them a DisplayMarkersEvent
 * picks around a point. Cars are capped and ordered nearest first, while transit stops are all
 * kept.
 */
package com.gallavo.rider.events;

import static org.junit.Assert.assertEquals;

import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.data.MarkerManager;
import com.gallavo.util.BusProvider;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Which loaded rides the map shows around a point. */
@RunWith(RobolectricTestRunner.class)
public class DisplayMarkersEventTest {

    private static MapMarker at(MapMarker m, String provider, double lat) {
        m.provider_id = provider;
        m.setPosition(new LatLng(lat, -80.0));
        return m;
    }

    @Test
    public void eachProviderShowsItsNearestRidesUpToTheCapButEveryTransitStop() {
        // Created before the post below, so the manager already exists when the loaded rides are
        // posted on the bus.
        MarkerManager.getInstance();
        ArrayList<MapMarker> loaded = new ArrayList<MapMarker>();
        // 0.001 degrees of latitude apart, about 110 m, listed farthest first.
        for (int i = 4; i >= 0; i--) {
            // Latitudes run from 10.004 down to 10.000, so the list order is the reverse of the
            // distance from the query point at 10.0.
            loaded.add(at(new TaxiProvider(), "cap-test-cars", 10.0 + i * 0.001));
            loaded.add(at(new Transit(), "cap-test-stops", 10.0 + i * 0.001));
        }
        BusProvider.getInstance().post(new DataLoadedEvent<MapMarker>(MapMarker.class, loaded));

        List<Double> cars = new ArrayList<Double>();
        int stops = 0;
        // Only the two nearest cars, nearest first, are expected back, together with all five
        // stops.
        for (MapMarker m : new DisplayMarkersEvent(10.0, -80.0, 5, 2).getMarkers()) {
            if ("cap-test-cars".equals(m.provider_id)) {
                // Latitudes are collected in returned order, so the assertion checks the order as
                // well as which cars were picked.
                cars.add(m.getPosition().latitude);
            } else if ("cap-test-stops".equals(m.provider_id)) {
                stops++;
            }
        }
        assertEquals(Arrays.asList(10.0, 10.001), cars);
        assertEquals(5, stops);
    }
}
