package com.gallavo.rider.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.gallavo.rider.activities.MainActivity;
import com.gallavo.settings.AppSettings;
import com.gallavo.settings.Setting;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** When a trip alert fires, and the alarm path that shows one later. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    private Application mApp;

    @Before
    public void settingsOn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The handler singleton keeps the first context it was given: a test's app is a new one.
        java.lang.reflect.Field f = NotificationHandler.class.getDeclaredField("sHandler");
        f.setAccessible(true);
        f.set(null, null);
        for (Setting s : AppSettings.getSettings(mApp, AppSettings.SettingKind.NOTIFICATION_PREFS).values()) {
            s.setValue(Boolean.TRUE);
        }
    }

    @After
    public void settingsBackOn() throws Exception {
        settingsOn();
    }

    @Test
    public void proximityAlertFiresWithin304MetresWhenItsSettingsAllow() {
        ProximityNotification n = arriving();
        n.onLocationChanged(fix(30.2640, -97.7428)); // about 560 m away
        assertTrue(titles().isEmpty());
        setting("notifications.bus.arriving", false);
        n.onLocationChanged(fix(30.2669, -97.7428)); // about 240 m away
        setting("notifications.bus.arriving", true);
        setting("notifications.global.active", false);
        n.onLocationChanged(fix(30.2669, -97.7428));
        assertTrue(titles().isEmpty());
        setting("notifications.global.active", true);
        n.onLocationChanged(fix(30.2669, -97.7428));
        assertEquals("[Arriving at Congress/7th]", titles().toString());
        android.app.Notification shown = shadowOf(manager()).getNotification(0x202);
        assertTrue(shown.vibrate != null && shown.ledARGB == android.graphics.Color.GREEN);
    }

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
        Thread.sleep(800);
        assertEquals("[Bus leaves at 8:30]", titles().toString());
        later.cancel();
    }

    @Test
    public void scheduledAlarmShowsTheNotificationThroughTheReceiver() {
        new NotificationScheduler(mApp).scheduleNotification("Bus 1 departs at 8:30", "Congress/7th",
                60000L, NotificationHandler.NotificationType.Transit_Time);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
        assertTrue(titles().isEmpty());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Bus 1 departs at 8:30]", titles().toString());
        android.app.Notification shown = shadowOf(manager()).getNotification(null, 0x203);
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private ProximityNotification arriving() {
        ProximityNotification n = new ProximityNotification("Arriving at Congress/7th", "Congress/7th is within 1000 feet.",
                "notifications.bus.arriving", new LatLng(30.2690, -97.7424), 304.0D);
        n.schedule(NotificationHandler.getHandler(mApp));
        return n;
    }

    private static void setting(String key, boolean on) {
        AppSettings.getNotificationSetting(key).setValue(on);
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private NotificationManager manager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<String> titles() {
        List<String> out = new ArrayList<String>();
        for (android.app.Notification n : shadowOf(manager()).getAllNotifications()) {
            out.add(n.extras.getString(android.app.Notification.EXTRA_TITLE));
        }
        return out;
    }
}
