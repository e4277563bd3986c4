/*
 * Gson model of a schedule between a start and an end, listing times with the days they run on and
 * any date exception.
 */
package com.gallavo.model.transit;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleInfo {

    @SerializedName("schedule_start")
    public String start;

    @SerializedName("schedule_end")
    public String end;

    @SerializedName("schedule_times")
    public ArrayList<ScheduleTimeObject> times;

    public static class ScheduleTimeObject {

        @SerializedName("arrival_time")
        public String arrivalTime;

        @SerializedName("departure_time")
        public String departureTime;

        /**
         * Day keys map to Integer values exactly as the JSON sends them.
         */
        @SerializedName("days")
        public HashMap<String, Integer> days;

        // information about exceptions
        @SerializedName("date_exception")
        public DateException exception;

    }

    public static class DateException {

        @SerializedName("date")
        public String date;

        /**
         * Kept as the raw int from JSON; nothing in these classes gives the values a meaning.
         */
        @SerializedName("type")
        public int type;

    }
}
