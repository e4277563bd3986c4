/*
 * Prices a car-share DrivingTrip from the provider's formula. The test puts a single driving edge
 * straight into the edge map of a privately built GraphController, then checks both a formula that
 * parses and one that does not.
 */
package com.gallavo.rider.data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.DrivingProvider;
import com.gallavo.rider.data.trips.DrivingTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TripCostTest {

    @Test
    public void carShareIsPricedByItsFormulaOnTheDrivingLeg() throws Exception {
        // a graph of its own, so that the app's singleton (bound to MainActivity) stays untouched
        Constructor<GraphController> c = GraphController.class.getDeclaredConstructor(Activity.class);
        c.setAccessible(true);
        // Bound to a bare Activity, because the private constructor takes one and the singleton
        // must stay untouched.
        GraphController graph = c.newInstance(Robolectric.buildActivity(Activity.class).get());
        MapMarker start = MapMarker.createStartMarker();
        MapMarker end = MapMarker.createEndMarker();

        // a car share priced on its driving leg alone (the walking legs have no value): 3218 m are 2 miles
        MapMarker car = ride(new DrivingProvider(), "car2go-1", "2.5+[MILES]*1.8");
        // Only the car-to-end driving edge has a value: 3218 m, about 2 miles, so the formula
        // gives 2.5 + 2 × 1.8 = 6.1.
        edge(graph, car, end, TransportMode.DRIVING, 3218, 600);
        DrivingTrip trip = new DrivingTrip(list(start, car, end), graph, null);
        // Formatted with the default locale's currency, so the expected string matches what the
        // trip produces in any locale.
        assertEquals(NumberFormat.getCurrencyInstance().format(6.1), trip.getCost());

        // a formula that does not parse gives no price
        car.providerData.priceFormula = "2.5+[MILES]*";
        // A formula that ends on an operator does not parse, so the cost is an empty string, not
        // an error.
        assertEquals("", trip.getCost());
    }

    private static MapMarker ride(MapMarker m, String id, String formula) {
        m.setMarkerId(id);
        m.providerData = new MapMarker.ProviderData();
        m.providerData.priceFormula = formula;
        return m;
    }

    private static void edge(GraphController graph, MapMarker from, MapMarker to, TransportMode mode,
            double metres, double seconds) {
        EdgeController edges = graph.edgeController;
        // The key is an inner MarkerPairMode of this edge controller, and the value is written
        // directly into edgeValues, so no distance request is made.
        edges.edgeValues.put(edges.new MarkerPairMode(from, to, mode), new DistanceMatrix.Value(from, to,
                DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, metres, seconds));
    }

    private static ArrayList<MapMarker> list(MapMarker... markers) {
        return new ArrayList<MapMarker>(Arrays.asList(markers));
    }
}
