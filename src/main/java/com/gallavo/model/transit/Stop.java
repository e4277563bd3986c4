/*
 * Gson model of a transit stop: id, code, name, position, zone, station links and wheelchair flag.
 * Equality and order go by id only. Transit makes stops from direction steps with just a name, so
 * those stops have a null id.
 */
package com.gallavo.model.transit;

import com.google.gson.annotations.SerializedName;

public class Stop implements Comparable<Stop> {

    @SerializedName("stop_id")
    public String id;

    @SerializedName("stop_code")
    public String code;

    @SerializedName("stop_name")
    public String name;

    @SerializedName("stop_desc")
    public String description;

    @SerializedName("stop_lat")
    public double lat;

    @SerializedName("stop_lon")
    public double lng;

    @SerializedName("zone_id")
    public String zoneId;

    @SerializedName("stop_url")
    public String url;

    @SerializedName("location_type")
    public String type;

    @SerializedName("parent_station")
    public String parent;

    @SerializedName("stop_timezone")
    public String timezone;

    @SerializedName("wheelchair_boarding")
    public int wheelChairBoarding;

    /**
     * The only setter; every other field is assigned directly.
     */
    public void setName(String n) {
        this.name = n;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Stop)) {
            return false;
        }
        return id.equals(((Stop)obj).id);
    }

    @Override
    public int compareTo(Stop other) {
        if (other == null) return 1;
        // Transit.compareTo falls back on this when either marker lacks a positionId, so stop ids
        // then decide marker order.
        return id.compareTo(other.id);
    }

}
