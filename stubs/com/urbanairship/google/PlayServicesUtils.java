// Stand-in for Urban Airship 5.x's PlayServicesUtils (the SDK is not served): checks for the
// Play Store and Play services packages on the device.
package com.urbanairship.google;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.urbanairship.UAirship;

public class PlayServicesUtils {

    private static final String TAG = "PlayServicesUtils";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static boolean isGooglePlayStoreAvailable() {
        return isInstalled(PLAY_STORE_PACKAGE);
    }

    /**
     * The real SDK shows Play services' error dialog when they are missing or out of date; that
     * dialog is part of Play services, so the stand-in only logs the problem.
     */
    public static void handleAnyPlayServicesError(Activity activity) {
        if (!isInstalled(PLAY_SERVICES_PACKAGE)) {
            Log.w(TAG, "Google Play services are not installed");
        }
    }

    private static boolean isInstalled(String packageName) {
        try {
            UAirship.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
