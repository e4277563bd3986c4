// Stand-in for Google Analytics v3's MapBuilder (the SDK jar is not served): builds the hit
// parameter maps under the v3 field keys.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "event");
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        builder.set("&ev", value == null ? null : Long.toString(value));
        return builder;
    }

    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "appview");
        return builder;
    }

    /** Sets a field; a null value leaves it out. */
    private MapBuilder set(String key, String value) {
        if (value != null) {
            mMap.put(key, value);
        } else {
            mMap.remove(key);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
