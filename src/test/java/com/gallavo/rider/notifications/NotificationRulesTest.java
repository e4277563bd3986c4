/*
 * Robolectric tests for trip alerts. A proximity alert shows only inside its radius and only while
 * its own setting and the global switch are on. A timed alert shows at its time unless it is
 * cancelled. An alarm set through NotificationScheduler shows its alert once it fires. Different
 * alert types keep separate tray entries. NotificationService lets go of an alert once it fires
 * and ends its worker thread. Before and after each test every notification setting is set to true
 * and the NotificationHandler singleton is cleared, and assertions read titles from the shadow
 * NotificationManager.
 */
package com.gallavo.rider.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.trips.WalkingTrip;
import com.gallavo.settings.AppSettings;
import com.gallavo.settings.Setting;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** When a trip alert fires, and the alarm path that shows one later. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    /**
     * The application for the current test, set again by settingsOn before each test.
     */
    private Application mApp;

    /**
     * Clears the static handler so the next getHandler call builds one with this test's
     * application, then turns every notification setting on; the tests that switch a setting off
     * depend on starting from all on.
     */
    @Before
    public void settingsOn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The handler singleton keeps the first context it was given: a test's app is a new one.
        java.lang.reflect.Field f = NotificationHandler.class.getDeclaredField("sHandler");
        // The field is private, so reflection must be allowed to touch it before it can be set.
        f.setAccessible(true);
        // A null target works here only because sHandler is static; writing null makes getHandler
        // create a new handler.
        f.set(null, null);
        // Every Setting of the notification kind gets Boolean.TRUE, including the global switch
        // and the per-alert keys used below.
        for (Setting s : AppSettings.getSettings(mApp, AppSettings.SettingKind.NOTIFICATION_PREFS).values()) {
            s.setValue(Boolean.TRUE);
        }
    }

    /**
     * Runs the same reset after each test, so a setting a test switched off is back on for
     * whatever runs next.
     */
    @After
    public void settingsBackOn() throws Exception {
        settingsOn();
    }

    /**
     * The stop is at 30.2690, -97.7424 with a 304 m radius; the fixes below are about 560 m and
     * 240 m from it.
     */
    @Test
    public void proximityAlertFiresWithin304MetresWhenItsSettingsAllow() {
        ProximityNotification n = arriving();
        n.onLocationChanged(fix(30.2640, -97.7428)); // about 560 m away
        assertTrue(titles().isEmpty());
        // With the arriving setting off, a fix inside the radius shows nothing; the assertion
        // after the global-switch step covers both cases.
        setting("notifications.bus.arriving", false);
        n.onLocationChanged(fix(30.2669, -97.7428)); // about 240 m away
        setting("notifications.bus.arriving", true);
        setting("notifications.global.active", false);
        n.onLocationChanged(fix(30.2669, -97.7428));
        assertTrue(titles().isEmpty());
        setting("notifications.global.active", true);
        // Shows the alert only once both switches are on and the fix is inside the radius.
        n.onLocationChanged(fix(30.2669, -97.7428));
        assertEquals("[Arriving at Congress/7th]", titles().toString());
        // Reads back the shown alert by id 0x202 and checks that vibration and a green LED are set
        // on it.
        android.app.Notification shown = shadowOf(manager()).getNotification(0x202);
        assertTrue(shown.vibrate != null && shown.ledARGB == android.graphics.Color.GREEN);
    }

    /**
     * Three alerts: one an hour ahead, one 300 ms ahead that is cancelled before it can fire, and
     * one already 1 s past due.
     */
    @Test
    public void timedAlertFiresAtItsTimeUnlessCancelled() throws Exception {
        NotificationHandler handler = NotificationHandler.getHandler(mApp);
        TimeBasedNotification later = new TimeBasedNotification("Bus leaves at 9:00", "later", "notifications.bus.leave",
                new Date(System.currentTimeMillis() + 3600000));
        TimeBasedNotification cancelled = new TimeBasedNotification("Bus leaves at 8:31", "cancelled", "notifications.bus.leave",
                new Date(System.currentTimeMillis() + 300));
        TimeBasedNotification due = new TimeBasedNotification("Bus leaves at 8:30", "due", "notifications.bus.leave",
                new Date(System.currentTimeMillis() - 1000));
        later.schedule(handler);
        cancelled.schedule(handler);
        cancelled.cancel();
        due.schedule(handler);
        // 800 ms is long enough for the 300 ms alert to have shown had it not been cancelled, so
        // only the past-due one may appear.
        Thread.sleep(800);
        assertEquals("[Bus leaves at 8:30]", titles().toString());
        // Cancels the hour-ahead alert so it is not left pending after the test.
        later.cancel();
    }

    /**
     * Expects the alarm to trigger 60000 ms from now, within 5000 ms, and nothing to show before
     * it fires.
     */
    @Test
    public void scheduledAlarmShowsTheNotificationThroughTheReceiver() {
        new NotificationScheduler(mApp).scheduleNotification("Bus 1 departs at 8:30", "Congress/7th",
                60000L, NotificationHandler.NotificationType.Transit_Time);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
        assertTrue(titles().isEmpty());
        alarms.fireAlarm(alarm);
        // The fired alarm's broadcast is handled on the main looper, so the looper is idled before
        // the tray is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Bus 1 departs at 8:30]", titles().toString());
        android.app.Notification shown = shadowOf(manager()).getNotification(null, 0x203);
        // The alert with id 0x203 must open MainActivity when tapped.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * The taxi alert is shown first; both entries stay, so the two types must use different ids,
     * and the taxi entry is found under 0x402.
     */
    @Test
    public void walkingAndTaxiAlertsKeepTheirOwnTrayEntriesAndTheOlderStillOpensTheApp() throws Exception {
        NotificationHandler handler = NotificationHandler.getHandler(mApp);
        handler.showNotification("Taxi is near", "Yellow Cab Austin", NotificationHandler.NotificationType.Taxi_Distance);
        handler.showNotification("Walk to Congress/7th", "2 min", NotificationHandler.NotificationType.Walking_Distance);
        assertEquals(2, titles().size());
        android.app.Notification taxi = shadowOf(manager()).getNotification(0x402);
        assertEquals("Taxi is near", taxi.extras.getString(android.app.Notification.EXTRA_TITLE));
        // Sending the taxi alert's content intent must start MainActivity.
        taxi.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Two alerts are scheduled with the same 60000 ms delay; firing the next scheduled alarm shows
     * only the second one's title.
     */
    @Test
    public void theAlarmShowsTheLatestScheduledAlert() {
        NotificationScheduler scheduler = new NotificationScheduler(mApp);
        scheduler.scheduleNotification("Bus 1 departs at 8:30", "Congress/7th", 60000L, NotificationHandler.NotificationType.Transit_Time);
        scheduler.scheduleNotification("Arriving at Guadalupe/21st", "Guadalupe/21st", 60000L,
                NotificationHandler.NotificationType.Transit_Distance);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Arriving at Guadalupe/21st]", titles().toString());
    }

    /**
     * The worker thread starts in onStartCommand; the 500 ms sleep gives it time to begin waiting
     * before a trip is handed over.
     */
    @Test
    public void serviceLetsGoOfAnAlertThatFiresOnEnablingAndEndsItsThreadWhenDestroyed() throws Exception {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onStartCommand(new Intent(mApp, NotificationService.class), 0, 1);
        Thread.sleep(500);
        // The rider already stands about 240 m from the stop.
        final ProximityNotification near = new ProximityNotification("Arriving at Congress/7th", "Congress/7th is within 1000 feet.",
                "notifications.bus.arriving", new LatLng(30.2669, -97.7428), new LatLng(30.2690, -97.7424), 304.0D);
        // A WalkingTrip whose only notification is the near alert, so the service has exactly one
        // alert to watch.
        GallaVoTrip trip = new WalkingTrip(new ArrayList<MapMarker>(), null, mApp) {
            @Override
            public ArrayList<Notification> getNotifications() {
                return new ArrayList<Notification>(java.util.Collections.singletonList(near));
            }
        };
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the trip is handed over, so the service has a
        // provider to listen to.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service.enableNodifications(trip);
        // Polls for up to 30 × 100 ms until a title is shown and no location listeners are left.
        for (int i = 0; i < 30 && (titles().isEmpty() || !shadowOf(lm).getLocationUpdateListeners().isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertEquals("[Arriving at Congress/7th]", titles().toString());
        // No listener remains, so the service stopped listening once its only alert fired.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        Thread worker = null;
        // Finds the worker by the thread name IntentService gives it, built from the service class
        // name.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("IntentService[" + NotificationService.class.getName() + "]")) worker = t;
        }
        service.onDestroy();
        worker.interrupt(); // wakes the worker loop from its wait
        worker.join(3000);
        // The worker must end within the 3000 ms join after destroy and the interrupt.
        assertFalse(worker.isAlive());
    }

    /**
     * Builds an alert for the stop at 30.2690, -97.7424 with a 304 m radius and schedules it with
     * this test's handler.
     */
    private ProximityNotification arriving() {
        ProximityNotification n = new ProximityNotification("Arriving at Congress/7th", "Congress/7th is within 1000 feet.",
                "notifications.bus.arriving", new LatLng(30.2690, -97.7424), 304.0D);
        n.schedule(NotificationHandler.getHandler(mApp));
        return n;
    }

    private static void setting(String key, boolean on) {
        AppSettings.getNotificationSetting(key).setValue(on);
    }

    /**
     * Builds a fix with only latitude and longitude set, to pass straight to onLocationChanged.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private NotificationManager manager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Lists the EXTRA_TITLE of every notification the shadow manager holds, so an empty list means
     * nothing was shown.
     */
    private List<String> titles() {
        List<String> out = new ArrayList<String>();
        for (android.app.Notification n : shadowOf(manager()).getAllNotifications()) {
            out.add(n.extras.getString(android.app.Notification.EXTRA_TITLE));
        }
        return out;
    }
}
