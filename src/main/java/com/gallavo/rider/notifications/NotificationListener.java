/*
 * Callback told when a Notification is fired or cancelled.
 */
package com.gallavo.rider.notifications;

public interface NotificationListener {

    public void onNotificationFired(Notification notification);

    public void onNotificationCancelled(Notification notification);
}
