/*
 * Drives MainActivity through Robolectric and checks the map screen by reading the map fragment's
 * markers, the list adapters, shared preferences and the camera. A test that launches keeps its
 * ActivityController in mController, and tearDown pauses, stops and destroys it. A test that
 * closes the activity itself sets the field to null so teardown skips it. Helpers map between map
 * positions and screen points, turn visible markers into their MapMarker items, lay out a list
 * before clicking a row, and send sensor events through the SensorManager shadow before idling the
 * main looper. Some tests use reflection to reset singleton fields or read private state, and a
 * Geocoder shadow records which thread each lookup ran on.
 */
package com.gallavo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.gallavo.api.GallaVoApi2;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.transit.Route;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.fragments.MapFragment;
import com.gallavo.rider.fragments.TransitScheduleFragment;
import com.gallavo.rider.fragments.details.WalkingDetailsFragment;
import com.gallavo.rider.notifications.NotificationService;
import com.gallavo.rider.services.EventsService;
import com.gallavo.rider.ui.map.MarkerRenderer;
import com.gallavo.rider.ui.map.RouteRenderer;
import com.gallavo.rider.ui.widgets.ProviderRideInfoWindow;
import com.gallavo.rider.ui.widgets.TouchableMapController;
import com.gallavo.rider.ui.widgets.TripView;
import com.gallavo.util.BusProvider;
import com.gallavo.testing.AppHarness;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ridescoutapp.android.gallavo.R;
import com.urbanairship.UAirship;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Jobs of the map screen (start-up, regional config, nearby rides, stop schedules, route lines, compass), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class MapJobsTest {

    /**
     * Set by launch and by the paused-fix test, and read by helpers through mController.get(), so
     * after recreate they reach the new activity.
     */
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        // Null when the test already destroyed the activity itself, which avoids a second destroy.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    private MainActivity launch() {
        // Storing the controller is what lets tearDown close this activity after the test.
        mController = AppHarness.launch();
        return mController.get();
    }

    private static MapFragment map(MainActivity a) {
        return a.getMapFragment();
    }

    /** The rides whose markers are on the map. */
    private static List<MapMarker> ridesOnMap(MainActivity a) {
        List<MapMarker> rides = new ArrayList<MapMarker>();
        // Null and hidden markers are skipped, so a selection that hides the other rides makes
        // this list shorter.
        for (Marker m : map(a).getAllMarkers()) {
            if (m != null && m.isVisible()) {
                rides.add(map(a).getMapItem(m));
            }
        }
        return rides;
    }

    private static Marker markerOf(MainActivity a, String name) {
        for (Marker m : map(a).getAllMarkers()) {
            // Returns the first visible marker whose display name matches exactly, or null;
            // callers use the result directly, so a missing stop fails as a NullPointerException.
            if (m != null && m.isVisible() && name.equals(map(a).getMapItem(m).getDisplayName())) {
                return m;
            }
        }
        return null;
    }

    private static List<String> names(List<MapMarker> rides) {
        List<String> out = new ArrayList<String>();
        for (MapMarker r : rides) {
            out.add(r.getDisplayName());
        }
        return out;
    }

    /** A finger tap on the map view at (x, y). */
    private static void tapMap(MainActivity a, float x, float y) {
        // Events go to the parent of the fragment's view, the frame that wraps the map, so it sees
        // the touch before the map does.
        View touch = (View) map(a).getView().getParent();
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make a tap rather than a drag; the final
        // 0 is the meta state, meaning no modifier keys.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.settle(1000);
    }

    private static Point onScreen(MainActivity a, LatLng position) {
        // The projection follows the current camera, so callers compute the point again after any
        // tap that may have moved it.
        return map(a).getMap().getProjection().toScreenLocation(position);
    }

    private static ListView rideList(MainActivity a) {
        return (ListView) a.findViewById(R.id.ride_list);
    }

    /** Clicks the row of the list that shows text. */
    private static void clickRow(ListView list, String text) {
        // The list is measured 480 px wide and up to 2000 px tall so that its rows exist as
        // children; rows that would fall past that height are not searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                AppHarness.settle(1000);
                return;
            }
        }
        // The message lists every text in the list, which shows which row names were there.
        throw new AssertionError("no row " + text + " in " + AppHarness.texts(list));
    }

    @Test
    public void appStartCountsTheOpeningEnablesPushAndBindsTheServices() {
        MainActivity a = launch();

        // One launch must raise the "opened" counter from 0 to exactly 1.
        assertEquals(1, a.getSharedPreferences("analytics", Context.MODE_PRIVATE).getInt("opened", 0));
        assertTrue(UAirship.shared().getPushManager().isPushEnabled());
        assertNotNull(a.getEventsService());
        assertNotNull(a.getNotificationServiceBinding());
        ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<String>();
        // Rows are built through the adapter's getView, so the drawer need not be open or laid
        // out.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.addAll(AppHarness.texts(drawer.getAdapter().getView(i, null, drawer)));
        }
        assertTrue(rows.toString(), rows.contains("Settings"));
    }

    @Test
    public void firstFixLoadsTheRegionalConfigSavesTheUidAndFetchesProviderIcons() throws Exception {
        // As on a fresh install: no uid and no configuration known yet in this process.
        Field api = GallaVoApi2.class.getDeclaredField("sInstance");
        // The static sInstance is read with get(null), and its uid and config are cleared so
        // launch has to fetch both again.
        api.setAccessible(true);
        for (String name : new String[] {"mUid", "mConfig"}) {
            Field f = GallaVoApi2.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(api.get(null), null);
        }
        MainActivity a = launch();

        List<String> names = new ArrayList<String>();
        for (Provider p : a.getConfig().providers) {
            names.add(p.getName());
            // Every provider must have finished loading and must carry both its list icon and its
            // map icon.
            assertTrue(p.getName(), p.hasLoadedSuccessfully() && p.iconBitmap != null && p.mapIcon != null);
        }
        // List equality, so the order in which the config lists the providers is checked as well.
        assertEquals(Arrays.asList("car2go", "Yellow Cab Austin", "Parking Panda", "Austin B-cycle",
                "Austin Carpool", "Capital Metro"), names);
        String uid = a.getSharedPreferences("GallaVoApi", Context.MODE_PRIVATE).getString("uid", null);
        // Any value of "u" followed by exactly 16 lowercase hex digits passes; null fails.
        assertTrue(uid, uid != null && uid.matches("u[0-9a-f]{16}")); // the one the server issued
    }

    /** Whether a ride's marker is on the map at that point. */
    private static boolean rideOnMapAt(MainActivity a, double lat, double lng) {
        for (MapMarker r : ridesOnMap(a)) {
            // A tolerance of 1e-6 degrees is about 0.11 m of latitude, so only a ride at that
            // exact point matches.
            if (Math.abs(r.getPosition().latitude - lat) < 1e-6 && Math.abs(r.getPosition().longitude - lng) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void movingTheCameraLoadsTheRidesThereButNotWhileSearching() {
        MainActivity a = launch();
        assertTrue(names(ridesOnMap(a)).contains("Congress/7th"));

        // 1.9 km north, at zoom 16 (more than 0.5 km): the stop up there comes onto the map.
        map(a).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2838, -97.7421), 16));
        AppHarness.settle(2000);
        // At zoom 16 the move is counted as a real move, so the rides around the new centre are
        // loaded.
        assertTrue(names(ridesOnMap(a)).contains("Guadalupe/21st"));

        // With the search bar open, a move south to a bike station loads nothing.
        a.getActionBar().getCustomView().findViewById(R.id.button_search).performClick();
        map(a).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2561, -97.7391), 16));
        AppHarness.settle(2000);
        assertFalse(rideOnMapAt(a, 30.2561, -97.7391));
        // Closed again (the back arrow), the next move there loads it.
        a.getActionBar().getCustomView().findViewById(R.id.button_back).performClick();
        // The target is 0.0001° (about 11 m) north of the earlier one, so this is a new camera
        // position, while the check still looks for the station at 30.2561.
        map(a).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2562, -97.7391), 16));
        AppHarness.settle(2000);
        assertTrue(rideOnMapAt(a, 30.2561, -97.7391));
    }

    @Test
    public void nearbyListGroupsByModeListsAModesRidesSelectsOneAndGivesTheWalkingTrip() {
        MainActivity a = launch();
        List<String> rows = AppHarness.texts(rideList(a));
        // Each mode group shows its name and its ride count as separate texts, so both must appear
        // among the texts of the list.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Taxi", "3 Rides", "Transit", "6 Rides")));

        clickRow(rideList(a), "Transit");
        // After the group is opened, the list holds that mode's rides one per row, matching the
        // group's "6 Rides", and the map shows only transit rides.
        assertEquals(6, rideList(a).getAdapter().getCount());
        for (MapMarker ride : ridesOnMap(a)) {
            assertTrue(ride instanceof Transit);
        }

        // The row to click is named from whichever item comes first, so the test does not depend
        // on the order of the stops.
        String stop = ((MapMarker) rideList(a).getAdapter().getItem(0)).getProvider().getName();
        clickRow(rideList(a), stop);
        // Picking a ride narrows both the list and the map to that one ride; clicking the same row
        // again opens its walking trip.
        assertEquals(1, rideList(a).getAdapter().getCount());
        assertEquals(1, ridesOnMap(a).size());

        clickRow(rideList(a), stop);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.trip_container) instanceof WalkingDetailsFragment);
    }

    @Test
    public void transitScheduleShowsRealTimeFirstThenDeparturesWithTheFare() {
        MainActivity a = launch();
        Marker marker = markerOf(a, "5th/Guadalupe"); // its route 4 has no line data
        Transit stop = (Transit) map(a).getMapItem(marker);
        // The first tap on the marker opens its info window and starts the real-time request.
        Point p = onScreen(a, marker.getPosition());
        tapMap(a, p.x, p.y); // the info window opens and asks for the real-time predictions
        AppHarness.settle(500);
        p = onScreen(a, marker.getPosition());
        // The second tap lands 24 dp plus 5 px above the marker's anchor, inside the info window;
        // at density 1.5 that is 36 + 5 = 41 px above it.
        tapMap(a, p.x, p.y - 24 * a.getResources().getDisplayMetrics().density - 5);
        AppHarness.settle(1500);

        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.trip_container) instanceof TransitScheduleFragment);
        ListView list = (ListView) a.findViewById(R.id.transit_schedule_list);
        // A null real-time schedule counts as zero real-time rows.
        int realtime = stop.getRealTimeSchedule() == null ? 0 : stop.getRealTimeSchedule().size();
        int scheduled = stop.getNextDeparture(System.currentTimeMillis()).size();
        // The schedule list must hold the real-time rows followed by the scheduled departures, and
        // nothing else.
        assertEquals(realtime + scheduled, list.getAdapter().getCount());
        for (int i = 0; i < realtime + scheduled; i++) {
            List<String> row = AppHarness.texts(list.getAdapter().getView(i, null, list));
            // Both checks compare booleans, so each works both ways: "(realtime)" appears only in
            // the first realtime rows, and the $1.25 fare appears only in the scheduled rows after
            // them.
            assertEquals(row.toString(), i < realtime, row.get(1).endsWith("(realtime)"));
            assertEquals(row.toString(), i >= realtime, row.contains("$1.25"));
        }
    }

    @Test
    public void stopDeparturesAreListedInTimeOrder() {
        HashMap<Route, String> times = new HashMap<Route, String>();
        // The times go in out of order, and HashMap iteration order has nothing to do with clock
        // time. As strings, "1:00 PM" sorts before "10:05 AM", so the expected result holds only
        // if sortTimes orders by time of day; the four entries also rely on each new Route being a
        // separate key.
        for (String t : new String[] {"1:00 PM", "10:05 AM", "12:15 PM", "9:30 AM"}) {
            times.put(new Route(), t);
        }
        List<String> order = new ArrayList<String>();
        for (ProviderRideInfoWindow.RouteTime rt : ProviderRideInfoWindow.sortTimes(times)) {
            order.add(rt.getTime());
        }
        assertEquals("[9:30 AM, 10:05 AM, 12:15 PM, 1:00 PM]", order.toString());
    }

    @Test
    public void tripStripMadeInCodeShowsItsLegsAndRecyclingLeavesTheProvidersIcon() {
        // The strip is built from the application context, with no activity or layout around it.
        TripView strip = new TripView(RuntimeEnvironment.getApplication());
        Provider cab = new Provider();
        // The provider owns this bitmap, so recycling the strip must leave it usable.
        cab.iconBitmap = android.graphics.Bitmap.createBitmap(24, 24, android.graphics.Bitmap.Config.ARGB_8888);
        MapMarker taxi = MapMarker.createGenericMarker("driving", new LatLng(30.2669, -97.7428));
        taxi.setProvider(cab);
        strip.addWalking(null);
        strip.addMarker(taxi, null);
        // A spec of 0 is UNSPECIFIED in both directions, so the size comes from the walking leg
        // and the taxi leg alone.
        strip.measure(0, 0);
        assertTrue(strip.getMeasuredWidth() > 0 && strip.getMeasuredHeight() > 0);
        strip.recycle();
        assertFalse(cab.iconBitmap.isRecycled());
    }

    @Test
    public void routeAndMarkerLayersTakeATwoLegRouteAndARide() {
        MainActivity a = launch();
        // Leg 2 starts with a walk after leg 1 started with the bus.
        String step = "{'travel_mode':'%s','polyline':{'points':'_p~iF~ps|U_ulLnnqC'}}";
        // Two legs are built: the first has one TRANSIT step, and the second has a WALKING step
        // followed by a TRANSIT step.
        Directions.Route route = new com.google.gson.Gson().fromJson("{'legs':[{'steps':[" + String.format(step, "TRANSIT")
                + "]},{'steps':[" + String.format(step, "WALKING") + "," + String.format(step, "TRANSIT") + "]}]}",
                Directions.Route.class);
        RouteRenderer routes = new RouteRenderer(a, map(a).getMap());
        routes.showRoute(route, 9, true);
        AppHarness.settle(200);
        assertTrue(routes.hasFocus());

        MarkerRenderer markers = new MarkerRenderer(a, map(a).getMap());
        // There is no assertion here; the test passes as long as adding a ride to a new marker
        // layer does not throw.
        markers.add(ridesOnMap(a).get(0));
    }

    @Test
    public void closingTheAppTakesTheMapsTouchFrameOffTheBus() {
        MainActivity a = launch();
        View touch = map(a).getView();
        // Climbs from the map's view to the touch frame; if none were found, the cast at the root
        // would throw.
        while (!(touch instanceof TouchableMapController)) {
            touch = (View) touch.getParent();
        }
        // The activity is closed here, and the field is nulled so tearDown does not close it
        // again.
        mController.pause().stop().destroy();
        mController = null;
        try {
            // Otto's Bus.unregister throws IllegalArgumentException for an object that is not
            // registered, so reaching the catch proves that destroy took the frame off the bus.
            BusProvider.getInstance().unregister(touch);
            fail("still registered");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void infoWindowOfATransitStopDrawsItsRoutesAndBackRestoresTheMarkers() {
        MainActivity a = launch();
        // Counted before the tap, so the back press can be checked against it.
        int shown = ridesOnMap(a).size();
        Marker marker = markerOf(a, "Congress/7th");
        Point p = onScreen(a, marker.getPosition());
        tapMap(a, p.x, p.y);
        assertTrue(marker.isInfoWindowShown());

        p = onScreen(a, marker.getPosition());
        tapMap(a, p.x, p.y - 24 * a.getResources().getDisplayMetrics().density - 5);
        AppHarness.settle(1000);
        // The rides give way to the stop's route lines, and the camera steps back to frame them.
        assertEquals(0, ridesOnMap(a).size());
        // Zooming out below 16 is how the camera makes room for the stop's route lines.
        assertTrue(map(a).getZoomLevel() < 16);

        a.getActionBar().getCustomView().findViewById(R.id.button_back).performClick();
        AppHarness.settle(1000);
        assertEquals(shown, ridesOnMap(a).size());
        // Back must bring every ride back and return to exactly zoom 16, within 0.01.
        assertEquals(16, map(a).getZoomLevel(), 0.01);
    }

    @Test
    public void compassButtonTurnsBearingFollowingOnAndOffAndIsSaved() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor is added before launch, so the activity finds it when it
        // picks a sensor.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        MainActivity a = launch();
        View compass = a.findViewById(R.id.map_navigation);

        compass.performClick();
        assertTrue(a.getSharedPreferences("GallaVoApp.map_navigation", Context.MODE_PRIVATE).getBoolean("active", false));
        // A full alpha of 1 marks the button as on; after the second click it drops to 0.4.
        assertEquals(1.0f, compass.getAlpha(), 0);
        AppHarness.settle(5500); // it takes effect after 5 s
        turnTo(sm, rotation, 90);
        assertEquals(90, map(a).getMap().getCameraPosition().bearing, 1);
        turnTo(sm, rotation, 105); // less than 20 degrees: the map stays
        assertEquals(90, map(a).getMap().getCameraPosition().bearing, 1);

        compass.performClick();
        AppHarness.settle(200);
        assertFalse(a.getSharedPreferences("GallaVoApp.map_navigation", Context.MODE_PRIVATE).getBoolean("active", true));
        assertEquals(0.4f, compass.getAlpha(), 0.01);
        // Turning following off puts the camera back to bearing 0, facing north.
        assertEquals(0, map(a).getMap().getCameraPosition().bearing, 0.01);
    }

    /** The device turns so that its heading (azimuth) is the given degrees. */
    private static void turnTo(SensorManager sm, Sensor rotation, double degrees) {
        // A rotation vector's z value is sin(θ/2) for a turn of θ about the z axis. With θ =
        // -degrees, a heading of 90 gives sin(-45°) ≈ -0.707, a quarter turn clockwise, which
        // reads as azimuth 90, east.
        float half = (float) Math.toRadians(-degrees / 2);
        // x and y stay 0, so the device lies flat and only its heading changes.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0, 0, (float) Math.sin(half)}).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
        // Idling the main looper runs the work the listeners posted, so the camera has moved
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutARotationSensorTheCompassFollowsEachMagneticReading() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(gravity);
        shadowOf(sm).addSensor(magnetic);
        MainActivity a = launch();
        a.findViewById(R.id.map_navigation).performClick();
        AppHarness.settle(5500);
        // Gravity along +z means the screen faces up.
        send(sm, gravity, 0, 0, 9.81f); // lying flat
        send(sm, magnetic, -20, 0, -40); // north on the device's left: it heads east
        // East is the cross product of field and gravity: (-20, 0, -40) × (0, 0, 9.81) = (0,
        // 196.2, 0). That points along the device's +y axis, its top, so the top faces east and
        // the bearing is 90.
        assertEquals(90, map(a).getMap().getCameraPosition().bearing, 1);
    }

    private static void send(SensorManager sm, Sensor sensor, float... values) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRideLoadThatFailsAfterACameraMoveHidesTheProgressBar() throws Exception {
        MainActivity a = launch();
        // With the harness server stopped, the ride request made after the camera move fails.
        AppHarness.server().stop(); // the network is gone
        try {
            map(a).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2838, -97.7421), 16));
            AppHarness.settle(2000);
            assertEquals(View.GONE, a.findViewById(R.id.progress_bar_linearlayout).getVisibility());
        } finally {
            // The stopped server is cleared from the harness's static field, and server() is
            // called again so later tests have one.
            BookingJobsTest.field(AppHarness.class, "sServer").set(null, null);
            AppHarness.server();
        }
    }

    @Test
    public void aFirstFixThatComesWhilePausedWaitsForTheResume() throws Exception {
        AppHarness.server();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned on but no location is set, so no fix exists until the test sends one after
        // the resume.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // no fix yet
        AppHarness.hostServices(EventsService.class, NotificationService.class);
        // The activity is built here by hand, in the same order as a launch from the home screen,
        // with the test's services hosted first.
        mController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).create().start().postCreate(null).resume().visible();
        AppHarness.settle(1000);
        mController.pause();
        // While paused, no listener class from MainActivity may be registered with the
        // LocationManager; a name prefix check also catches its nested and anonymous classes.
        for (LocationListener l : shadowOf(lm).getLocationUpdateListeners()) {
            assertFalse(l.getClass().getName(), l.getClass().getName().startsWith(MainActivity.class.getName()));
        }
        mController.resume();
        AppHarness.setLocation(AppHarness.LAT, AppHarness.LNG);
        AppHarness.settle(2000);
        // The private start pin is read by reflection and must sit at the fix sent after the
        // resume.
        Marker pin = (Marker) BookingJobsTest.field(MapFragment.class, "mStartMarker").get(map(mController.get()));
        assertEquals(AppHarness.LAT, pin.getPosition().latitude, 1e-6);
    }

    @Test
    public void afterARotationTheMapCallsReachTheMapOnScreen() {
        launch();
        // Recreate destroys the activity and builds a new one, as a rotation does;
        // mController.get() then returns the new activity.
        mController.recreate();
        AppHarness.settle(1000);
        assertTrue(map(mController.get()).isAdded());
    }

    @Test
    @Config(shadows = MapJobsTest.NetworkGeocoder.class)
    public void locationUpdatesLookUpTheCityOffTheMainThread() throws Exception {
        MainActivity a = launch();
        // The static flag is shared across tests and only ever turns true, so it is reset before
        // the fix.
        NetworkGeocoder.sOnMainThread = false;
        AppHarness.setLocation(30.2838, -97.7421);
        AppHarness.settle(1000);
        // The city the activity stored must be the one the shadow returned.
        assertEquals("Austin", BookingJobsTest.field(MainActivity.class, "mLastCity").get(a));
        assertFalse(NetworkGeocoder.sOnMainThread);
    }

    /** A geocoder that records whether it was asked on the main thread. */
    @Implements(Geocoder.class)
    public static class NetworkGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself, so the test reads the
         * flag through the class.
         */
        static boolean sOnMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // The |= keeps the flag true once any lookup has run on the main thread.
            sOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            Address address = new Address(Locale.US);
            address.setLocality("Austin");
            // Returns one Austin address whatever the coordinates and max, so the city check
            // depends only on the lookup having run.
            return Collections.singletonList(address);
        }
    }
}
