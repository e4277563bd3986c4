// Stand-in for Urban Airship 5.x's BaseIntentReceiver (the SDK is not served): a receiver for
// the SDK's push broadcasts that hands each one to the matching callback.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PushManager.ACTION_CHANNEL_UPDATED.equals(action)) {
            if (intent.hasExtra(PushManager.EXTRA_ERROR)) {
                onChannelRegistrationFailed(context);
            } else {
                onChannelRegistrationSucceeded(context, intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID));
            }
        } else if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
            PushMessage message = new PushMessage(intent.getExtras());
            if (intent.hasExtra(PushManager.EXTRA_NOTIFICATION_ID)) {
                onPushReceived(context, message, intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1));
            } else {
                onBackgroundPushReceived(context, message);
            }
        } else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
            PushMessage message = new PushMessage(intent.getExtras());
            int notificationId = intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1);
            if (intent.hasExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_ID)) {
                onNotificationActionOpened(context, message, notificationId,
                        intent.getStringExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_ID),
                        intent.getBooleanExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_FOREGROUND, false));
            } else {
                // This stub ignores the boolean that onNotificationOpened and
                // onNotificationActionOpened return, whereas the SDK launches the app's launch
                // activity when they return false.
                onNotificationOpened(context, message, notificationId);
            }
        }
        // ACTION_NOTIFICATION_DISMISSED: the app has no hook for it, so it is dropped.
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    /** Returns true if the receiver launched an activity itself. */
    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
            String buttonId, boolean isForeground);
}
