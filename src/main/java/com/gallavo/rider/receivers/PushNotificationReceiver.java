/*
 * Receives Urban Airship push events and logs each one. Both foreground and background pushes are
 * posted as PushMessage objects on the app's shared event bus, so subscribers elsewhere can react
 * to their content. Tapping a notification brings MainActivity to the front.
 */
package com.gallavo.rider.receivers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gallavo.rider.activities.MainActivity;
import com.gallavo.util.BusProvider;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

public class PushNotificationReceiver extends BaseIntentReceiver {
	private static final String TAG = PushNotificationReceiver.class.getSimpleName();

	public PushNotificationReceiver() {
		Log.d(TAG, "PushNotificationReceiver created");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		// The base receiver's onReceive dispatches the intent to the callbacks below, so this
		// override only adds logging before that dispatch.
		super.onReceive(context, intent);
	}

	@Override
	protected void onChannelRegistrationSucceeded(Context context, String channelId) {
		Log.d(TAG, "onChannelRegistrationSucceeded: "+channelId);
	}

	@Override
	protected void onChannelRegistrationFailed(Context context) {
		Log.d(TAG, "onChannelRegistrationFailed");
	}

	@Override
	protected void onPushReceived(Context context, PushMessage pushMessage, int notificationId) {
		Log.d(TAG, "onPushReceived: "+pushMessage);

		// The whole PushMessage is posted so bus subscribers can read its payload; the background
		// callback below posts the same way.
		BusProvider.getInstance().post(pushMessage);
	}

	@Override
	protected void onBackgroundPushReceived(Context context, PushMessage pushMessage) {
		Log.d(TAG, "onBackgroundPushReceived: "+pushMessage);

		BusProvider.getInstance().post(pushMessage);
	}

	@Override
	protected boolean onNotificationOpened(Context context, PushMessage notificationMessage, int notificationId) {
		Log.d(TAG, "onNotificationOpened: "+notificationMessage);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(context, MainActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP with
		// SINGLE_TOP reuses an existing MainActivity instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);

		// The result goes back to the base receiver, and false is returned even though an activity
		// was just started.
		return false;
	}

	@Override
	protected boolean onNotificationActionOpened(Context context, PushMessage notificationMessage, int notificationId, String activationId, boolean flag) {
		Log.d(TAG, "onNotificationActionOpened: "+notificationMessage);
		// Action-button opens are only logged, and no activity is started for them.
		return false;
	}
}
