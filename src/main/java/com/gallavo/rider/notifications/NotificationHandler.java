/*
 * Posts the app's status-bar notifications and maps a category (actions, distance, time) plus a
 * transport mode to a NotificationType. Each type carries an index, used to pass it through
 * intents, and a posting id, used as the Android notification id. A new notification of a type
 * therefore replaces the previous one of that type in the tray. Both show methods attach the same
 * tap intent and apply the global vibrate and lights settings. One shows a single block of text,
 * the other shows inbox lines.
 */
package com.gallavo.rider.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.settings.AppSettings;
import com.gallavo.settings.BooleanSetting;
import com.ridescoutapp.android.gallavo.R;

public class NotificationHandler {

	/**
	 * Index values run from 0 to 14 in declaration order, so getType can read them straight from
	 * values(). Posting ids put the mode in the high digit and the category in the low digits:
	 * 0x101 to 0x103 are driving and 0x501 to 0x503 are walking, with 01 for actions, 02 for
	 * distance and 03 for time.
	 */
	public enum NotificationType {
		Driving_Actions(0, 0x101),
	 
		Driving_Distance(1, 0x102),
	 
		Driving_Time(2, 0x103),
	 
		Transit_Actions(3, 0x201),
	 
		Transit_Distance(4, 0x202),
	 
		Transit_Time(5, 0x203),
	 
		Biking_Actions(6, 0x301),
	 
		Biking_Distance(7, 0x302),
	 
		Biking_Time(8, 0x303),
	 
		Taxi_Actions(9, 0x401),
	 
		Taxi_Distance(10, 0x402),
	 
		Taxi_Time(11, 0x403),
	 
		Walking_Actions(12, 0x501),
	 
		Walking_Distance(13, 0x502),
	 
		Walking_Time(14, 0x503);
		
		/**
		 * Must match the constant's position in declaration order, because getType indexes
		 * sAllValues with it.
		 */
		public Integer value;
		public Integer postingId;
		private static NotificationType[] sAllValues = values();

		NotificationType(int value, int postingId){
			this.value = value;
			this.postingId = postingId;
		}

		public static NotificationType getType(Integer value){
			// Out-of-range indexes give null. For example, 14 gives Walking_Time and 15 gives
			// null.
			return value < 0 || value > (sAllValues.length-1) ? null :  sAllValues[value];
		}
	}

	public enum NotificationCategoryType {
		Actions,
		Distance,
		Time,
	}

    private static NotificationHandler sHandler = null;

    private Context mContext = null;

    public NotificationHandler(Context context) {
        mContext = context;
    }

    /**
     * The singleton instance of the notification handler
     */
    public static NotificationHandler getHandler(Context context) {
    	// Only the first context is kept; later calls return the same instance and ignore their
    	// argument.
    	if(sHandler == null) {
    		sHandler = new NotificationHandler(context);
    	}
        return sHandler;
    }

    private int getUID(NotificationType type) {
    	return type.postingId;
    }

    /**
     * Display a notification on the notification tray using the NotificationCompat class.
     * @param title The title of the notification
     * @param description The text of the notification
     * @param type The type of notification, which determines its id
     */
    public void showNotification(String title, String description, NotificationType type) {
    	// BigTextStyle lets the expanded notification show the full description beyond one line.
    	// Auto-cancel is off, so tapping the notification leaves it in the tray.
    	NotificationCompat.Builder mBuilder =
    		        new NotificationCompat.Builder(mContext)
    		        .setSmallIcon(R.drawable.ic_launcher)
    		        .setContentTitle(title)
    		        .setContentText(description)
    		        .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
    		        .setAutoCancel(false);

        mBuilder.setContentIntent(getAction());

        // Vibrate by default if vibrate setting is on
        BooleanSetting vibrate = (BooleanSetting) AppSettings.getNotificationSetting("notifications.global.vibrate");
        // The pattern starts at once, then gives three 500 ms pulses separated by 250 ms pauses.
        if(vibrate.getValue())
            mBuilder.setVibrate(new long[] { 0, 500, 250, 500, 250, 500});

        // Change flash light state to green blink
        BooleanSetting lights = (BooleanSetting) AppSettings.getNotificationSetting("notifications.global.lights");
        // The green LED stays on for 500 ms and off for 500 ms, repeating.
        if(lights.getValue())
            mBuilder.setLights(Color.GREEN, 500, 500);

	    NotificationManager mNotifyMgr =
	            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        int mNotificationId = getUID(type);
	    mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * The content text is the collapsed view. The lines appear when expanded, under the title
     * repeated as the big content title.
     */
    public void showNotification(String title, String content, String[] description, NotificationType type) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(false);

        NotificationCompat.InboxStyle notificationInbox = new NotificationCompat.InboxStyle();
        notificationInbox.setBigContentTitle(title);
        // Each string becomes one inbox line. Notification.fire takes this path only when its
        // lines array is non-null.
        for (String string : description) {
            notificationInbox.addLine(string);
        }
        mBuilder.setStyle(notificationInbox);

        mBuilder.setContentIntent(getAction());

        // Vibrate by default if vibrate setting is on
        BooleanSetting vibrate = (BooleanSetting) AppSettings.getNotificationSetting("notifications.global.vibrate");
        if(vibrate.getValue())
            mBuilder.setVibrate(new long[] { 0, 500, 250, 500, 250, 500});

        // Change flash light state to green blink
        BooleanSetting lights = (BooleanSetting) AppSettings.getNotificationSetting("notifications.global.lights");
        if(lights.getValue())
            mBuilder.setLights(Color.GREEN, 500, 500);

        NotificationManager mNotifyMgr =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        int mNotificationId = getUID(type);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Creates the action that brings the main activity to the front when the notification is clicked.
     */
    private PendingIntent getAction() {
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(mContext, MainActivity.class);
        // Every call builds an equal intent with request code 0, so FLAG_UPDATE_CURRENT hands back
        // the one PendingIntent and the earlier notifications' taps stay valid.
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Reorder-to-front and single-top reuse a running MainActivity instead of starting
        // another; clear-top removes any activities above it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|
                Intent.FLAG_ACTIVITY_SINGLE_TOP|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

    	return PendingIntent.getActivity(
    			mContext,
    			0,
    			resultIntent,
    			PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the notification type for the given category and mode of transportation.
     */
    public NotificationType getNotificationType(NotificationCategoryType ncType, TransportMode mode) {
    	NotificationType result = null;
    	// Every category has a case, so the result is non-null for any non-null category.
    	switch(ncType){
    	case Actions:
    		result = getActionTypeForMode(mode);
    		break;

    	case Time:
    		result = getTimeTypeForMode(mode);
    		break;

    	case Distance:
    		result = getDistanceTypeForMode(mode);
    		break;
    	}

    	return result;
    }

    /**
     * Any mode not listed falls back to the walking type, as in the time and distance lookups
     * below.
     */
    public NotificationType getActionTypeForMode(TransportMode mode) {
    	NotificationType type = null;
    	switch(mode){
    	case BIKING:
    		type = NotificationType.Biking_Actions;
    		break;

    	case TRANSIT:
    		type = NotificationType.Transit_Actions;
    		break;

    	case WALKING:
    		type = NotificationType.Walking_Actions;
    		break;

    	case DRIVING:
    		type = NotificationType.Driving_Actions;
    		break;

    	case TAXI:
    		type = NotificationType.Taxi_Actions;
    		break;

    	default:
    		type = NotificationType.Walking_Actions;
    		break;
    	}

    	return type;
    }

    public NotificationType getTimeTypeForMode(TransportMode mode) {
    	NotificationType type = null;
    	switch(mode){
    	case BIKING:
    		type = NotificationType.Biking_Time;
    		break;

    	case TRANSIT:
    		type = NotificationType.Transit_Time;
    		break;

    	case WALKING:
    		type = NotificationType.Walking_Time;
    		break;

    	case DRIVING:
    		type = NotificationType.Driving_Time;
    		break;

    	case TAXI:
    		type = NotificationType.Taxi_Time;
    		break;

    	default:
    		type = NotificationType.Walking_Time;
    		break;
    	}

    	return type;
    }

    public NotificationType getDistanceTypeForMode(TransportMode mode) {
    	NotificationType type = null;
    	switch(mode){
    	case BIKING:
    		type = NotificationType.Biking_Distance;
    		break;

    	case TRANSIT:
    		type = NotificationType.Transit_Distance;
    		break;

    	case WALKING:
    		type = NotificationType.Walking_Distance;
    		break;

    	case DRIVING:
    		type = NotificationType.Driving_Distance;
    		break;

    	case TAXI:
    		type = NotificationType.Taxi_Distance;
    		break;

    	default:
    		type = NotificationType.Walking_Distance;
    		break;
    	}

    	return type;
    }
}
