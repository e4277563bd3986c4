/*
 * Builds a marker from a mode string and a position, with an id derived from the position.
 * `getTransportMode` converts the stored type, and `getDisplayName` uses fixed phrases for biking,
 * walking and driving and the mode's own name otherwise. The color and icon choices compare the
 * raw type string, ignoring case, rather than the converted mode.
 */
package com.gallavo.model;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

/**
 * data structure to make a map marker for a generic mode of transport
 */
class GenericMarker extends MapMarker {
    private static final String TAG = GenericMarker.class.getSimpleName();

    GenericMarker(String mode, LatLng pos) {
        // The id embeds LatLng's string form, so two generic markers at the same position get the
        // same id.
        setMarkerId("generic"+pos);
        setPosition(pos);
        setType(mode);
    }

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.fromType(this.getType());
    }

    @Override
    public String getDisplayName() {
        String name;
        switch (this.getTransportMode()) {
            case BIKING:
                name = "Ride Your Bike";
                break;
            case WALKING:
                name = "Take a Walk";
                break;
            case DRIVING:
                name = "Drive Your Car";
                break;
            default:
                name = this.getTransportMode().getDisplayName();
        }
        return name;
    }

    /**
     * Unlisted types get dark green.
     */
    public int getColorResource() {
        int color;

        if ("walking".equalsIgnoreCase(this.type)) {
            color = R.color.walking;
        } else if ("driving".equalsIgnoreCase(this.type)) {
            color = R.color.driving;
        } else if ("biking".equalsIgnoreCase(this.type)) {
            color = R.color.biking;
        } else if ("transit".equalsIgnoreCase(this.type)) {
            color = R.color.transit;
        } else if ("parking".equalsIgnoreCase(this.type)) {
            color = R.color.parking;
        } else {
            color = R.color.dark_green;
        }

        return color;
    }

    @Override
    public int getIcon() {
        // Parking has a color but no icon here, so it returns 0, as any unlisted type does.
        int icon = 0;

        if ("walking".equalsIgnoreCase(this.type)) {
            icon = R.drawable.ic_102_walk_icon;
        } else if ("driving".equalsIgnoreCase(this.type)) {
            icon = R.drawable.ic_driving_icon;
        } else if ("biking".equalsIgnoreCase(this.type)) {
            icon = R.drawable.ic_transport_bicycle_icon;
        } else if ("transit".equalsIgnoreCase(this.type)) {
            icon = R.drawable.ic_transit_icon;
        }
        return icon;
    }
}
