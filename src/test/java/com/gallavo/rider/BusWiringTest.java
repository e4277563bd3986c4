package com.gallavo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.MarkerManager;
import com.gallavo.rider.events.DataLoadedEvent;
import com.gallavo.rider.fragments.MapFragment;
import com.gallavo.testing.AppHarness;
import com.gallavo.util.BusProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BusWiringTest {

    /**
     * One subscriber of each annotation the code was written with: plain @Subscribe
     * (MainActivity), the former @h (ListViewFragment) and the former @com.c.a.h
     * (TouchableMapController, MarkerManager); and MainActivity's @Produce of the MapFragment.
     */
    @Test
    public void subscribersOfEveryFormerAnnotationGetTheEventsAndTheProducedMapFragment() {
        ActivityController<MainActivity> controller = AppHarness.launch();
        try {
            View screen = controller.get().getWindow().getDecorView();
            MapFragment map = controller.get().getMapFragment();
            assertTrue(AppHarness.texts(screen).contains("3 Rides"));

            // ListViewFragment.onDataLoaded: a load with nothing in it empties the nearby list
            BusProvider.getInstance().post(new DataLoadedEvent<MapMarker>(MapMarker.class, new ArrayList<MapMarker>()));
            AppHarness.settle(300);
            assertEquals(0, ridesListed(screen));

            // the user pans the map: MainActivity.onCameraPositionChanged loads the rides there
            LatLng there = new LatLng(AppHarness.LAT + 0.006, AppHarness.LNG);
            map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(there, 16));
            AppHarness.settle(3000);
            assertTrue(ridesListed(screen) > 0);

            // a tap on the map: its touch frame, registered after MainActivity, snaps to the
            // nearest marker only with the MapFragment that getMapFragment() produced for it;
            // MarkerManager unlocks on the press and locks the marker on the release
            View touchFrame = (View) map.getView().getParent();
            long t = SystemClock.uptimeMillis();
            touchFrame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            assertFalse(MarkerManager.isMarkerLocked());
            touchFrame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
            AppHarness.settle(500);
            assertTrue(MarkerManager.isMarkerLocked());
            LatLng target = map.getMap().getCameraPosition().target;
            boolean onMarker = false;
            for (Marker m : map.getAllMarkers()) {
                onMarker |= m.getPosition().equals(target);
            }
            assertTrue(onMarker);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** The sum of the counts on the nearby list's rows ("3 Rides", "2 Options"). */
    private static int ridesListed(View screen) {
        int n = 0;
        for (String text : AppHarness.texts(screen)) {
            if (text.matches("\\d+ (Rides|Options)")) {
                n += Integer.parseInt(text.substring(0, text.indexOf(' ')));
            }
        }
        return n;
    }
}
