// Stand-in for Google Analytics v3's EasyTracker (the SDK jar is not served): a per-process
// tracker that keeps its fields and the last hits in memory instead of sending them to a server.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker implements Tracker {

    private static final int MAX_HITS = 100;
    private static EasyTracker sInstance;

    private final Map<String, String> mFields = new HashMap<String, String>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private int mActiveActivities;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    @Override
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
        if (mHits.size() == MAX_HITS) {
            mHits.remove(0);
        }
        mHits.add(hit);
    }

    @Override
    public synchronized void set(String key, String value) {
        mFields.put(key, value);
    }

    /** Counts a started activity (the real SDK uses the count for session tracking). */
    public synchronized void activityStart(Activity activity) {
        mActiveActivities++;
    }

    public synchronized void activityStop(Activity activity) {
        if (mActiveActivities > 0) {
            mActiveActivities--;
        }
    }
}
