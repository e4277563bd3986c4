/*
 * Fetches the same driving matrix from both the Google and the MapQuest source and compares them
 * cell by cell, then checks the estimate a cell gets when it has no road answer. fetch builds a
 * matrix with one origin and two destinations, waits at most five seconds on the main looper, and
 * returns the two cells in a fixed order (Capitol, then Zilker).
 */
package com.gallavo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallavo.model.google.directions.DistanceDuration;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.testing.AppHarness;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DistanceMatrixTest {

    private static final LatLng START = new LatLng(30.2669, -97.7428);
    private static final LatLng CAPITOL = new LatLng(30.2747, -97.7404);
    private static final LatLng ZILKER = new LatLng(30.2669, -97.7729);

    /** Driving from START to the two places, as the given source computes it. */
    private static DistanceMatrix.Value[] fetch(DistanceMatrix.ComputeMethod method) {
        AppHarness.server();
        DistanceMatrix matrix = new DistanceMatrix(new ArrayList<LatLng>(List.of(START)),
                new ArrayList<LatLng>(List.of(CAPITOL, ZILKER)), true, "metric", TransportMode.DRIVING);
        final boolean[] ready = new boolean[1];
        matrix.fetch(method, new DistanceMatrix.Listener() {
            @Override public void onReady(DistanceMatrix m) { ready[0] = true; }
            @Override public void onError(DistanceMatrix m, Exception e) { throw new AssertionError(e); }
        });
        // This waits at most 50 x 100 ms = 5 s. ready is set by the listener while settle runs the
        // looper.
        for (int i = 0; i < 50 && !ready[0]; i++) {
            AppHarness.settle(100);
        }
        assertTrue(method + " ready", ready[0]);
        assertEquals(2, matrix.getResultCount());
        return new DistanceMatrix.Value[] {matrix.getResult(START, CAPITOL), matrix.getResult(START, ZILKER)};
    }

    @Test
    public void googleAndMapquestGiveTheSameRoadDistances() {
        DistanceMatrix.Value[] google = fetch(DistanceMatrix.ComputeMethod.GOOGLE_MATRIX);
        DistanceMatrix.Value[] mapquest = fetch(DistanceMatrix.ComputeMethod.MAPQUEST_MATRIX);
        for (int i = 0; i < 2; i++) {
            assertNotNull(google[i]);
            // metres from both sources (MapQuest answers in miles); Google's time may include traffic
            assertEquals(google[i].distance, mapquest[i].distance, 0.01 * google[i].distance + 20);
            assertTrue(google[i].duration > 0 && mapquest[i].duration > 0);
        }
        // By road, Zilker is more than twice as far from START as the Capitol is.
        assertTrue(google[1].distance > 2 * google[0].distance);
    }

    @Test
    public void aCellWithoutARoadAnswerIsEstimatedInSecondsLikeTheOthers() {
        DistanceMatrix.Value v = new DistanceMatrix.Value(START, ZILKER, DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, TransportMode.WALKING);
        DistanceDuration.DistanceDurationStatus dds = new DistanceDuration.DistanceDurationStatus();
        dds.status = "ZERO_RESULTS";
        // A ZERO_RESULTS status carries no road figures, so the cell is estimated. Worked example:
        // about 2.9 km straight, 3.77 km after x 1.3, about 2.34 mi, which at 3.2 mph is about
        // 2630 s.
        v.setResult(dds);
        // the straight line x 1.3 walked at 3.2 mph
        assertEquals(v.distance / 1609.0 / 3.2 * 3600, v.duration, 0.01);
    }
}
