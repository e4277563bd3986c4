/*
 * Feeds two nearby taxis and a transit stop into MapFragment's ClusterAlgorithm. At zoom 12 the
 * two taxis must form one cluster and the stop must stay alone, even though it sits at the same
 * point as a taxi.
 */
package com.gallavo.rider.fragments;

import static org.junit.Assert.assertEquals;

import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.model.transit.Transit;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** How the map groups nearby markers into clusters. */
@RunWith(RobolectricTestRunner.class)
public class ClusterByModeTest {

    private static MapMarker at(MapMarker m, double lat) {
        m.setPosition(new LatLng(lat, -97.7428));
        return m;
    }

    @Test
    public void nearbyMarkersClusterOnlyWithMarkersOfTheSameMode() {
        // ClusterAlgorithm is an inner class, so it needs a MapFragment instance, which is never
        // attached to an activity.
        MapFragment.ClusterAlgorithm algorithm = new MapFragment().new ClusterAlgorithm();
        algorithm.addItem(at(new TaxiProvider(), 30.2669));
        algorithm.addItem(at(new TaxiProvider(), 30.2670));
        // The stop shares the first taxi's exact position, so any grouping by place alone would
        // merge it.
        algorithm.addItem(at(new Transit(), 30.2669));

        Set<Integer> sizes = new HashSet<Integer>();
        for (Cluster<MapMarker> c : algorithm.getClusters(12)) {
            sizes.add(c.getSize());
        }
        assertEquals(2, algorithm.getClusters(12).size());
        // Two clusters of sizes 1 and 2: the taxi pair and the lone stop.
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(1, 2)), sizes);
    }
}
