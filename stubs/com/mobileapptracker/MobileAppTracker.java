// Stand-in for MobileAppTracker 3.x (the SDK is not served; no tracking server): takes the
// measurement calls and logs them.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";
    private static MobileAppTracker sInstance;

    private final String mAdvertiserId;
    private String mReferralSource;

    private MobileAppTracker(String advertiserId) {
        mAdvertiserId = advertiserId;
    }

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        sInstance = new MobileAppTracker(advertiserId);
    }

    /** Null before init, as in the SDK. */
    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    /** Records the package that started the activity, the SDK's referral source. */
    public void setReferralSources(Activity activity) {
        mReferralSource = activity.getCallingPackage();
    }

    public void measureSession() {
        Log.d(TAG, "session for " + mAdvertiserId + " referred by " + mReferralSource);
    }

    public void measureAction(String eventName) {
        Log.d(TAG, "action " + eventName + " for " + mAdvertiserId);
    }
}
