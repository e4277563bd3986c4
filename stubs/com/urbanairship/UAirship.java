// Stand-in for Urban Airship 5.x's UAirship (the SDK is not served; no push server): the
// process-wide instance made by takeOff, which hands out the push and location managers and
// calls the ready callbacks once taken off.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static final List<OnReadyCallback> sPendingCallbacks = new ArrayList<OnReadyCallback>();
    private static UAirship sAirship;
    private static Application sApplication;

    private final AirshipConfigOptions mOptions;
    private final PushManager mPushManager;
    private final UALocationManager mLocationManager;

    private UAirship(Application application, AirshipConfigOptions options) {
        mOptions = options;
        mPushManager = new PushManager(application);
        mLocationManager = new UALocationManager();
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        List<OnReadyCallback> callbacks;
        UAirship airship;
        synchronized (UAirship.class) {
            if (sAirship != null) {
                return;
            }
            sApplication = application;
            sAirship = new UAirship(application, options);
            airship = sAirship;
            callbacks = new ArrayList<OnReadyCallback>(sPendingCallbacks);
            sPendingCallbacks.clear();
        }
        for (OnReadyCallback callback : callbacks) {
            callback.onAirshipReady(airship);
        }
    }

    /** Throws IllegalStateException before takeOff, as the real SDK does. */
    public static synchronized UAirship shared() {
        if (sAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sAirship;
    }

    /** Calls the callback now if taken off, otherwise right after takeOff. */
    public static void shared(OnReadyCallback callback) {
        UAirship airship;
        synchronized (UAirship.class) {
            if (sAirship == null) {
                sPendingCallbacks.add(callback);
                return;
            }
            airship = sAirship;
        }
        callback.onAirshipReady(airship);
    }

    public static Context getApplicationContext() {
        if (sApplication == null) {
            throw new IllegalStateException("TakeOff must be called first.");
        }
        return sApplication.getApplicationContext();
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public UALocationManager getLocationManager() {
        return mLocationManager;
    }
}
