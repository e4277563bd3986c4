/*
 * Enumerates the ways a trip can be travelled. Each mode carries an integer code, a lowercase key,
 * a label, and the travel-mode strings sent to the Google Directions and Distance Matrix APIs.
 * Static helpers turn a mode into a color or drawable resource id, and turn an integer code or a
 * type string back into a mode.
 */
package com.gallavo.rider.data;

import com.ridescoutapp.android.gallavo.R;

/**
 * GallaVo Transport Mode Enum: represents a mode of transportation
 */
public enum TransportMode {
    /**
     * The first argument is the code returned by getValue and matched by fromInt; codes are not
     * ordinal positions, e.g. WALKING is 99 while TRANSIT is 0.
     */
    WALKING(99, "walking", "Walking", "walking"),
    BIKING(2, "biking", "Biking", "bicycling"),
    DRIVING(1, "driving", "Driving", "driving"),
    /**
     * A fifth argument gives a Distance Matrix mode separate from the Directions mode: TRANSIT
     * asks Directions for "transit" but Distance Matrix for "driving", while TAXI, PARKING and
     * RIDESHARE pass "driving" to both.
     */
    TRANSIT(0, "transit", "Transit", "transit", "driving"),
    TAXI(3, "taxi", "Taxi", "driving", "driving"),
    PARKING(4, "parking", "Parking", "driving", "driving"),
    RIDESHARE(5, "rideshare", "Rideshare", "driving", "driving");

    //private constructor
    TransportMode(int value, String name, String displayName, String googleDirectionsApiValue) {
        this(value, name, displayName, googleDirectionsApiValue, googleDirectionsApiValue);
    }

    //hidden constructor
    TransportMode(int value, String name, String displayName, String googleDirectionsApiValue, String googleDistanceMatrixApiValue) {
        this.mValue = value;
        this.mName = name;
        this.mDisplayName = displayName;
        this.mGoogleDirectionsApiValue = googleDirectionsApiValue;
        this.mGoogleDistanceMatrixApiValue = googleDistanceMatrixApiValue;
    }

    private int mValue;
    private String mName;
    private String mDisplayName;
    private String mGoogleDirectionsApiValue;
    private String mGoogleDistanceMatrixApiValue;

    /**
     * Each of the seven constants has a case, so the dark_green default is reached by none of
     * them; a null argument throws NullPointerException from the switch.
     */
    public static int getColor(TransportMode driveType) {
        int color;

        switch (driveType) {
            case WALKING:
                color = R.color.walking;
                break;
            case BIKING:
                color = R.color.biking;
                break;
            case DRIVING:
                color = R.color.driving;
                break;
            case TRANSIT:
                color = R.color.transit;
                break;
            case TAXI:
                color = R.color.taxi;
                break;
            case PARKING:
                color = R.color.parking;
                break;
            case RIDESHARE:
                color = R.color.rideshare;
                break;
            default:
                color = R.color.dark_green;
                break;
        }

        return color;
    }

    public static int getIcon(TransportMode driveType) {
        // The walk icon is the starting value, so WALKING, which has no case, gets it; RIDESHARE
        // reuses the driving icon.
        int icon = R.drawable.ic_102_walk_icon;

        switch (driveType) {
            case BIKING:
                icon = R.drawable.ic_transport_bicycle_icon;
                break;
            case DRIVING:
                icon = R.drawable.ic_driving_icon;
                break;
            case TRANSIT:
                icon = R.drawable.ic_transit_icon;
                break;
            case TAXI:
                icon = R.drawable.ic_taxi_driver;
                break;
            case PARKING:
                icon = R.drawable.ic_parking_icon;
                break;
            case RIDESHARE:
                icon = R.drawable.ic_driving_icon;
                break;
        }

        return icon;
    }

    public static TransportMode fromInt(int val) {
        // Inverse of getValue: any code other than 0 through 5 or 99 leaves mode null, so callers
        // must handle a null result.
        TransportMode mode = null;
        switch (val) {
            case 99:
                mode = TransportMode.WALKING;
                break;
            case 1:
                mode = TransportMode.DRIVING;
                break;
            case 2:
                mode = TransportMode.BIKING;
                break;
            case 0:
                mode = TransportMode.TRANSIT;
                break;
            case 3:
                mode = TransportMode.TAXI;
                break;
            case 4:
                mode = TransportMode.PARKING;
                break;
            case 5:
                mode = TransportMode.RIDESHARE;
                break;
        }

        return mode;
    }

    public static TransportMode fromType(String type) {
        // Matches the lowercase keys without regard to case and also accepts "bicycling" for
        // BIKING; null or any unmatched string, including "driving" and "taxi", falls back to
        // DRIVING.
        TransportMode val = TransportMode.DRIVING;

        if ("walking".equalsIgnoreCase(type)) {
            val = TransportMode.WALKING;
        }
        else if ("biking".equalsIgnoreCase(type) || "bicycling".equalsIgnoreCase(type)) {
            val = TransportMode.BIKING;
        }
        else if ("transit".equalsIgnoreCase(type)) {
            val = TransportMode.TRANSIT;
        }
        else if ("parking".equalsIgnoreCase(type)) {
            val = TransportMode.PARKING;
        }
        else if ("rideshare".equalsIgnoreCase(type)) {
            val = TransportMode.RIDESHARE;
        }

        return val;
    }

    /**
     * Returns the lowercase key rather than the constant name, so TAXI.toString() is "taxi" while
     * name() is "TAXI".
     */
    public String toString() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getGoogleDirectionsApiValue() {
        return mGoogleDirectionsApiValue;
    }

    public String getGoogleDistanceMatrixApiValue() {
        return mGoogleDistanceMatrixApiValue;
    }
    
    public String getName() {
    	return mName;
    }
}
