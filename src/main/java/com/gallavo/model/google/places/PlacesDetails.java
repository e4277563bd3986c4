package com.gallavo.model.google.places;

import com.google.gson.annotations.SerializedName;

/**
 * The "result" object of a place-details reply. Only the location is read.
 */
public class PlacesDetails {

    public static class Location {
        @SerializedName("lat")
        public double lat;

        @SerializedName("lng")
        public double lng;
    }

    public static class Geometry {
        @SerializedName("location")
        public Location location;
    }

    @SerializedName("name")
    public String name;

    @SerializedName("formatted_address")
    public String formattedAddress;

    @SerializedName("geometry")
    public Geometry geometry;

    public double getLatitude() {
        return geometry.location.lat;
    }

    public double getLongitude() {
        return geometry.location.lng;
    }
}
