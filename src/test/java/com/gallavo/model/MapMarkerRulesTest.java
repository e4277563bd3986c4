package com.gallavo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.gallavo.model.providers.DrivingProvider;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.model.providers.taxi.SideCarProvider;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

/** How markers are told apart and ordered, as the map's sets and sorted lists hold them. */
@RunWith(RobolectricTestRunner.class)
public class MapMarkerRulesTest {

    private static MapMarker at(MapMarker m, String id, double lat) {
        m.setMarkerId(id);
        m.setPosition(new LatLng(lat, -97.7428));
        return m;
    }

    @Test
    public void markersWithoutAnIdAreKeptAndSortFirst() {
        MapMarker named = at(new DrivingProvider(), "car-1", 30.2669);
        MapMarker unnamed = at(new DrivingProvider(), null, 30.2700);
        assertEquals(2, new HashSet<MapMarker>(Arrays.asList(named, unnamed)).size());
        assertEquals(1, named.compareTo(unnamed));
        // a marker without an id equals nothing, so the order is checked by identity
        assertSame(unnamed, new TreeSet<MapMarker>(Arrays.asList(named, unnamed)).first());

        // a car2go vehicle listed without position details has no location name
        assertNull(new Car2GoProvider().getLocationName());
    }

    @Test
    public void nearbySideCarsStayDistinctInOrder() {
        // lat*lng products about 0.3 and 0.5 apart
        MapMarker a = at(new SideCarProvider(), "s1", 30.2669);
        MapMarker b = at(new SideCarProvider(), "s2", 30.2700);
        MapMarker c = at(new SideCarProvider(), "s3", 30.2750);
        assertEquals(Arrays.asList(c, b, a), Arrays.asList(new TreeSet<MapMarker>(Arrays.asList(a, b, c)).toArray()));
    }
}
