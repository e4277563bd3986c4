package com.gallavo.rider.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.gallavo.model.taxi.TaxiBooking;
import com.gallavo.rider.BookingJobsTest;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.testing.AppHarness;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.NumberFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaxiControllerTest {

    private ActivityController<MainActivity> c;

    @After
    public void leaveTheBus() {
        if (c != null) {
            c.pause().stop().destroy();
        }
    }

    /** Each poll follows the dispatch: on site offers to call it, completed shows fare, 10 % tip and total. */
    @Test
    public void statusPollsOfferDispatchCallOnSiteAndShowFareWithTipWhenCompleted() throws Exception {
        BookingJobsTest.resetSingletons();
        c = AppHarness.launch();
        MainActivity a = c.get();
        String hail = BookingJobsTest.httpGet("/api/taxi/hail/?test=true&lat=" + AppHarness.LAT + "&lng=" + AppHarness.LNG);
        Gson gson = new Gson();
        TaxiBooking booking = gson.fromJson(gson.fromJson(hail, JsonObject.class).get("result"), TaxiBooking.class);
        TaxiController.BookingStatusMonitor monitor = new TaxiController(a)
                .new BookingStatusMonitor(new LatLng(AppHarness.LAT, AppHarness.LNG), booking);

        monitor.run(); // LocatingDriver
        AppHarness.settle(800);
        monitor.run(); // DriverOnTheWay
        AppHarness.settle(800);
        monitor.run(); // DriverOnSite
        AppHarness.settle(800);
        assertTrue(BookingJobsTest.dialogMessage().startsWith("Your taxi driver is on site"));
        BookingJobsTest.clickDialog(DialogInterface.BUTTON_POSITIVE); // "Call"
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:512-555-0100", dial.getDataString());

        monitor.run(); // Completed
        AppHarness.settle(800);
        List<String> shown = AppHarness.texts(a.getSupportFragmentManager().findFragmentByTag("taxi_completed").getView());
        NumberFormat money = NumberFormat.getCurrencyInstance();
        double fare = money.parse(shown.get(0)).doubleValue();
        assertTrue(fare > 0);
        assertEquals(money.format(fare * 0.1), shown.get(1));
        assertEquals(money.format(fare * 1.1), shown.get(2));
    }
}
