// Stand-in for Tapjoy's TapjoyConnect (the SDK is not served; no Tapjoy server): the connected
// instance, which keeps whether the app is paused.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

    private static TapjoyConnect sInstance;

    private final String mAppId;
    private boolean mPaused;

    private TapjoyConnect(String appId) {
        mAppId = appId;
    }

    public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
        sInstance = new TapjoyConnect(appId);
    }

    /** Null before requestTapjoyConnect, as in the SDK. */
    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return sInstance;
    }

    public synchronized void appResume() {
        mPaused = false;
    }

    public synchronized void appPause() {
        mPaused = true;
    }
}
