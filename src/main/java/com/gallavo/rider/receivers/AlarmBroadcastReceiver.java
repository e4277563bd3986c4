/*
 * Turns an alarm broadcast into a visible notification by reading the title, description and type
 * code from the intent's extras and handing them to the NotificationHandler obtained for the
 * receiving context.
 */
package com.gallavo.rider.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavo.rider.notifications.NotificationHandler;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = AlarmBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getStringExtra("message");
        
        NotificationHandler handler = NotificationHandler.getHandler(context);
        
        String title = intent.getStringExtra(".Title");
        String description = intent.getStringExtra(".Description");
        // A missing type extra yields -1, which is still passed on to NotificationType.getType.
        Integer type = intent.getIntExtra(".Type", -1);
        handler.showNotification(title, description, NotificationHandler.NotificationType.getType(type));
    }
}
