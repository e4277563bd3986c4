/*
 * Gson model of a service calendar: one int per weekday and start and end dates as longs. Route
 * keeps these in its service map, keyed by service id.
 */
package com.gallavo.model.transit;

import com.google.gson.annotations.SerializedName;

public class Service {

    // unique id for service
    @SerializedName("service_id")
    public String id;

    @SerializedName("monday")
    public int monday;

    @SerializedName("tuesday")
    public int tuesday;

    @SerializedName("wednesday")
    public int wednesday;

    @SerializedName("thursday")
    public int thursday;

    @SerializedName("friday")
    public int friday;

    @SerializedName("saturday")
    public int saturday;

    @SerializedName("sunday")
    public int sunday;

    // start date
    @SerializedName("start_date")
    public long startDate;

    // end date
    @SerializedName("end_date")
    public long endDate;

}
