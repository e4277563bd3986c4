/*
 * Runs booking flows end to end on MainActivity through AppHarness and a local HTTP backend on
 * AppHarness.PORT. The flows are: hailing a taxi from the start pin, booking and cancelling a
 * shared car after its OAuth sign-in, opening a rideshare provider's page, and adding a scanned
 * card to payments. Map taps are synthetic touch events, aimed by projecting a marker's position
 * to the screen. Static singletons keep an activity and tokens between tests, so each test first
 * clears them. Asynchronous work is awaited by pumping the main looper until a condition holds or
 * a deadline passes.
 */
package com.gallavo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gallavo.api.Car2GoApi;
import com.gallavo.auth.AuthProviderType;
import com.gallavo.auth.SessionManager;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.activities.OAuthActivity;
import com.gallavo.rider.adapters.LeftDrawerAdapter;
import com.gallavo.rider.controllers.Car2GoController;
import com.gallavo.rider.events.TaxiEvent;
import com.gallavo.rider.fragments.MapFragment;
import com.gallavo.testing.AppHarness;
import com.gallavo.util.BusProvider;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ridescoutapp.android.gallavo.R;
import com.squareup.otto.Subscribe;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    private ActivityController<MainActivity> c;

    @Before
    public void forgetEarlierRuns() throws Exception {
        resetSingletons();
    }

    @After
    public void leaveTheBus() {
        if (c != null) {
            c.pause().stop().destroy();
        }
    }

    /** Hail from the start pin's "Pick me up!" window, follow the booking, then cancel it. */
    @Test
    public void hailTaxiFromStartPinShowsBookingAndCancelsIt() throws Exception {
        c = AppHarness.launch();
        MainActivity a = c.get();
        // The taxi flow runs as a signed-in user.
        login(a);
        TaxiEvents events = new TaxiEvents();
        // Registered before booking so the TAXI_BOOKING_CREATED event is caught; its booking id is
        // used after the cancel.
        BusProvider.getInstance().register(events);

        // The start pin is private to MapFragment; it is read by reflection so the tap can be
        // aimed at it.
        Marker pin = (Marker) field(MapFragment.class, "mStartMarker").get(a.getMapFragment());
        assertTrue("the start pin offers a pickup", pin.isInfoWindowShown());
        tapInfoWindow(a.getMapFragment(), pin);
        // The pickup offer opens a PopupWindow, found as the application's latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.book).performClick();

        // the stand-in's dispatch finds a driver, then sends one on the way (polled every 15 s)
        ImageView dialog = (ImageView) popup.getContentView().findViewById(R.id.dialog);
        // Waits up to 25 s, settling 500 ms at a time, for the popup image to come from
        // taxi_popup3. The assertion after the loop fails if the deadline passes first.
        long end = System.currentTimeMillis() + 25000;
        while (shadowOf(dialog.getDrawable()).getCreatedFromResId() != R.drawable.taxi_popup3
                && System.currentTimeMillis() < end) {
            AppHarness.settle(500);
        }
        assertEquals(R.drawable.taxi_popup3, shadowOf(dialog.getDrawable()).getCreatedFromResId());
        // Taps a point worked out from the image's width and the display density; the "taxi"
        // fragment is expected to open afterwards.
        tap(dialog, dialog.getWidth() / 2f, 440 * a.getResources().getDisplayMetrics().density - 60);
        AppHarness.settle(500);

        View taxi = a.getSupportFragmentManager().findFragmentByTag("taxi").getView();
        assertTrue(AppHarness.texts(taxi).contains("Cancel Booking"));
        // The id from the created event lets the backend be asked for this booking's status after
        // the cancel.
        String bookingId = events.created.getBooking().id;
        taxi.findViewById(R.id.taxi_cancel_booking).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppHarness.settle(1500);

        // The backend's status JSON must report Cancelled, and the taxi fragment must be gone.
        assertTrue(httpGet("/api/taxi/status/?test=true&id=" + bookingId).contains("\"status\":\"Cancelled\""));
        assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("taxi"));
        BusProvider.getInstance().unregister(events);
    }

    /** Tap a car2go car, log in to car2go through OAuthActivity, book it, then delete the booking. */
    @Test
    public void bookCar2GoFromMapRunsOAuthThenBooksAndCancels() throws Exception {
        c = AppHarness.launch();
        MainActivity a = c.get();
        MapFragment map = a.getMapFragment();
        // The car is found by its map item id; tapping its window first asks whether to book.
        Marker car = markerOf(map, "c2g-1");

        tapMarkerWindow(map, car);
        assertEquals("Would you like to book this vehicle?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppHarness.settle(300);

        // Confirming starts the sign-in activity. runCar2GoOAuth plays it through, after which the
        // booking succeeds and a token is stored under Car2GoController.OAUTH_TOKEN.
        runCar2GoOAuth(a);
        AppHarness.settle(2000);
        assertEquals("The vehicle was successfully booked", dialogMessage());
        assertNotNull(a.getSharedPreferences("GallaVo", 0).getString(Car2GoController.OAUTH_TOKEN, null));

        // Once booked, the same car's window offers to delete the reservation instead of booking.
        tapMarkerWindow(map, markerOf(map, "c2g-1"));
        assertEquals("Are you sure you want to delete the reservation?\nA fee may apply.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppHarness.settle(1500);
        assertEquals("The booking was successfully cancelled", dialogMessage());
    }

    /** A rideshare ride in the nearby list opens the provider's page; "open app" goes to its download page. */
    @Test
    public void rideshareRideOpensBouncePageAndItsAppDownload() throws Exception {
        c = AppHarness.launch();
        MainActivity a = c.get();
        View decor = a.getWindow().getDecorView();
        assertTrue(clickText(decor, "Rideshare"));
        AppHarness.settle(500);
        assertTrue(clickText(decor, "Austin Carpool")); // the first tap picks the ride
        AppHarness.settle(500);
        assertTrue(clickText(decor, "Austin Carpool")); // the second opens its page
        AppHarness.settle(500);

        WebView text = (WebView) a.findViewById(R.id.text);
        // The page body is loaded into the WebView as data, so the shadow's last load data holds
        // the provider's text.
        assertTrue(shadowOf(text).getLastLoadData().data.contains("Share a ride with a neighbour"));
        assertTrue(AppHarness.texts(decor).contains("Austin Carpool is not fully integrated into GallaVo yet."));
        a.findViewById(R.id.open_app).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The open-app button fires ACTION_VIEW on a market: URI naming the provider's package.
        assertEquals("market://details?id=org.example.carpool", open.getDataString());
    }

    // ---- helpers shared with the rule tests ----

    /** Static state that outlives a test: the singletons keep the first activity and its tokens. */
    public static void resetSingletons() throws Exception {
        // Clearing the manager's static instance makes the next getInstance build one for the new
        // activity.
        field(SessionManager.class, "sInstance").set(null, null);
        Field c2g = field(Car2GoController.class, "s_instance");
        // The controller sits on the bus while it lives, so it is unregistered before being
        // dropped. Otherwise the old instance would keep receiving events in later tests.
        if (c2g.get(null) != null) {
            BusProvider.getInstance().unregister(c2g.get(null));
            c2g.set(null, null);
        }
        field(Car2GoApi.class, "s_instance").set(null, null);
    }

    /**
     * Makes a private field, static or not, readable and writable; static fields take null as the
     * target.
     */
    public static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The payments page lists the profile's cards; "add" takes a card.io scan and saves it. */
    @Test
    public void paymentsAddsScannedCardAndListsIt() throws Exception {
        c = AppHarness.launch();
        MainActivity a = c.get();
        login(a);
        // selectItem is private, so the payments screen is opened by reflection with the drawer's
        // payment action.
        Method selectItem = MainActivity.class.getDeclaredMethod("selectItem", int.class, boolean.class);
        selectItem.setAccessible(true);
        selectItem.invoke(a, LeftDrawerAdapter.ACTION_PAYMENT_INFO, true);
        AppHarness.settle(500);
        ListView list = (ListView) a.findViewById(R.id.payments);
        assertEquals(0, list.getCount()); // the stand-in's new profile has no cards yet

        a.findViewById(R.id.button_add).performClick();
        // The add dialog's first item starts a card.io scan for a result. The test then returns a
        // card as the scan result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Credit Card"
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        CreditCard card = new CreditCard("4111111111111111", 11, 2030, "123", "78701", "Pat Rider");
        shadowOf(a).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        AppHarness.settle(200);
        // The confirm dialog shows the redacted number, the month/year expiry and the holder, one
        // per line.
        assertTrue(AppHarness.texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).toString()
                .contains(card.getRedactedCardNumber() + "\n11/2030\nPat Rider"));
        clickDialog(DialogInterface.BUTTON_POSITIVE); // Save
        AppHarness.settle(1500);

        // After Save and the backend round trip, the list holds one row showing the redacted
        // number.
        assertEquals(1, list.getCount());
        assertTrue(AppHarness.texts(list).contains(card.getRedactedCardNumber()));
    }

    /** Facebook sign-in (stand-in) and the backend's /api/auth/login/, as the login screen does. */
    public static void login(MainActivity a) {
        // Waits a fixed 1.5 s rather than for an event, then requires a profile to exist.
        SessionManager.getInstance(a).login(AuthProviderType.FACEBOOK);
        AppHarness.settle(1500);
        assertNotNull(SessionManager.getInstance(a).getProfile());
    }

    public static void tap(View v, float x, float y) {
        // Sends a down, then an up 50 ms later at the same point in the view's coordinates, which
        // the view handles as a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps just above the marker's icon, where its open info window sits. */
    public static void tapInfoWindow(MapFragment map, Marker marker) {
        // Converts the marker's map position to screen pixels. The window sits above the icon, so
        // the tap goes 24 dp plus 4 px higher; at density 2 that is 52 px above the anchor.
        Point p = map.getMap().getProjection().toScreenLocation(marker.getPosition());
        float density = map.getResources().getDisplayMetrics().density;
        tap(map.getView(), p.x, p.y - 24 * density - 4);
        AppHarness.settle(300);
    }

    /** Taps the top edge of the marker's icon (clear of its neighbours), then its window. */
    public static void tapMarkerWindow(MapFragment map, Marker marker) {
        Point p = map.getMap().getProjection().toScreenLocation(marker.getPosition());
        // 22 dp above the anchor hits the top of the icon; at density 2 that is 44 px.
        tap(map.getView(), p.x, p.y - 22 * map.getResources().getDisplayMetrics().density);
        AppHarness.settle(300);
        // The icon tap must open the window before the window itself is tapped.
        assertTrue(marker.isInfoWindowShown());
        tapInfoWindow(map, marker);
    }

    public static Marker markerOf(MapFragment map, String id) {
        for (Marker m : map.getAllMarkers()) {
            // Skips null markers and markers with no map item; the first id match wins.
            if (m != null && map.getMapItem(m) != null && id.equals(map.getMapItem(m).getId())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + id);
    }

    public static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no dialog or the latest one has closed, so a closed dialog's old
        // message is never returned.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    public static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        AppHarness.settle(200);
    }

    /** Clicks the clickable parent of the first visible TextView showing text. */
    public static boolean clickText(View v, String text) {
        // Invisible or gone views are skipped together with their subtrees.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            // Climbs from the matching TextView through its parents and clicks the first one with
            // listeners. If none has any, the search carries on through the rest of the tree.
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.hasOnClickListeners()) {
                    c.performClick();
                    return true;
                }
            }
        }
        // Depth-first in child order, so the first match in layout order is the one clicked.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String httpGet(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.PORT + path).openConnection();
        // The \A delimiter makes the Scanner return the whole body as one token, and an empty body
        // gives "". Try-with-resources closes both the Scanner and the stream.
        try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Does the browser's part of the car2go sign-in that MainActivity started: runs OAuthActivity,
     * follows its authorize page to the stand-in's redirect, lets the activity see that page
     * finish, and hands its result back to MainActivity.
     */
    public static void runCar2GoOAuth(MainActivity main) throws Exception {
        // Takes the activity MainActivity asked to start and builds it from that same intent.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(OAuthActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<OAuthActivity> oc = Robolectric.buildActivity(OAuthActivity.class, request)
                .create().start().resume().visible();
        OAuthActivity oauth = oc.get();
        android.webkit.WebView web = (android.webkit.WebView) oauth.findViewById(R.id.web_view);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the WebView to be given the authorize URL.
        while (shadowOf(web).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            AppHarness.settle(200);
        }
        // Fetching that URL without following redirects yields the server's Location. That address
        // goes to onPageFinished as if the browser had arrived there.
        String redirect = redirectOf(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        end = System.currentTimeMillis() + 10000;
        // The activity should finish once it has seen the redirect page. Its result code and
        // intent are then delivered to MainActivity with the original request.
        while (!oauth.isFinishing() && System.currentTimeMillis() < end) {
            AppHarness.settle(200);
        }
        assertTrue(oauth.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        oc.pause().stop().destroy();
    }

    /** Where the page at url redirects the browser to. */
    public static String redirectOf(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are turned off so the 302 and its Location header can be read; any other
        // status fails.
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        return con.getHeaderField("Location");
    }

    /** Records taxi events as they cross the bus. */
    public static class TaxiEvents {
        /**
         * The last TAXI_BOOKING_CREATED event seen; null until one arrives.
         */
        public TaxiEvent created;
        public final List<TaxiEvent> all = new ArrayList<TaxiEvent>();

        @Subscribe
        public void on(TaxiEvent e) {
            all.add(e);
            if (e.getType() == TaxiEvent.Type.TAXI_BOOKING_CREATED) {
                created = e;
            }
        }
    }

    /** A booking cancelled before the car2go bookings list has loaded is still reported cancelled. */
    @Test
    public void car2GoCancelBeforeTheBookingsListLoadedReportsTheCancel() throws Exception {
        c = AppHarness.launch();
        MainActivity a = c.get();
        MapFragment map = a.getMapFragment();
        tapMarkerWindow(map, markerOf(map, "c2g-1"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppHarness.settle(300);
        runCar2GoOAuth(a);
        AppHarness.settle(2000);
        assertEquals("The vehicle was successfully booked", dialogMessage());
        // Nulling the controller's bookings list puts it back to the state before the list loaded;
        // the cancel must still report success.
        field(Car2GoController.class, "mBookings").set(field(Car2GoController.class, "s_instance").get(null), null);

        tapMarkerWindow(map, markerOf(map, "c2g-1"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppHarness.settle(1500);
        assertEquals("The booking was successfully cancelled", dialogMessage());
    }
}
