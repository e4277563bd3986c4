/*
 * Runs a search from the app's launch to the first suggestion for "cap", then checks the trip
 * list, the details screens, the landscape graph, the taxi fare and trips built directly from
 * GraphController nodes. After launch the test object registers on the event bus, so its
 * @Subscribe method records each RideScoutingEvent state in mScouting; tearDown unregisters it and
 * closes the activity. Helpers read rows by building them through the list adapter, find a row by
 * one of its texts, and collect the colours of GradientDrawable backgrounds by walking nested
 * groups. tearDown uses mController, so every test starts with launchAndSearchToCapitol.
 */
package com.gallavo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.model.MapMarker;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.data.trips.DrivingTrip;
import com.gallavo.rider.data.trips.TransitTrip;
import com.gallavo.rider.events.RideScoutingEvent;
import com.gallavo.rider.fragments.BounceFragment;
import com.gallavo.rider.fragments.RideListFragment;
import com.gallavo.rider.fragments.details.DrivingDetailsFragment;
import com.gallavo.rider.fragments.details.TaxiDetailsFragment;
import com.gallavo.rider.fragments.details.WalkingDetailsFragment;
import com.gallavo.testing.AppHarness;
import com.gallavo.util.BusProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ridescoutapp.android.gallavo.R;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Search, trip comparison, trip details and the taxi fare, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * The states are kept in arrival order for the whole test.
     */
    private final List<RideScoutingEvent.State> mScouting = new ArrayList<RideScoutingEvent.State>();

    @Subscribe
    public void onRideScouting(RideScoutingEvent event) {
        mScouting.add(event.getState());
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
        mController.pause().stop().destroy();
    }

    private View view(int id) {
        // Looks within the whole window's decor view, so views in the action bar, such as the
        // search button, are found too.
        return mActivity.getWindow().getDecorView().findViewById(id);
    }

    /** Taps the row at position of the field's suggestion list, as a finger does. */
    private static void pick(AutoCompleteTextView field, int position) throws Exception {
        // mPopup is AutoCompleteTextView's private ListPopupWindow; clicking an item through it
        // goes through the field's own item-click handling, as a finger tap does.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        // The selection is set first, so the popup's selected row is the one being clicked.
        field.setListSelection(position);
        ((ListPopupWindow) popup.get(field)).performItemClick(position);
    }

    private static List<String> suggestions(AutoCompleteTextView field) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            // String.valueOf turns items of any type into their text, and a null item into "null".
            out.add(String.valueOf(field.getAdapter().getItem(i)));
        }
        return out;
    }

    /** Start: the device's fix, as the app sets it. End: "cap" typed in the end field, first suggestion. */
    private void launchAndSearchToCapitol() throws Exception {
        mController = AppHarness.launch();
        mActivity = mController.get();
        // Registered after launch, so the scouting events of this search and later ones are
        // recorded.
        BusProvider.getInstance().register(this);
        view(R.id.button_search).performClick();
        AutoCompleteTextView end = (AutoCompleteTextView) view(R.id.set_end_location);
        end.performClick();
        end.setText("cap");
        AppHarness.settle(1500);
        // The end field is checked before picking, so a changed suggestion order fails here rather
        // than as a wrong end node later.
        assertEquals("Texas State Capitol, 1100 Congress Ave, Austin, TX 78701", suggestions(end).get(0));
        pick(end, 0);
        AppHarness.settle(8000);
    }

    private List<List<String>> rows() {
        ListView list = (ListView) mActivity.getListFragment().getView().findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convert view builds a fresh row for each position, so the texts
            // do not depend on the list's layout.
            rows.add(AppHarness.texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    private View row(String name) {
        ListView list = (ListView) mActivity.getListFragment().getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The returned row is a new view outside the list, so a performClick on it reaches
            // only listeners set on the row itself.
            View row = list.getAdapter().getView(i, null, list);
            if (AppHarness.texts(row).contains(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.trip_container);
    }

    /** The colours of the lines drawn in each row of a graph of trips. */
    private static List<Integer> lineColours(ViewGroup lines) {
        List<Integer> out = new ArrayList<Integer>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            if (line instanceof ViewGroup) {
                out.addAll(lineColours((ViewGroup) line));
            } else if (line.getBackground() instanceof GradientDrawable) {
                // Takes the default colour of the drawable's colour list; backgrounds of any other
                // type are skipped.
                out.add(((GradientDrawable) line.getBackground()).getColor().getDefaultColor());
            }
        }
        return out;
    }

    /** Turns the device, as the activity hands the change on to its screens. */
    private void turn(String orientation) {
        // The "+" prefix adds the qualifier on top of the current ones instead of replacing them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        mController.configurationChange();
        AppHarness.settle(500);
    }

    private static long clock(String text) throws Exception {
        // Parsed with the default locale's short time format, as in "1:00 PM", onto the same day,
        // so values compare by time of day.
        return DateFormat.getTimeInstance(DateFormat.SHORT).parse(text).getTime();
    }

    @Test
    public void searchSetsStartAndEndFromSuggestionsCurrentLocationAndTheMapCentre() throws Exception {
        launchAndSearchToCapitol();
        GraphController graph = GraphController.getInstance();
        // LatLng equality compares the doubles exactly, so the end must be the suggestion's
        // position, unrounded.
        assertEquals(new LatLng(30.2747, -97.7404), graph.getNodeById("end").getPosition());
        assertTrue(shown() instanceof RideListFragment);

        // Back to the search: remove the end, then take the start from "Current Location".
        mActivity.onBackPressed();
        AppHarness.settle(500);
        view(R.id.button_search).performClick();
        view(R.id.remove_end).performClick();
        AppHarness.settle(300);
        assertNull(graph.getNodeById("end"));
        // Removing the end clears both the graph node and the text of the field.
        assertEquals("", ((AutoCompleteTextView) view(R.id.set_end_location)).getText().toString());
        AutoCompleteTextView start = (AutoCompleteTextView) view(R.id.set_start_location);
        start.performClick();
        AppHarness.settle(300);
        assertEquals("Current Location", suggestions(start).get(0));
        pick(start, 0);
        AppHarness.settle(500);
        // Picking "Current Location" sets the start exactly at the harness location.
        assertEquals(new LatLng(AppHarness.LAT, AppHarness.LNG), graph.getNodeById("start").getPosition());
        // The map takes a camera change only 500 ms of real time after the one before; the pick's
        // own camera change can come late, after the host's geocoder has timed out.
        Thread.sleep(600);

        // The end from the map: pan to Zilker Park and press the R button.
        GoogleMap map = mActivity.getMapFragment().getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2669, -97.7729), 16));
        AppHarness.settle(500);
        // With no end set, the R button offers to set the destination at the map centre.
        assertEquals("Set Destination", ((TextView) view(R.id.map_r_button)).getText().toString());
        view(R.id.map_r_button).performClick();
        AppHarness.settle(1000);
        // The end node is placed exactly at the camera target.
        assertEquals(new LatLng(30.2669, -97.7729), graph.getNodeById("end").getPosition());
        assertTrue(shown() instanceof RideListFragment);
    }

    @Test
    public void rideListComparesEveryWayToTheEndAndSortsByArrival() throws Exception {
        launchAndSearchToCapitol();
        // Both states are checked as present; their order and how many times each came are not.
        assertTrue(mScouting.contains(RideScoutingEvent.State.STARTED));
        assertTrue(mScouting.contains(RideScoutingEvent.State.ENDED));
        List<String> names = new ArrayList<String>();
        for (List<String> r : rows()) {
            names.add(r.get(0));
        }
        for (String mode : new String[] {"Go for a walk", "Ride your bike", "Drive your car", "car2go",
                "Austin B-cycle", "Yellow Cab Austin", "Austin Carpool", "Parking Panda"}) {
            // Each expected mode must be in the list; any other rows are allowed.
            assertTrue(mode + " in " + names, names.contains(mode));
        }
        // departure, arrival and cost of a priced trip: the car2go formula 0.41*[MINUTES]
        List<String> drive = AppHarness.texts(row("Drive your car"));
        // A priced trip row has four texts: the name at 0, departure at 1, arrival at 2 and price
        // at 3.
        assertEquals(4, drive.size());
        assertTrue(clock(drive.get(2)) > clock(drive.get(1)));
        assertTrue(drive.get(3), drive.get(3).startsWith("$"));

        // each trip's line keeps the colour of its own mode
        ViewGroup bike = (ViewGroup) row("Ride your bike").findViewById(R.id.graphical_line_view);
        ViewGroup car = (ViewGroup) row("Drive your car").findViewById(R.id.graphical_line_view);
        // TransportMode gives a colour resource id, which getColor turns into the ARGB value the
        // lines carry.
        int biking = mActivity.getResources().getColor(TransportMode.getColor(TransportMode.BIKING));
        assertTrue(lineColours(bike).toString(), lineColours(bike).contains(biking));
        assertFalse(lineColours(car).toString(), lineColours(car).contains(biking));

        mActivity.getListFragment().getView().findViewById(R.id.sort_by_arrival_button).performClick();
        ListView list = (ListView) mActivity.getListFragment().getView().findViewById(R.id.listView);
        long last = Long.MIN_VALUE;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView arrival = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_arrival);
            // Rows with no arrival text are skipped and do not reset the running minimum.
            if (arrival != null && arrival.getText().length() > 0) {
                // The check is >=, so trips arriving at the same minute may appear in either
                // order.
                assertTrue("sorted by arrival: " + rows(), clock(arrival.getText().toString()) >= last);
                last = clock(arrival.getText().toString());
            }
        }
    }

    @Test
    public void tappingATripOpensItsDetailsAndDrawsItsRoute() throws Exception {
        launchAndSearchToCapitol();
        // The list is read once from the map's private field and checked after the tap, so the
        // test relies on the map adding its lines to that same list.
        Field polylines = GoogleMap.class.getDeclaredField("mPolylines");
        polylines.setAccessible(true);
        List<?> lines = (List<?>) polylines.get(mActivity.getMapFragment().getMap());

        row("Go for a walk").performClick();
        AppHarness.settle(2000);
        assertTrue(shown() instanceof WalkingDetailsFragment);
        List<String> details = AppHarness.texts(shown().getView());
        assertTrue(details.toString(), details.contains("Take a Walk"));
        // The second text must be the first walking direction, which starts with "Head ".
        assertTrue(details.toString(), details.get(1).startsWith("Head "));
        assertFalse(lines.isEmpty());
        // leaving the app and coming back keeps the details drawer filled
        mController.pause().stop();
        mController.restart().resume();
        AppHarness.settle(1000);
        ListView drawer = (ListView) view(R.id.right_drawer);
        assertTrue(drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0);

        mActivity.onBackPressed();
        AppHarness.settle(1000);
        row("Drive your car").performClick();
        AppHarness.settle(2000);
        assertTrue(shown() instanceof DrivingDetailsFragment);
        // The same drawer reference is checked again, so it must now hold the driving trip's
        // steps.
        assertTrue(drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0);

        mActivity.onBackPressed();
        AppHarness.settle(1000);
        row("Austin Carpool").performClick();
        AppHarness.settle(1000);
        assertTrue(shown() instanceof BounceFragment);
        assertTrue(AppHarness.texts(shown().getView()).contains("Austin Carpool"));
        // The details button on the carpool screen opens the same details screen that taxi trips
        // use.
        shown().getView().findViewById(R.id.details).performClick(); // the rideshare trip's details
        AppHarness.settle(1000);
        assertTrue(shown() instanceof TaxiDetailsFragment);
        assertTrue(AppHarness.texts(shown().getView()).contains("Austin Carpool"));
    }

    @Test
    public void landscapeGraphPlacesTripsOnTheClockAgainAfterTurningBack() throws Exception {
        launchAndSearchToCapitol();
        // Going to landscape, back to portrait and to landscape again checks that the graph is
        // built afresh on the second turn.
        turn("land");
        turn("port");
        turn("land");
        View graph = shown().getView();
        ViewGroup headers = (ViewGroup) graph.findViewById(R.id.time_headers);
        for (int i = 0; i < headers.getChildCount(); i++) {
            String header = ((TextView) headers.getChildAt(i)).getText().toString();
            // A header must read as hours and minutes with AM or PM, as in "9:30 AM" or "12:05
            // PM".
            assertTrue(header, header.matches("\\d{1,2}:\\d\\d +[AP]M"));
        }
        // the solid lines of the rides keep their colours; only the spacers are transparent
        List<Integer> colours = lineColours((ViewGroup) graph.findViewById(R.id.layout_line_list));
        assertFalse(colours.isEmpty());
        // Any transparent GradientDrawable colour among the collected line colours fails the test.
        assertFalse(colours.toString(), colours.contains(Color.TRANSPARENT));
    }

    @Test
    public void landscapeGraphOnATwentyFourHourClockShowsEveryTrip() throws Exception {
        Locale locale = Locale.getDefault();
        // The locale is restored in the finally block, so later tests keep their time format.
        Locale.setDefault(Locale.UK); // departures read "14:05"
        try {
            launchAndSearchToCapitol();
            // The portrait list's trip count is taken before turning, to compare with the
            // landscape rows.
            int trips = ((RideListFragment) shown()).getView().<ListView>findViewById(R.id.listView).getAdapter().getCount();
            turn("land");
            ViewGroup rows = (ViewGroup) shown().getView().findViewById(R.id.layout_trip_list);
            // Each listed trip must get its own landscape row when times read as 24-hour values
            // such as "14:05".
            assertEquals(trips, rows.getChildCount());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void taxiTripShowsTheFareFromTheServer() throws Exception {
        launchAndSearchToCapitol();
        // Asks the harness server for the fare from the harness location to the Capitol
        // coordinates the search used.
        URL url = new URL("http://127.0.0.1:" + AppHarness.PORT + "/api/fare/taxi/?lat=" + AppHarness.LAT
                + "&lng=" + AppHarness.LNG + "&end_lat=30.2747&end_lng=-97.7404");
        JsonObject fare = new JsonParser().parse(new InputStreamReader(url.openStream(), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("result");
        // Formatted with the default locale's currency format, for example 12.5 becomes "$12.50"
        // in the US locale, the way the row shows it.
        String total = NumberFormat.getCurrencyInstance().format(fare.get("total").getAsDouble());
        List<String> taxi = AppHarness.texts(row("Yellow Cab Austin"));
        // The fare is the last text of the taxi row.
        assertEquals(taxi.toString(), total, taxi.get(taxi.size() - 1));
    }

    @Test
    public void carTripWalksToTheEndAndNearbyRidesLoadOnce() throws Exception {
        launchAndSearchToCapitol();
        GraphController graph = GraphController.getInstance();
        MapMarker start = graph.getNodeById("start");
        MapMarker end = graph.getNodeById("end");

        // a car trip: walk to the car, drive, then walk from the last driving marker to the end
        List<MapMarker> cars = graph.getNodesByTypeFromStart(TransportMode.DRIVING);
        // The trip runs from start to the nearest driving marker from the start, then to end.
        DrivingTrip car = new DrivingTrip(new ArrayList<MapMarker>(List.of(start, cars.get(0), end)), graph, mActivity);
        car.setDirections(null, TransportMode.DRIVING);
        AppHarness.settle(2000);
        Directions walkToEnd = car.getDirectionsArray()[2];
        // The third set of directions must be a walk, checked through its first step's travel
        // mode.
        assertEquals("WALKING", walkToEnd.routes.get(0).legs.get(0).steps.get(0).travel_mode);

        // nearby rides are looked up around each marker, and the screen is told once
        final int[] told = new int[3];
        new DrivingTrip(new ArrayList<MapMarker>(List.of(start, cars.get(0), cars.get(1), end)), graph, mActivity)
                .loadAncillaryMarkers(() -> told[0]++);
        graph.getGenericTrip(TransportMode.DRIVING).loadAncillaryMarkers(() -> told[1]++);
        MapMarker corner = MapMarker.createGenericMarker("walking", new LatLng(30.2722, -97.7412));
        new TransitTrip(new ArrayList<MapMarker>(List.of(start, corner, end)), graph, mActivity)
                .loadAncillaryMarkers(() -> told[2]++);
        AppHarness.settle(3000);
        // Each count must be exactly 1; a callback run once per marker would leave 2 or more for
        // the four-marker car trip.
        assertEquals("[1, 1, 1]", java.util.Arrays.toString(told));
    }
}
