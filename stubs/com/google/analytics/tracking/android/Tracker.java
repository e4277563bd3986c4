// Stand-in for Google Analytics v3's Tracker (the SDK jar is not served): the hit-sending interface.
package com.google.analytics.tracking.android;

import java.util.Map;

public interface Tracker {

    /** Sends one hit made of the tracker's set fields overlaid with the given fields. */
    void send(Map<String, String> params);

    /** Sets a field (e.g. "&cd", the screen name) sent with every later hit. */
    void set(String key, String value);
}
