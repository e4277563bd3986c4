/*
 * Gson-mapped taxi trip status: a status string, final fare, driver name and image, plus nested
 * dispatcher contact, pickup point and vehicle. Location and Vehicle turn their raw lat/lng pairs
 * into LatLng values.
 */
package com.gallavo.model.taxi;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class TaxiStatus {

    @SerializedName("status") public String status;
    @SerializedName("pickup_location") public Location pickupLocation;
    /**
     * Stays 0.0 when the reply has no final fare.
     */
    @SerializedName("final_fare") public double finalFare;
    @SerializedName("dispatch") public Dispatch dispatch;
    @SerializedName("driver_name") public String driverName;
    @SerializedName("image") public String image;
    @SerializedName("vehicle") public Vehicle vehicle;

    public static class Dispatch {

        @SerializedName("name") public String name;
        @SerializedName("telephone") public String telephone;
        @SerializedName("type") public String type;

        public Dispatch() {}
    }

    public static class Location {

        @SerializedName("lat") public double lat;
        @SerializedName("lng") public double lng;

        public LatLng asLatLng() {
            // A new LatLng is built on each call; LatLng clamps latitude to -90..90 and wraps
            // longitude, so lng 190 becomes -170.
            return new LatLng(lat, lng);
        }

        public Location() {}
    }

    public static class Vehicle {

        @SerializedName("id") public String id;
        @SerializedName("lat") public double lat;
        @SerializedName("lng") public double lng;


        public LatLng getLocation() {
            return new LatLng(lat, lng);
        }

        public Vehicle() {}
    }

    public TaxiStatus() {}

}
