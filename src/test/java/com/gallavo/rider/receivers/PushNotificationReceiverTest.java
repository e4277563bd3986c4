/*
 * Tests the push receiver. A broadcast with the push SDK's received action must reach subscribers
 * on the app's Otto bus, whether or not it carries a notification id. An opened broadcast must
 * start MainActivity in a new task. UA.setOrReplaceTag must swap one marketing tag for another in
 * both the SDK's preferences and its tag set. Broadcasts are delivered by idling the main looper.
 */
package com.gallavo.rider.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.gallavo.analytics.UA;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.util.BusProvider;
import com.squareup.otto.Subscribe;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A push and its opening, as the push SDK broadcasts them, and the marketing tags. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationReceiverTest {

    @Test
    public void pushReachesTheBusAndItsOpeningOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> alerts = new ArrayList<String>();
        // An Otto subscriber that records each pushed message's alert text.
        Object subscriber = new Object() {
            @Subscribe
            public void onPush(PushMessage message) {
                alerts.add(message.getAlert());
            }
        };
        // Registered on the shared bus and removed in finally, so a failed assertion does not
        // leave it subscribed for later tests.
        BusProvider.getInstance().register(subscriber);
        try {
            app.sendBroadcast(push(PushManager.ACTION_PUSH_RECEIVED, app).putExtra(PushManager.EXTRA_NOTIFICATION_ID, 7));
            // The second push has no notification id, yet both reach the bus with the same alert.
            app.sendBroadcast(push(PushManager.ACTION_PUSH_RECEIVED, app));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[Free rides today, Free rides today]", alerts.toString());
        } finally {
            BusProvider.getInstance().unregister(subscriber);
        }
        // Sent after unregistering, so this step tests only the start of the activity.
        app.sendBroadcast(push(PushManager.ACTION_NOTIFICATION_OPENED, app).putExtra(PushManager.EXTRA_NOTIFICATION_ID, 7));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Checks FLAG_ACTIVITY_NEW_TASK, which Android requires for starting an activity from a
        // context that is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Each tag's state is kept in the "urbanairship" preferences under "tag_" plus the tag name,
     * as "added" or "removed".
     */
    @Test
    public void openedAppTagReplacesTheFirstOpeningTag() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("urbanairship", 0);
        PushManager push = UAirship.shared().getPushManager();
        // the app's start set the first tag
        assertEquals("added", prefs.getString("tag_OpenedAppOnce", null));
        assertEquals(Collections.singleton("OpenedAppOnce"), push.getTags());
        UA.setOrReplaceTag(app, "OpenedAppOnce", "OpenedApp");
        assertEquals("removed", prefs.getString("tag_OpenedAppOnce", null));
        assertEquals("added", prefs.getString("tag_OpenedApp", null));
        assertEquals(Collections.singleton("OpenedApp"), push.getTags());
        // A second identical call leaves the tag set at just OpenedApp, so the replacement can be
        // repeated without changing the result.
        UA.setOrReplaceTag(app, "OpenedAppOnce", "OpenedApp");
        assertEquals(Collections.singleton("OpenedApp"), push.getTags());
    }

    /**
     * Builds a broadcast with the given action, the app's package as category, and the alert extra
     * the subscriber reads.
     */
    private static Intent push(String action, Application app) {
        return new Intent(action).addCategory(app.getPackageName()).putExtra("com.urbanairship.push.ALERT", "Free rides today");
    }
}
