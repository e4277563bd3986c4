/*
 * Exercises GallaVoApi2's configuration, provider and taxi-fare calls after AppHarness.server(),
 * waiting on each reply through Answer.await() or a hand-written loop around AppHarness.settle so
 * that main-looper callbacks are delivered. The configuration fetched first supplies the provider
 * table that ProvidersResponse.getList needs to turn results into markers, so it must be fetched
 * before the provider check. The other two tests check that a callback that throws does not hold
 * back a later config request, and that coordinates are sent with a dot as decimal separator even
 * under a comma locale.
 */
package com.gallavo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.gallavo.api.response.ApiResponse;
import com.gallavo.api.response.ProvidersResponse;
import com.gallavo.model.Configuration;
import com.gallavo.model.MapMarker;
import com.gallavo.model.fare.Taxi;
import com.gallavo.testing.AppHarness;
import com.gallavo.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** The app's backend calls answered by the stand-in backend and read by the app's models. */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {

    @Test
    public void configProvidersAndTaxiFareAreComputedFromTheRequest() {
        AppHarness.server();
        LatLng here = new LatLng(AppHarness.LAT, AppHarness.LNG);

        Answer<ApiResponse<Configuration>> config = new Answer<>();
        // await() runs the main looper in 100 ms steps for up to 15 s and fails on an error or a
        // null value.
        GallaVoApi2.getConfig(here, new Handler(Looper.getMainLooper()), config);
        ApiResponse<Configuration> configResponse = config.await();
        Configuration c = configResponse.result;
        assertNotNull(configResponse.uid);
        assertTrue(c.radius > 0);
        // car2go has ride type 1 and taxi-atx has ride type 2, which are the two types the
        // provider query below filters on.
        assertEquals(1, c.getProvider("car2go").rideType);
        assertEquals(2, c.getProvider("taxi-atx").rideType);

        // car share and taxi only (ride types 1 and 2), within 400 m
        Answer<ProvidersResponse> providers = new Answer<>();
        // The radius is in metres, as the check below assumes when it multiplies haversine
        // kilometres by 1000.
        GallaVoApi2.getProviders(here.latitude, here.longitude, 400, new Integer[] {1, 2}, providers, 0, 0);
        // getList is given the Configuration so that each marker's getProvider() can answer with a
        // ride type.
        ArrayList<MapMarker> markers = providers.<ProvidersResponse>await().getList(c);
        assertFalse(markers.isEmpty());
        for (MapMarker m : markers) {
            assertTrue(m.provider_id, m.getProvider().rideType == 1 || m.getProvider().rideType == 2);
            assertTrue(m.provider_id, Utils.haversine(here, m.getPosition()) * 1000 <= 400);
        }

        // a metered fare over the road distance (city.json: 1.3 x straight line, $2.50 + $2.20/mi, $1 extra, 15 % tip)
        LatLng capitol = new LatLng(30.2747, -97.7404);
        Answer<ApiResponse<Taxi>> fare = new Answer<>();
        GallaVoApi2.getTaxiFare(here, capitol, fare);
        Taxi taxi = fare.<ApiResponse<Taxi>>await().result;
        // Worked example: from here to the Capitol is about 0.897 km in a straight line, or 1.166
        // km by road, which is about 0.725 mi, so metered is about 1.60.
        double miles = Utils.haversine(here, capitol) * 1.3 / 1.609344;
        assertEquals(miles, taxi.distance, 0.01);
        assertEquals(2.5, taxi.initial, 0.001);
        assertEquals(miles * 2.2, taxi.metered, 0.02);
        assertEquals(1.0, taxi.extraCharges[0].charge, 0.001);
        // The tip is 15 % of initial + metered + extra, e.g. (2.50 + 1.60 + 1.00) x 0.15 ≈ 0.76,
        // which puts the total near 5.86.
        assertEquals((taxi.initial + taxi.metered + 1.0) * 0.15, taxi.tip, 0.01);
        assertEquals(taxi.initial + taxi.metered + 1.0 + taxi.tip, taxi.total, 0.01);
    }

    @Test
    public void aConfigCallbackThatThrowsDoesNotHoldBackLaterConfigRequests() {
        AppHarness.server();
        Handler main = new Handler(Looper.getMainLooper());
        // Slot 0 marks the first callback and slot 1 marks the ConfigCall's completion. Arrays let
        // the anonymous class and the lambda write them.
        final boolean[] done = new boolean[2];
        GallaVoApi2.getConfig(AppHarness.LAT, AppHarness.LNG, main, new Callback<ApiResponse<Configuration>>() {
            public void success(ApiResponse<Configuration> r, Response response) {
                done[0] = true;
                // The throw is deliberate, and the loop below catches the RuntimeException that
                // settle may rethrow from it.
                throw new IllegalStateException("the caller's callback fails");
            }

            public void failure(RetrofitError error) {
                done[0] = true;
            }
        });
        // This loop is hand-written instead of using Answer.await() because each looper turn must
        // catch the exception that escapes the callback.
        for (long end = System.currentTimeMillis() + 15000; !done[0] && System.currentTimeMillis() < end; ) {
            try {
                AppHarness.settle(100);
            } catch (RuntimeException expected) {
            }
        }
        assertTrue(done[0]);

        // a request that waits for a config (as directions do) is still sent and answered
        GallaVoApi2.getConfig(AppHarness.LAT, AppHarness.LNG, main,
                new GallaVoApi2.ConfigCall(AppHarness.LAT, AppHarness.LNG, () -> done[1] = true));
        // If the failing callback had blocked later config requests, this loop would time out and
        // done[1] would stay false.
        for (long end = System.currentTimeMillis() + 15000; !done[1] && System.currentTimeMillis() < end; ) {
            AppHarness.settle(100);
        }
        assertTrue("the waiting request ran", done[1]);
    }

    @Test
    public void taxiFareSendsPointsWithADotUnderACommaLocale() {
        AppHarness.server();
        final List<String> queries = new ArrayList<>();
        // Both the default locale and the default CookieHandler are JVM-wide, so the originals are
        // kept here and restored in finally.
        CookieHandler cookies = CookieHandler.getDefault();
        Locale locale = Locale.getDefault();
        // the HTTP connection asks the cookie handler for every request's URI, query included
        CookieHandler.setDefault(new CookieHandler() {
            // Records each request's raw query and adds no cookies. put ignores response headers.
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                queries.add(uri.getRawQuery());
                return Collections.emptyMap();
            }

            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        // The German locale writes decimals with a comma, so any locale-dependent number
        // formatting would show up in the query.
        Locale.setDefault(Locale.GERMANY);
        try {
            Answer<ApiResponse<Taxi>> fare = new Answer<>();
            GallaVoApi2.getTaxiFare(new LatLng(AppHarness.LAT, AppHarness.LNG), new LatLng(30.2747, -97.7404), fare);
            fare.await();
        } finally {
            // These run even when await() fails, so later tests see the original locale and no
            // recording hook.
            Locale.setDefault(locale);
            CookieHandler.setDefault(cookies);
        }
        String sent = queries.toString();
        // Six decimals with a dot: the start latitude must appear as 30.266900 and the end
        // longitude as -97.740400.
        assertTrue(sent, sent.contains("lat=30.266900") && sent.contains("end_lng=-97.740400"));
    }
}
