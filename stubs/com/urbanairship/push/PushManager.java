// Stand-in for Urban Airship 5.x's PushManager (the SDK is not served; no push server): keeps
// the push settings and the device's tag set in the app's preferences, and names the broadcast
// actions and extras that BaseIntentReceiver reads.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND";
    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    public static final String EXTRA_ERROR = "com.urbanairship.push.EXTRA_ERROR";

    private static final String PREFS_NAME = "com.urbanairship.push";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String KEY_TAGS = "tags";

    private final SharedPreferences mPrefs;

    public PushManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setPushEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    public boolean isPushEnabled() {
        return mPrefs.getBoolean(KEY_PUSH_ENABLED, false);
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /** Returns a copy of the device's tags. */
    public synchronized Set<String> getTags() {
        return new HashSet<String>(mPrefs.getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    /**
     * The setters only save to the preferences here, while the SDK's push and tag setters also
     * update the channel registration with the server; no ACTION_CHANNEL_UPDATED broadcast follows
     * from them in this stub.
     */
    public synchronized void setTags(Set<String> tags) {
        mPrefs.edit().putStringSet(KEY_TAGS, new HashSet<String>(tags)).apply();
    }
}
