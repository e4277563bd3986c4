/*
 * Tests GraphController in two ways. On a privately constructed graph, getNearest must return the
 * k markers closest to a point, closest first. After a MainActivity is destroyed and a new one
 * launched, the singleton graph must hand out the new screen's config.
 */
package com.gallavo.rider.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.testing.AppHarness;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphControllerTest {

    private static MapMarker at(String id, double lat, double lng) {
        return MapMarker.createGenericMarker(id, new LatLng(lat, lng));
    }

    @Test
    public void nearestKeepsTheKClosestProvidersClosestFirst() throws Exception {
        // a graph of its own, so the app's singleton stays untouched
        Constructor<GraphController> c = GraphController.class.getDeclaredConstructor(Activity.class);
        c.setAccessible(true);
        // A null activity is enough here because getNearest works on positions only.
        GraphController graph = c.newInstance((Activity) null);

        MapMarker start = at("start", 30.2669, -97.7428);
        // The list is not in distance order: near is about 0.0003° from start, next about 0.001°,
        // mid about 0.003° and far about 0.019°.
        ArrayList<MapMarker> bikes = new ArrayList<MapMarker>(List.of(
                at("far", 30.2862, -97.7394), at("near", 30.2672, -97.7430),
                at("mid", 30.2700, -97.7440), at("next", 30.2680, -97.7420)));

        List<MapMarker> nearest = graph.getNearest(start, bikes, 3);
        // Indices 1, 3, 2 are near, next and mid; far is dropped at k = 3.
        assertEquals(List.of(bikes.get(1), bikes.get(3), bikes.get(2)), nearest);
        // A k larger than the list returns every marker, with no padding.
        assertEquals(4, graph.getNearest(start, bikes, 10).size());
    }

    @Test
    public void aRelaunchedMainScreenReplacesTheClosedOneInTheGraph() {
        ActivityController<MainActivity> first = AppHarness.launch();
        // The first screen is fully destroyed before the second launches, so the graph has to pick
        // up the replacement.
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = AppHarness.launch();
        try {
            assertNotNull(second.get().getConfig());
            // Same instance, not just an equal one, so the graph reads the live screen's config.
            assertSame(second.get().getConfig(), GraphController.getInstance().getConfig());
        } finally {
            second.pause().stop().destroy();
        }
    }
}
