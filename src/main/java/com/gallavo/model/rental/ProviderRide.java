/*
 * Gson-mapped record of a provider's ride, with a top-level id plus two nested objects. Position
 * holds coordinates, a radius, a link and a free-form details map. Details holds the provider's
 * name, icon, pricing and app identifiers. The helpers read the name and icon from Details and
 * give null when that block is absent.
 */
package com.gallavo.model.rental;

import com.google.gson.annotations.SerializedName;
import com.gallavo.model.MapMarker;

import java.util.HashMap;

public class ProviderRide {

    private static final String TAG = "ProviderRide";

    @SerializedName("id") public String id;
    @SerializedName("position") public Position position;
    @SerializedName("details") public Details details;

    public ProviderRide(MapMarker marker) {

    }

    /**
     * Gson can build instances through this no-argument constructor and then fill the fields by
     * their serialized names.
     */
    public ProviderRide() {

    }

    public String getIconUrl(){
        return details !=null ? details.icon : null;
    }

    public String getName(){
        return details !=null ? details.name : null;
    }

    public static class Position {
        @SerializedName("id") public String id;
        @SerializedName("type") public String type;
        /**
         * Gson fills Object values with its own types, such as Double for every JSON number, so
         * readers must cast each entry.
         */
        @SerializedName("details") public HashMap<String, Object> details;
        /**
         * Primitive doubles stay 0.0 when the JSON omits them, so a missing coordinate can't be
         * told apart from 0.
         */
        @SerializedName("lat") public double lat;
        @SerializedName("lng") public double lng;
        @SerializedName("radius") public double radius;
        @SerializedName("html_url") public String htmlUrl;

        public Position(){

        }

    }

    public static class Details {
        @SerializedName("id") public long id;
        @SerializedName("slug") public String slug;
        @SerializedName("name") public String name;
        @SerializedName("icon") public String icon;
        @SerializedName("ride_type") public String rideType;
        @SerializedName("drive_type") public String driveType;
        @SerializedName("description") public String description;
        @SerializedName("price_formula") public String priceFormula;
        @SerializedName("price_override") public String priceOverride;
        @SerializedName("price") public String price;

        /**
         * Defaults to false when the key is absent.
         */
        @SerializedName("active") public boolean active;
        @SerializedName("ios_namespace") public String iosNamespace;
        @SerializedName("android_namespace") public String androidNamespace;

        public Details(){

        }
    }
}
