// Stand-in for Google Play services' LocationRequest (Play services is not available here): how
// accurate and how often the location fixes asked of LocationClient should be.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    long mInterval = 60 * 60 * 1000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /** Wanted time between fixes, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }
}
