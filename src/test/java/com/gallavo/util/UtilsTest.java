package com.gallavo.util;

import static org.junit.Assert.assertEquals;

import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.DrivingProvider;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void haversineGivesGreatCircleKilometresInEveryOverload() {
        // one degree of latitude is 111.195 km; one degree of longitude at 30° N is cos(30°) of it
        assertEquals(111.195, Utils.haversine(30.2669, -97.7428, 31.2669, -97.7428), 0.001);
        assertEquals(96.297, Utils.haversine(30, -97, 30, -96), 0.001);
        // Austin to Dallas
        assertEquals(293.118, Utils.haversine(new LatLng(30.2669, -97.7428), new LatLng(32.7767, -96.797)), 0.001);

        MapMarker a = new DrivingProvider();
        MapMarker b = new DrivingProvider();
        a.setPosition(new LatLng(30.2669, -97.7428));
        b.setPosition(new LatLng(31.2669, -97.7428));
        assertEquals(111.195, Utils.haversine(a, b), 0.001);
        // a marker without a position is infinitely far away
        assertEquals(Double.MAX_VALUE, Utils.haversine(a, new DrivingProvider()), 0);
    }
}
