/*
 * Application startup: stores the instance for static access, starts Urban Airship and, once it is
 * ready, retags the device and enables push, then counts app launches in shared preferences.
 */
package com.gallavo.rider;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.gallavo.analytics.UA;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class GallaVoApp extends Application {
    private static final String TAG = "GallaVoApp";
    private static GallaVoApp sInstance;

    public static GallaVoApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        sInstance = this;

        // Set up the Airship singleton for the application
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        UAirship.takeOff(this, options);

        // The callback runs once Airship is ready, which may be after onCreate returns, so the tag
        // and push settings can be applied later.
        UAirship.shared(new UAirship.OnReadyCallback() {
	        @Override
	        public void onAirshipReady(UAirship airShip) {

		        UA.setOrReplaceTag(GallaVoApp.this, UA.TAG_OPENEDAPPONCE, UA.TAG_OPENEDAPP);

		        PushManager push = airShip.getPushManager();
		        push.setPushEnabled(true);
		        push.setUserNotificationsEnabled(true);

		        Log.d(TAG, "push enabled: " + push.isPushEnabled());
	        }
        });

		SharedPreferences prefs = getSharedPreferences("analytics", 0);
		try {
			// Read-increment-write of the launch counter, starting from 0 when the key is absent;
			// commit writes synchronously.
			int opened = prefs.getInt("opened", 0);
			opened++;
			prefs.edit().putInt("opened", opened).commit();
		}
		catch(Exception e) {
			Log.e(TAG, e.toString(), e);
		}
    }
}
