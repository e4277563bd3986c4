/*
 * Schedules a notification for later by setting an AlarmManager alarm that broadcasts the title,
 * description and type index to AlarmBroadcastReceiver. Callers give either an absolute date or a
 * delay in milliseconds. The date form is converted to a delay from now in the default time zone.
 * Because every call shares one PendingIntent, only the most recently scheduled alarm stays
 * pending.
 */
package com.gallavo.rider.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class NotificationScheduler {

	public static final String TAG =  NotificationScheduler.class.getName();
	/**
	 * Keys for the intent extras. The type travels as its index, which NotificationType.getType
	 * turns back into the type.
	 */
	public static final String NOTIFICATION_TITLE= ".Title";
	public static final String NOTIFICATION_DESCRIPTION= ".Description";
	public static final String NOTIFICATION_TYPE= ".Type";

    private static NotificationScheduler sScheduler = null;
    private Context mContext = null;

    public NotificationScheduler(Context context) {
        mContext = context;
    }

    /**
     * The singleton instance of the notification scheduler
     */
    public static NotificationScheduler getScheduler(Context context) {
    	if(sScheduler == null) {
    		sScheduler = new NotificationScheduler(context);
    	}
        return sScheduler;
    }

    public void scheduleNotification(String title, String desc, DateTime triggerDate, NotificationHandler.NotificationType type) {
    	// Both instants use the default time zone, so the difference is plain milliseconds. A date
    	// in the past gives a negative delay.
    	long diffInMs = triggerDate.getMilliseconds(TimeZone.getDefault())-DateTime.now(TimeZone.getDefault()).getMilliseconds(TimeZone.getDefault());
    	scheduleNotification(title, desc, diffInMs, type);
    }

    public void scheduleNotification(String title, String desc, Long delta, NotificationHandler.NotificationType type) {
    	AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

    	// Broadcast intent carrying the notification details
    	Intent mNotificationReceiverIntent = new Intent();
    	mNotificationReceiverIntent.setAction("custom-event-name");
    	mNotificationReceiverIntent.setClass(mContext, com.gallavo.rider.receivers.AlarmBroadcastReceiver.class);
        mNotificationReceiverIntent.putExtra(NOTIFICATION_TITLE, title);
        mNotificationReceiverIntent.putExtra(NOTIFICATION_DESCRIPTION, desc);
        mNotificationReceiverIntent.putExtra(NOTIFICATION_TYPE, type.value);

    	// Every call builds an equal intent, so the existing PendingIntent is reused and
    	// FLAG_UPDATE_CURRENT gives it this call's extras. Setting it replaces any earlier pending alarm.
    	PendingIntent mNotificationReceiverPendingIntent =
                PendingIntent.getBroadcast(mContext, 0, mNotificationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    	// RTC_WAKEUP fires at wall-clock time (now plus delta) and wakes the device. A negative
    	// delta puts the time in the past, and AlarmManager then delivers the alarm right away.
    	alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delta, mNotificationReceiverPendingIntent);
    }
}
