/*
 * Checks trip objects in the data package. A ParkingTrip with a fixed ride and distance tests cost
 * choice and arrival time, and a Leg is shown to mark its trip loaded. TransitTrip departure and
 * durations are tested on transit directions fetched from the harness server into a privately
 * built GraphController. The last test uses a launched app to check that the singleton graph
 * stores transit steps as edges. transitTrip() has to fill the graph's edge directions before any
 * TransitTrip is built, because the trip reads them from the graph.
 */
package com.gallavo.rider.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gallavo.api.Answer;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.trips.ParkingTrip;
import com.gallavo.rider.data.trips.TransitTrip;
import com.gallavo.testing.AppHarness;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GallaVoTripTest {

    /** A trip on ride whose distance matrix value is 3218 m in 600 s. */
    private static GallaVoTrip trip(final MapMarker ride) {
        // The start marker gets a fixed position so that the distance value below has two real
        // endpoints.
        final MapMarker start = MapMarker.createStartMarker();
        start.setPosition(new LatLng(30.2669, -97.7428));
        // Built with no markers and null graph and context; only the two overridden getters feed
        // getCost and getDestinationTime.
        return new ParkingTrip(new ArrayList<MapMarker>(), null, null) {
            @Override public MapMarker getRide() { return ride; }
            @Override public DistanceMatrix.Value getDistanceDuration() {
                return new DistanceMatrix.Value(start, ride, DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, 3218, 600);
            }
        };
    }

    @Test
    public void costIsOverrideThenPriceThenFormulaAndArrivalAddsTheDuration() {
        MapMarker ride = MapMarker.createGenericMarker("driving", new LatLng(30.2747, -97.7404));
        ride.providerData = new MapMarker.ProviderData();
        GallaVoTrip trip = trip(ride);
        // With no formula, price or override, the cost is an empty string.
        assertEquals("", trip.getCost());

        ride.providerData.priceFormula = "1.5+[MILES]*1.1+[MINUTES]*0.1";
        // 3218 m is about 2 miles and 600 s is 10 minutes, so 1.5 + 2 × 1.1 + 10 × 0.1 = 4.70.
        assertEquals("$4.70", trip.getCost());
        // A set price wins over the formula, and below that an override wins over the price.
        ride.providerData.price = "$3.00";
        assertEquals("$3.00", trip.getCost());
        ride.providerData.priceOverride = "Free";
        assertEquals("Free", trip.getCost());

        Date departure = new Date(1_700_000_000_000L);
        // Arrival is departure plus the 600 s duration: 1_700_000_000_000 + 600_000 ms.
        assertEquals(1_700_000_600_000L, trip.getDestinationTime(departure).getTime());
    }

    @Test
    public void aTripIsLoadedOnceItsLegsDirectionsCome() {
        AppHarness.server();
        GallaVoTrip trip = trip(MapMarker.createGenericMarker("driving", new LatLng(30.2747, -97.7404)));
        // The Leg is created only for its effect on the enclosing trip; the loop below waits for
        // its directions to mark the trip loaded.
        trip.new Leg(null, new LatLng(30.2669, -97.7428), new LatLng(30.2747, -97.7404), 0, 0);
        // Polls in 100 ms settles for up to 10 s, since the directions arrive from the server
        // asynchronously.
        for (long end = System.currentTimeMillis() + 10000; !trip.isLoaded() && System.currentTimeMillis() < end; ) {
            AppHarness.settle(100);
        }
        assertTrue(trip.isLoaded());
    }

    /** Guadalupe/21st to Congress/Riverside: walk, the 801, walk; the trip's markers are start, stop, walk, end. */
    private static List<MapMarker> transitTrip(GraphController graph) throws Exception {
        MapMarker start = graph.getStartMarker();
        MapMarker end = graph.getEndMarker();
        start.setPosition(new LatLng(30.2838, -97.7421));
        end.setPosition(new LatLng(30.2590, -97.7466));
        Answer<Directions> answer = new Answer<>();
        // Asks for transit directions in imperial units, departing now in epoch seconds; await()
        // blocks until the Answer is filled.
        GallaVoApi2.getDirections(start.getPosition(), end.getPosition(), true, "imperial", TransportMode.TRANSIT,
                System.currentTimeMillis() / 1000, 0, answer);
        Directions directions = answer.await();
        // Building the route markers has to happen before the steps' getStart() values are read
        // below.
        for (Directions.Route route : directions.routes) {
            route.buildMarkers(null, graph);
        }
        // Stored under the start-to-end transit key, so getEdgeDirections and TransitTrip find
        // these directions.
        graph.edgeController.edgeDirections.put(graph.edgeController.new MarkerPairMode(start, end, TransportMode.TRANSIT), directions);
        List<Directions.Step> steps = directions.routes.get(0).legs.get(0).steps;
        // Steps 1 and 2 start at the bus stop and the final walk; a mutable copy is returned
        // because one test inserts into it.
        return new ArrayList<>(List.of(start, steps.get(1).getStart(), steps.get(2).getStart(), end));
    }

    private static GraphController graph() throws Exception {
        AppHarness.server();
        // The constructor is not public, so it is opened by reflection; a null activity is enough
        // for these trips.
        Constructor<GraphController> c = GraphController.class.getDeclaredConstructor(Activity.class);
        c.setAccessible(true);
        return c.newInstance((Activity) null);
    }

    @Test
    public void transitDepartureReadsAClockWithASpaceBeforeAm() throws Exception {
        GraphController graph = graph();
        List<MapMarker> markers = transitTrip(graph);
        Directions.Time departure = graph.getEdgeDirections(markers.get(0), markers.get(3), TransportMode.TRANSIT)
                .routes.get(0).legs.get(0).steps.get(1).transitDetails.departureTime;
        // Adds a space before am or pm, turning "9:07am" into "9:07 am"; the trip must still give
        // a clock such as "9:07 AM".
        departure.text = departure.text.replace("am", " am").replace("pm", " pm"); // "9:07 am"
        TransitTrip trip = new TransitTrip(new ArrayList<>(markers), graph, RuntimeEnvironment.getApplication());
        assertTrue(trip.getDeparture(), trip.getDeparture().matches("\\d+:\\d\\d [AP]M"));
    }

    @Test
    public void transitTransferBeforeAStopThisRouteDoesNotServeHasADuration() throws Exception {
        GraphController graph = graph();
        ArrayList<MapMarker> markers = new ArrayList<>(transitTrip(graph));
        // Inserting a bare Transit marker before the end gives five markers, and the expected four
        // durations are one for each consecutive pair.
        markers.add(3, new Transit());
        TransitTrip trip = new TransitTrip(markers, graph, RuntimeEnvironment.getApplication());
        assertEquals(4, trip.getTripDurations().length);
    }

    @Test
    public void transitStepsBecomeEdgesInMetresAndSeconds() throws Exception {
        ActivityController<MainActivity> app = AppHarness.launch();
        try {
            GraphController graph = GraphController.getInstance();
            MapMarker start = graph.getStartMarker();
            MapMarker end = graph.getEndMarker();
            start.setPosition(new LatLng(30.2838, -97.7421));
            end.setPosition(new LatLng(30.2590, -97.7466));
            // Requests the transit directions through the edge controller, then waits up to 10 s
            // for them to be stored.
            graph.edgeController.setEdgeDirections(start, end, TransportMode.TRANSIT,
                    new HashMap<TransportMode, DistanceMatrix.Value>(), null);
            for (long t = System.currentTimeMillis() + 10000; System.currentTimeMillis() < t
                    && graph.getEdgeDirections(start, end, TransportMode.TRANSIT) == null; ) {
                AppHarness.settle(100);
            }
            List<Directions.Route> routes = graph.getEdgeDirections(start, end, TransportMode.TRANSIT).routes;
            // For each step of the last route, the stored edge must match the step's metres and
            // seconds within 0.5.
            for (Directions.Step step : routes.get(routes.size() - 1).legs.get(0).steps) {
                DistanceMatrix.Value value = graph.edgeController.getEdgeValue(step.getStart(), step.getEnd(),
                        step.getStart().getTransportMode());
                assertEquals(step.distance.value, value.distance, 0.5);
                assertEquals(step.duration.value, value.duration, 0.5);
            }
        } finally {
            app.pause().stop().destroy();
        }
    }
}
