/*
 * Runs the taxi booking flow on a MainActivity launched through AppHarness and backed by its test
 * server. The tests cover a status monitor stepped through its poll states, the login prompt
 * raised from the taxi popup, and a hail answered by a local HTTP server that returns a 502 HTML
 * page. Each test resets the singletons, then launches the activity and keeps its controller in c
 * so the @After method can tear it down. Dialogs and popups are read and clicked through
 * BookingJobsTest helpers and Robolectric shadows.
 */
package com.gallavo.rider.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.PopupWindow;

import com.gallavo.model.taxi.TaxiBooking;
import com.gallavo.rider.BookingJobsTest;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.fragments.MapFragment;
import com.gallavo.testing.AppHarness;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ridescoutapp.android.gallavo.R;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.NumberFormat;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaxiControllerTest {

    private ActivityController<MainActivity> c;

    @After
    public void leaveTheBus() {
        // Stays null when a test fails before launch, and then there is nothing to destroy.
        if (c != null) {
            c.pause().stop().destroy();
        }
    }

    /** Each poll follows the dispatch: on site offers to call it, completed shows fare, 10 % tip and total. */
    @Test
    public void statusPollsOfferDispatchCallOnSiteAndShowFareWithTipWhenCompleted() throws Exception {
        // Reset before launch so that markers, login or bookings from an earlier test do not leak
        // into this one.
        BookingJobsTest.resetSingletons();
        c = AppHarness.launch();
        MainActivity a = c.get();
        // Hails straight through the server with test=true to get a real booking; the TaxiBooking
        // is read from the response's "result" member.
        String hail = BookingJobsTest.httpGet("/api/taxi/hail/?test=true&lat=" + AppHarness.LAT + "&lng=" + AppHarness.LNG);
        Gson gson = new Gson();
        TaxiBooking booking = gson.fromJson(gson.fromJson(hail, JsonObject.class).get("result"), TaxiBooking.class);
        // BookingStatusMonitor is an inner class, so it is created on a new TaxiController bound
        // to the activity; its start point is the harness location.
        TaxiController.BookingStatusMonitor monitor = new TaxiController(a)
                .new BookingStatusMonitor(new LatLng(AppHarness.LAT, AppHarness.LNG), booking);

        // Each run() performs one poll, and the comments name the state it reaches; the 800 ms
        // settles let the UI update before the next poll, and the on-site dialog is only there
        // after the third.
        monitor.run(); // LocatingDriver
        AppHarness.settle(800);
        monitor.run(); // DriverOnTheWay
        AppHarness.settle(800);
        monitor.run(); // DriverOnSite
        AppHarness.settle(800);
        assertTrue(BookingJobsTest.dialogMessage().startsWith("Your taxi driver is on site"));
        // Clicking the positive button should start a dial intent for the driver's number rather
        // than place a call.
        BookingJobsTest.clickDialog(DialogInterface.BUTTON_POSITIVE); // "Call"
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:512-555-0100", dial.getDataString());

        monitor.run(); // Completed
        AppHarness.settle(800);
        // The completed fragment's texts are read in order: fare, tip, total. A fare of $20.00
        // must show $2.00 and $22.00; parsing and formatting both use the default locale's
        // currency, so the test holds in any locale.
        List<String> shown = AppHarness.texts(a.getSupportFragmentManager().findFragmentByTag("taxi_completed").getView());
        NumberFormat money = NumberFormat.getCurrencyInstance();
        double fare = money.parse(shown.get(0)).doubleValue();
        assertTrue(fare > 0);
        assertEquals(money.format(fare * 0.1), shown.get(1));
        assertEquals(money.format(fare * 1.1), shown.get(2));
    }

    /** Logged out, Book asks to log in; after Cancel the start pin's pickup offers the taxi popup again. */
    @Test
    public void afterTheLoginPromptIsCancelledThePickupOffersTheTaxiAgain() throws Exception {
        BookingJobsTest.resetSingletons();
        c = AppHarness.launch();
        MainActivity a = c.get();
        // Logged out here, so Book raises the login prompt instead of hailing.
        PopupWindow popup = openPickup(a);
        popup.getContentView().findViewById(R.id.book).performClick();
        assertEquals("Log in is required to hail a cab", BookingJobsTest.dialogMessage());
        // Cancelling the prompt must also dismiss the popup that raised it.
        BookingJobsTest.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(popup.isShowing());

        BookingJobsTest.tapMarkerWindow(a.getMapFragment(), startPin(a));
        PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Identity comparison proves a fresh PopupWindow was made and shown, not the dismissed one
        // reused.
        assertTrue(again != popup && again.isShowing());
    }

    /** A hail that a gateway answers with its own error page shows the error instead of crashing. */
    @Test
    public void aHailAnsweredByAGatewayErrorPageShowsTheError() throws Exception {
        BookingJobsTest.resetSingletons();
        c = AppHarness.launch();
        MainActivity a = c.get();
        // Logging in first makes Book go to the hail instead of the login prompt.
        BookingJobsTest.login(a);
        PopupWindow popup = openPickup(a);
        // The harness server is stopped to free PORT, so the gateway can bind to the same address
        // the app calls.
        AppHarness.server().stop();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", AppHarness.PORT), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Status 502 with the page's exact byte length as the content length, then the HTML
            // body.
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        try {
            popup.getContentView().findViewById(R.id.book).performClick();
            AppHarness.settle(3000);
            // The expected message is exactly the page's heading text, not the raw HTML or a
            // crash.
            assertEquals("502 Bad Gateway", BookingJobsTest.dialogMessage());
        } finally {
            // Stops the gateway, clears AppHarness's private sServer field by reflection, then
            // calls server() again, so later tests get a running server and not the one stopped
            // above.
            gateway.stop(0);
            BookingJobsTest.field(AppHarness.class, "sServer").set(null, null);
            AppHarness.server();
        }
    }

    private static Marker startPin(MainActivity a) throws Exception {
        // mStartMarker is private to MapFragment, so it is read by reflection from the activity's
        // map fragment.
        return (Marker) BookingJobsTest.field(MapFragment.class, "mStartMarker").get(a.getMapFragment());
    }

    /** Taps the start pin's open "Pick me up!" window: the taxi popup that opens. */
    private static PopupWindow openPickup(MainActivity a) throws Exception {
        BookingJobsTest.tapInfoWindow(a.getMapFragment(), startPin(a));
        // The popup is found as the latest one the application created, since the tap does not
        // return it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
