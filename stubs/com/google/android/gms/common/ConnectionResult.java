// Stand-in for Google Play services' ConnectionResult (Play services is not available here): why a
// connection failed, and the intent that may resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int mStatusCode;
    private final PendingIntent mPendingIntent;

    public ConnectionResult(int statusCode, PendingIntent pendingIntent) {
        mStatusCode = statusCode;
        mPendingIntent = pendingIntent;
    }

    public boolean hasResolution() {
        return mStatusCode != SUCCESS && mPendingIntent != null;
    }

    public int getErrorCode() {
        return mStatusCode;
    }

    /** Starts the resolution; its outcome reaches the activity's onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(mPendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
