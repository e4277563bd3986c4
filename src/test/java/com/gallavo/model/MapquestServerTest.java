/*
 * Checks MapQuest driving matrices in both shapes, several origins to one destination and one
 * origin to several destinations, against the road formula, then checks the formatted distance and
 * duration strings. fetch starts the MapQuest request and waits up to 15 s on the main looper.
 * checkEveryPair compares every origin-destination cell and returns the matrix, so the string
 * formatting can be checked on one of its cells.
 */
package com.gallavo.model;

import static org.junit.Assert.assertEquals;

import com.gallavo.rider.data.TransportMode;
import com.gallavo.testing.AppHarness;
import com.gallavo.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** MapQuest's route matrix answered by the stand-in and read through DistanceMatrix's MapQuest source. */
@RunWith(RobolectricTestRunner.class)
public class MapquestServerTest {

    private static final LatLng HERE = new LatLng(AppHarness.LAT, AppHarness.LNG);
    private static final LatLng CAPITOL = new LatLng(30.2747, -97.7404);
    private static final LatLng CONVENTION = new LatLng(30.2635, -97.7396);

    @Test
    public void manyToOneAndOneToManyGiveEachPairsDrivingDistanceAndTime() {
        AppHarness.server();
        // several origins, one destination (MapQuest's manyToOne), then one origin, several destinations
        checkEveryPair(list(HERE, CONVENTION), list(CAPITOL));
        DistanceMatrix matrix = checkEveryPair(list(HERE), list(CAPITOL, CONVENTION));

        DistanceMatrix.Value v = matrix.getResult(HERE, CAPITOL);
        // getDistance converts metres to miles, rounds to three decimals, then prints with two.
        // For example, 1166 m is about 0.7245 mi, which rounds to 0.725 before formatting.
        assertEquals(String.format("%.02f mi", Math.round(v.distance / 1609.344 * 1000) / 1000.0), v.getDistance());
        // Whole minutes, truncated: for example, 131 s gives "2 min".
        assertEquals((long) v.duration / 60 + " min", v.getDuration());
    }

    /** By road: 1.3 x the straight line at 8.9 m/s (city.json). */
    private static DistanceMatrix checkEveryPair(ArrayList<LatLng> origins, ArrayList<LatLng> destinations) {
        DistanceMatrix matrix = fetch(origins, destinations);
        for (LatLng from : origins) {
            for (LatLng to : destinations) {
                DistanceMatrix.Value v = matrix.getResult(from, to);
                double meters = Utils.haversine(from, to) * 1000 * 1.3;
                assertEquals(from + " to " + to, meters, v.distance, 2);
                // Worked example: here to the Capitol is about 1166 m by road, so about 131 s at
                // 8.9 m/s, within 1 s.
                assertEquals(from + " to " + to, meters / 8.9, v.duration, 1);
            }
        }
        return matrix;
    }

    private static DistanceMatrix fetch(ArrayList<LatLng> origins, ArrayList<LatLng> destinations) {
        final DistanceMatrix[] ready = new DistanceMatrix[1];
        new DistanceMatrix(origins, destinations, true, "imperial", TransportMode.DRIVING).fetch(
                DistanceMatrix.ComputeMethod.MAPQUEST_MATRIX, new DistanceMatrix.Listener() {
                    @Override
                    public void onReady(DistanceMatrix matrix) {
                        ready[0] = matrix;
                    }

                    @Override
                    public void onError(DistanceMatrix matrix, Exception e) {
                        throw new AssertionError(e);
                    }
                });
        long end = System.currentTimeMillis() + 15000;
        while (ready[0] == null && System.currentTimeMillis() < end) {
            AppHarness.settle(100);
        }
        // This is null if no answer came within 15 s, and the caller's getResult then throws.
        return ready[0];
    }

    private static ArrayList<LatLng> list(LatLng... points) {
        return new ArrayList<>(Arrays.asList(points));
    }
}
