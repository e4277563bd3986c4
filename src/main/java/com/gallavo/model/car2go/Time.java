/*
 * Gson-mapped timestamp with a formatted string and a long millisecond count, plus calendar
 * settings and a nested time zone. toString joins the text time with the zone's display name.
 */
package com.gallavo.model.car2go;

import com.google.gson.annotations.SerializedName;

public class Time {
    @SerializedName("time") public String time;
    @SerializedName("timeInMillis") public long timeInMillis;
    @SerializedName("firstDayOfWeek") public int firstDayOfWeek;
    @SerializedName("minimalDaysInFirstWeek") public int minimalDaysInFirstWeek;
    @SerializedName("gregorianChange") public String gregorianChange;
    @SerializedName("lenient") public boolean lenient;
    @SerializedName("timeZone") public TimeZone timeZone;


    public static class TimeZone {
        @SerializedName("ID") public String id;
        @SerializedName("DSTSavings") public long dstSavings;
        @SerializedName("displayName") public String displayName;
        /**
         * Self-referential: a zone may hold another TimeZone, so Gson builds a chain as deep as
         * the JSON nests.
         */
        @SerializedName("lastRuleInstance") public TimeZone lastRuleInstance;
        @SerializedName("dirty") public boolean dirty;
        @SerializedName("rawOffset") public long rawOffset;

        @Override public String toString(){
            return displayName;
        }
    }

    @Override public String toString(){
        // A missing timeZone prints as the literal text null after the time.
        return time + " " + timeZone;
    }
}
