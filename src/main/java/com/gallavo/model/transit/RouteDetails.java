/*
 * Gson model of a route record: names, type, link, colours, agency id and stop sequence.
 * Route.getRouteName prefers shortName, then longName, and Route.getColor reads color, adding a
 * leading '#' when it lacks one. Equality and order go by id only.
 */
package com.gallavo.model.transit;

import com.google.gson.annotations.SerializedName;

public class RouteDetails implements Comparable<RouteDetails> {

    // unique id
    @SerializedName("route_id")
    public String id;

    // short name
    @SerializedName("route_short_name")
    public String shortName;

    // long name
    @SerializedName("route_long_name")
    public String longName;

    // description
    @SerializedName("route_desc")
    public String description;

    // type
    @SerializedName("route_type")
    public String type;

    // url
    @SerializedName("route_url")
    public String url;

    // route color
    @SerializedName("route_color")
    public String color;

    // text color
    @SerializedName("route_text_color")
    public String textColor;

    // agency id
    @SerializedName("agency_id")
    public String agencyId;

    // stop sequence
    @SerializedName("stop_sequence")
    public String stopSequence;

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof RouteDetails)) {
            return false;
        }
        return id.equals(((RouteDetails)obj).id);
    }

    @Override
    public int compareTo(RouteDetails other) {
        if (other == null) return 1;
        // Plain string order, so id "10" sorts before id "9".
        return id.compareTo(other.id);
    }
}
