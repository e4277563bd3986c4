/*
 * Gson target for one day's schedule: a validity string plus arrival and departure pairs, all kept
 * as unparsed strings.
 */
package com.gallavo.model.transit;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DaySchedule {

    @SerializedName("valid")
    public String valid;

    @SerializedName("schedule_times")
    public ArrayList<Time> times;

    public static class Time {

        @SerializedName("arrival_time")
        public String arrivalTime;

        @SerializedName("departure_time")
        public String departureTime;
    }

}
