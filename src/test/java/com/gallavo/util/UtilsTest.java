/*
 * Checks that Utils.haversine returns great-circle kilometres for raw coordinates, for LatLng
 * pairs and for MapMarkers, including a marker with no position. Also checks that clearing one
 * BitmapManager does not stop downloads already started by another, using images served by the
 * StubServer.
 */
package com.gallavo.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.DrivingProvider;
import com.gallavo.testing.AppHarness;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void haversineGivesGreatCircleKilometresInEveryOverload() {
        // one degree of latitude is 111.195 km; one degree of longitude at 30° N is cos(30°) of it
        assertEquals(111.195, Utils.haversine(30.2669, -97.7428, 31.2669, -97.7428), 0.001);
        assertEquals(96.297, Utils.haversine(30, -97, 30, -96), 0.001);
        // Austin to Dallas
        assertEquals(293.118, Utils.haversine(new LatLng(30.2669, -97.7428), new LatLng(32.7767, -96.797)), 0.001);

        // DrivingProvider is used only as a concrete MapMarker that can hold a position.
        MapMarker a = new DrivingProvider();
        MapMarker b = new DrivingProvider();
        a.setPosition(new LatLng(30.2669, -97.7428));
        b.setPosition(new LatLng(31.2669, -97.7428));
        assertEquals(111.195, Utils.haversine(a, b), 0.001);
        // a marker without a position is infinitely far away
        assertEquals(Double.MAX_VALUE, Utils.haversine(a, new DrivingProvider()), 0);
    }

    @Test
    public void clearingOneImageManagerLeavesAnothersDownloadsToFinish() throws Exception {
        AppHarness.server();
        final AtomicInteger answered = new AtomicInteger();
        // Counts one answer per download, whether it succeeded or failed, so 8 answers means every
        // download finished.
        BitmapManager.ImageDownloadListener listener = new BitmapManager.ImageDownloadListener() {
            @Override public void onImageDownloaded(String imageUrl, Bitmap bitmap) { answered.incrementAndGet(); }
            @Override public void onImageDownloadFailed(String imageUrl, Exception e) { answered.incrementAndGet(); }
        };
        BitmapManager mine = new BitmapManager(null);
        mine.init();
        for (int i = 0; i < 8; i++) {
            // Eight requests to the StubServer, one per image path 0 to 7.
            mine.downloadImage("http://127.0.0.1:" + AppHarness.PORT + "/images/" + i + ".png", listener);
        }
        BitmapManager other = new BitmapManager(null);
        other.init();
        // Clearing the other manager right after the downloads start must not drop any answer owed
        // to the first manager's listener.
        other.clear();
        // Waits up to 100 × 100 ms for all 8 answers.
        for (int i = 0; i < 100 && answered.get() < 8; i++) {
            Thread.sleep(100);
        }
        assertEquals(8, answered.get());
    }
}
