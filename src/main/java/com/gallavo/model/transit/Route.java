package com.gallavo.model.transit;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Route {

    // agency information
    @SerializedName("agency")
    public Agency agency;

    // wheelchair accessibility
    @SerializedName("wheelchair_accessible")
    public String wheelchairAccessible;

    // unique id for route
    @SerializedName("route_id")
    public String id;

    // route object
    @SerializedName("route")
    public RouteDetails route;

    // block id
    @SerializedName("block_id")
    public String blockId;

    // direction id
    @SerializedName("direction_id")
    public String directionId;

    // trip headsign
    @SerializedName("trip_headsign")
    public String headsign;

    // trip short name
    @SerializedName("trip_short_name")
    public String tripShortName;

    // shape id for route
    @SerializedName("shape_id")
    public String shapeId;

    @SerializedName("stop_key_name")
    public String stopKeyName;

    // hash map containing departure information
    // Key    = service id
    // Values = array of departure times (String)
    @SerializedName("departure_times")
    public HashMap<String, ArrayList<String>> departureTimes;

    // service id of route
    @SerializedName("service_id")
    public String serviceId;

    // fare that applies to this route
    @SerializedName("fare")
    public Fare fare;

    @SerializedName("fare_attributes")
    public Fare.Attributes fareAttributes;

    // hash map containing all service_ids that match this route
    // Key    = id of service
    // Values = Service object
    @SerializedName("service")
    public HashMap<String, Service> service;

    /**
     * Fallback order: route short name, route long name, headsign, trip short name, then the raw
     * id.
     */
    public String getRouteName() {
        if (route != null) {
            if (!TextUtils.isEmpty(route.shortName)) {
                return route.shortName;
            }

            if (!TextUtils.isEmpty(route.longName)) {
                return route.longName;
            }
        }

        if (!TextUtils.isEmpty(headsign)) {
            return headsign;
        }

        if (!TextUtils.isEmpty(tripShortName)) {
            return tripShortName;
        }

        return id;
    }

    public int getColor(Context ctx) {
        if (ctx == null) return Color.BLACK;
        int routeColor = ctx.getResources().getColor(R.color.transit_route);

        if (route == null || TextUtils.isEmpty(route.color)) {
            // & binds tighter than |, so the theme colour keeps its RGB and gets alpha 0xa0.
            return (0xa0000000 | routeColor & 0xffffff);
        }

        // Accepts the feed colour with or without '#'. For example, "1A2B3C" becomes 0xA01A2B3C.
        // Color.parseColor throws on a malformed value.
        routeColor = Color.parseColor(route.color.charAt(0) == '#' ? route.color : "#" + route.color);

        return (0xa0000000 | routeColor & 0xffffff);
    }

    public ArrayList<String> getDepartureTimes() {
        // Null when serviceId has no entry or there are no departure times.
        return departureTimes != null ? departureTimes.get(serviceId) : null;
    }

    /**
     * Expects the "h:mm AM" form that fixTimes writes. Returns the first entry later than atTime,
     * so the list must be in ascending order. An entry equal to the current minute is skipped.
     * Returns null when none is later, or when serviceId has no departure times.
     */
    public String getNextDeparture(long atTime) {
        ArrayList<String> times = departureTimes != null ? departureTimes.get(serviceId) : null;
        String nextDeparture = null;
        if (times == null) return nextDeparture;

        Date d = new Date(atTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTime(d);

        for (String departure : times) {
            try {
                StringTokenizer strtok = new StringTokenizer(departure, ": ");
                int hr = Integer.parseInt(strtok.nextToken());
                int min = Integer.parseInt(strtok.nextToken());
                String ampm = strtok.nextToken();
                // Back to a 24-hour clock. For example, "1:05 PM" gives 13. "12:30 AM" gives 24,
                // which is how fixTimes writes 24:30, so it ranks after every hour of the day.
                if (("PM".equals(ampm) && hr != 12) || ("AM".equals(ampm) && hr == 12)) hr += 12;
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                if (hr > hour || (hr == hour && min > minute)) {
                    return departure;
                }
            } catch (Exception e) {
                // Entries that cannot be parsed are skipped, and the search goes on.
                Log.d("Route", "error parsing time: " + departure, e);
            }
        }

        return nextDeparture;
    }

    /**
     * Rewrites only the serviceId entry, from "HH:MM[:SS]" to "h:mm AM/PM", and drops the seconds.
     * Other service entries stay raw.
     */
    void fixTimes() {
        // fix up the time to look nicer
        if (departureTimes != null && departureTimes.size() > 0) {
            ArrayList<String> schedule = departureTimes.get(serviceId);
            if (schedule == null || schedule.size() < 1) {
                return;
            }
            ArrayList<String> newschedule = new ArrayList<String>();
            for (String t : schedule) {
                StringTokenizer strtok = new StringTokenizer(t, ":");
                String s = strtok.nextToken().trim();
                int hr;
                if (s.charAt(0) == '0') {
                    hr = Integer.parseInt(s.substring(1));
                } else {
                    hr = Integer.parseInt(s);
                }
                String ampm = "AM";
                if (hr >= 12) {
                    // Hours 24 and up are past midnight of the service day. 24:10 becomes "12:10
                    // AM", which getNextDeparture reads back as hour 24.
                    if (hr >= 24) ampm = "AM";
                    else ampm="PM";
                    if (hr > 12) hr-=12;
                    // Hours from 25 up would still exceed 12 here, so they are dropped. For
                    // example, 25:10 after subtracting 12 is 13.
                    if (hr > 12) continue;
                }

                int min = Integer.parseInt(strtok.nextToken());
                newschedule.add(String.format("%d:%02d %s",hr,min,ampm));
            }
            // Replaces the list, so getNextDeparture and getDepartureTimes see the converted
            // strings from here on.
            departureTimes.put(serviceId, newschedule);
        }
    }
}
