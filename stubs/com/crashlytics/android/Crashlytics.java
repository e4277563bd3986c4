// Stand-in for Crashlytics' crash reporter (the SDK is not served; no reporting server): takes
// the start call; crashes are left to the platform's own logging.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.d("Crashlytics", "crash reporting stand-in started for " + context.getPackageName());
    }
}
