/*
 * Gson pair of a route number and its RouteData; Transit.getRoutes keys its cache by routeNumber.
 */
package com.gallavo.model.transit;

import com.google.gson.annotations.SerializedName;

public class TransitRoute {
    @SerializedName("route_data")
    public RouteData routeData;

    @SerializedName("route_number")
    public String routeNumber;
}
