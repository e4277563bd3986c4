/*
 * Tests EventsService against the StubServer that AppHarness starts. Launching the app must post a
 * location event with the harness's latitude. Events sent while offline must stay in _events.dat,
 * a gzip stream holding one serialized list of maps, and must be posted and removed only once a
 * network is active. The location listener's delayed retry must register again once a provider is
 * back. Posted bodies are read back from the server's /stub/events path.
 */
package com.gallavo.rider.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.gallavo.model.Event;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

/** The usage events reach the backend, and the queue kept in its file. */
@RunWith(RobolectricTestRunner.class)
public class EventsServiceTest {

    @Test
    public void appStartUploadsTheDevicesLocation() throws Exception {
        // AppHarness.launch places the device at 30.2669, -97.7428, which is why the posted body
        // must hold "lat":30.2669.
        ActivityController<MainActivity> controller = AppHarness.launch();
        EventsService service = controller.get().getEventsService();
        try {
            service.onStartCommand(new Intent(controller.get(), EventsService.class), 0, 1);
            assertTrue(waitForPosted("\"lat\":30.2669"));
            assertTrue(posted().contains("\"category_name\":\"location\""));
        } finally {
            service.onDestroy();
            // The service and the activity are torn down in finally, so a failed wait does not
            // leave them running into the next test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void queueIsKeptInItsFileUntilTheDeviceIsOnline() throws Exception {
        AppHarness.server();
        AppHarness.setLocation(AppHarness.LAT, AppHarness.LNG);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline for everything below until it is
        // reset.
        shadowOf(cm).setActiveNetworkInfo(null);
        Event.SearchEvent search = new Event.SearchEvent();
        search.origin = "Congress Ave at 7th St";
        // The nanoTime suffix makes the destination unique, so waitForPosted matches this run's
        // event and not an earlier post on the same server.
        search.destination = "Queue test " + System.nanoTime();
        Robolectric.buildService(EventsService.class).create().get().sendEvent(search);
        // The event sent while offline must be the only entry in the file.
        List<HashMap> saved = saved(app);
        assertEquals(1, saved.size());
        assertEquals("search", saved.get(0).get("category_name"));

        // A second service started while still offline must leave the queue alone: after 800 ms
        // the file still holds one entry.
        EventsService next = Robolectric.buildService(EventsService.class).create().get();
        try {
            next.onStartCommand(new Intent(app, EventsService.class), 0, 1);
            Thread.sleep(800);
            assertEquals(1, saved(app).size());
        } finally {
            next.onDestroy();
        }
        // A connected Wi-Fi network makes the device online for the third service.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        EventsService online = Robolectric.buildService(EventsService.class).create().get();
        try {
            online.onStartCommand(new Intent(app, EventsService.class), 0, 1);
            assertTrue(waitForPosted(search.destination));
            Thread.sleep(300);
            // After the post, the file must still be readable but hold an empty list.
            assertEquals(0, saved(app).size());
        } finally {
            online.onDestroy();
        }
    }

    @Test
    public void delayedRetryListensAgainOnceAProviderIsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        EventsService service = Robolectric.buildService(EventsService.class).create().get();
        // The listener is an inner class of the service, so it is built through that service
        // instance.
        EventsService.EventServiceLocationListener listener = service.new EventServiceLocationListener(lm);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // a provider is back
        listener.reconnect(1); // the delayed retry that follows finding none
        Thread.sleep(500);
        // The sleep lets the delayed retry come due, and idling the main looper runs it before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(listener));
    }

    /**
     * Reads the queue file as gzip, then as one serialized list; it throws if the file does not
     * exist.
     */
    @SuppressWarnings("unchecked")
    private static List<HashMap> saved(Context context) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(context.openFileInput("_events.dat")))) {
            return (List<HashMap>) in.readObject();
        }
    }

    private static String posted() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + AppHarness.PORT + "/stub/events").openStream()) {
            // The \A delimiter makes Scanner return the whole body as a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Tries up to 50 times with about 100 ms of settling between tries, so it gives up after
     * roughly 5 s.
     */
    private static boolean waitForPosted(String text) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (posted().contains(text)) {
                return true;
            }
            AppHarness.settle(100);
        }
        return false;
    }
}
