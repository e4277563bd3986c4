// Stand-in for Facebook SDK 3.x's AppEventsLogger (no Facebook server): logs the app
// activations the SDK would report.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        activateApp(context, null);
    }

    public static void activateApp(Context context, String applicationId) {
        Log.d(TAG, "activateApp " + context.getPackageName() + " " + applicationId);
    }
}
