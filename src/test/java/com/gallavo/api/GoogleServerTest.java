/*
 * Goes through the Google-backed features in the order a user would: search-box autocomplete,
 * details of the chosen prediction, driving directions to it, and a walking distance matrix. Each
 * step feeds the next. The library prediction supplies the place for the details call, and the
 * coordinates from the details become the target of the directions and the matrix. Expected values
 * are worked out in the test from the straight-line haversine distance and the city.json factors,
 * rather than fixed.
 */
package com.gallavo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.google.places.PlacesDetails;
import com.gallavo.model.google.places.PlacesDetailsApiResponse;
import com.gallavo.model.google.places.Prediction;
import com.gallavo.rider.adapters.PlacesAutoCompleteAdapter;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.testing.AppHarness;
import com.gallavo.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Google's web services answered by the stand-in: autocomplete (through the search box's adapter),
 * place details, directions and the distance matrix, read by the app's models.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleServerTest {

    @Test
    public void placeSearchDetailsDirectionsAndMatrixAreComputedFromTheRequest() {
        AppHarness.server();
        Application app = RuntimeEnvironment.getApplication();
        LatLng here = new LatLng(AppHarness.LAT, AppHarness.LNG);

        // typing in the search box: the predictions are the city's places matching the input
        PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(app, android.R.layout.simple_list_item_1,
                PlacesAutoCompleteAdapter.PREDICTIONS_TO);
        // The filter answers asynchronously. The loop below waits until the first item has a
        // non-null placeId, not merely until the adapter has items.
        adapter.getFilter().filter("cesar chavez");
        long end = System.currentTimeMillis() + 15000;
        while (!(adapter.getCount() > 0 && adapter.getItem(0).placeId != null) && System.currentTimeMillis() < end) {
            AppHarness.settle(100);
        }
        // Exactly two places match, and the one starting with "Austin Central Library" is kept.
        // library stays null if none does.
        assertEquals(2, adapter.getCount());
        Prediction library = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            assertTrue(adapter.getItem(i).description, adapter.getItem(i).description.contains("Cesar Chavez St"));
            if (adapter.getItem(i).description.startsWith("Austin Central Library")) library = adapter.getItem(i);
        }

        Answer<PlacesDetailsApiResponse<PlacesDetails>> details = new Answer<>();
        GallaVoApi2.getPlacesDetails(library, true, details);
        PlacesDetails place = details.<PlacesDetailsApiResponse<PlacesDetails>>await().result;
        assertTrue(details.<PlacesDetailsApiResponse<PlacesDetails>>await().success); // the reply has no "success" key
        LatLng target = new LatLng(place.getLatitude(), place.getLongitude());
        // LatLng equality compares both coordinates exactly, so the details must report these
        // exact values.
        assertEquals(new LatLng(30.2655, -97.7518), target);

        // driving: 1.3 x the straight line at 8.9 m/s (city.json)
        Answer<Directions> directions = new Answer<>();
        GallaVoApi2.getDirections(here, target, true, "imperial", TransportMode.DRIVING,
                System.currentTimeMillis() / 1000, 0, directions);
        Directions.Leg leg = directions.<Directions>await().routes.get(0).legs.get(0);
        // Worked example: the target is about 0.88 km away in a straight line, so about 1144 m by
        // road and about 129 s at 8.9 m/s.
        double meters = Utils.haversine(here, target) * 1000;
        assertEquals(meters * 1.3, leg.distance.value, 2);
        assertEquals(leg.distance.value / 8.9, leg.duration.value, 1);
        assertEquals(target.latitude, leg.end_location.lat, 1e-9);
        // With "imperial" units, the distance text is given in miles.
        assertTrue(leg.distance.text, leg.distance.text.endsWith(" mi"));

        // walking matrix: 1.2 x the straight line at 1.34 m/s
        ArrayList<LatLng> from = new ArrayList<>();
        from.add(here);
        ArrayList<LatLng> to = new ArrayList<>();
        to.add(target);
        to.add(new LatLng(30.2747, -97.7404));
        // A one-element array lets the anonymous listener hand the matrix to the waiting loop.
        final DistanceMatrix[] ready = new DistanceMatrix[1];
        DistanceMatrix.getDistanceMatrix(app, from, to, true, "imperial", TransportMode.WALKING, new DistanceMatrix.Listener() {
            @Override
            public void onReady(DistanceMatrix matrix) {
                ready[0] = matrix;
            }

            @Override
            public void onError(DistanceMatrix matrix, Exception e) {
                // Any error fails the test from inside the callback.
                throw new AssertionError(e);
            }
        });
        end = System.currentTimeMillis() + 15000;
        while (ready[0] == null && System.currentTimeMillis() < end) {
            AppHarness.settle(100);
        }
        // If no matrix arrived within 15 s, ready[0] is null and getResult throws, which fails the
        // test. Example: the Capitol is about 1076 m away on foot, or about 803 s.
        for (LatLng t : to) {
            DistanceMatrix.Value v = ready[0].getResult(here, t);
            assertEquals(Utils.haversine(here, t) * 1000 * 1.2, v.distance, 2);
            assertEquals(v.distance / 1.34, v.duration, 1);
        }
    }
}
