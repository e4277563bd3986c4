/*
 * Gson model of a route's ordered stops and its map line. The line arrives as an encoded polyline
 * string, which getPoints decodes into coordinates with the Maps utility library.
 */
package com.gallavo.model.transit;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

public class RouteData {

    @SerializedName("stops")
    public ArrayList<Stop> stops;

    // map lines
    @SerializedName("route")
    public String polyline;

    /**
     * Decodes again on every call; no result is kept.
     */
    public List<LatLng> getPoints() {
        return PolyUtil.decode(polyline);
    }

    public static class Stop {
        @SerializedName("stop_id")
        public String id;

        @SerializedName("stop_sequence")
        public int sequence;

        @SerializedName("lat")
        public double lat;

        @SerializedName("lng")
        public double lng;

        @SerializedName("stop_name")
        public String name;

        /**
         * Builds a new LatLng on each call from the stored lat and lng.
         */
        public LatLng location() {
            return new LatLng(lat, lng);
        }
    }

}
