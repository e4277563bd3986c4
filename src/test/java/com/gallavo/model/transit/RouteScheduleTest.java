/*
 * Covers the schedule logic of Route and Transit: formatting departure times that can run past
 * 24:00, choosing the next departure, keeping only the routes of a stop that still leave, loading
 * stops from a provider feed, and building transit stops from Google directions steps. route
 * stores one service's times and calls fixTimes before any lookup. today gives an instant on the
 * current date at 30 seconds past the given minute, so lookups are compared inside that minute.
 */
package com.gallavo.model.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gallavo.api.response.ProvidersResponse;
import com.gallavo.model.Configuration;
import com.gallavo.model.MapMarker;
import com.gallavo.model.google.directions.Directions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/** The next departure of a stop's schedule, as the schedule screen and the info window show it. */
@RunWith(RobolectricTestRunner.class)
public class RouteScheduleTest {

    private static Route route(String... times) {
        Route r = new Route();
        r.serviceId = "WKDY";
        r.departureTimes = new HashMap<String, ArrayList<String>>();
        r.departureTimes.put("WKDY", new ArrayList<String>(Arrays.asList(times)));
        // fixTimes is called once the service's times are stored and before any lookup on the
        // route.
        r.fixTimes();
        return r;
    }

    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // The seconds are set to 30 so the instant lies within the chosen minute. Milliseconds
        // keep whatever the clock had.
        c.set(Calendar.SECOND, 30);
        return c.getTimeInMillis();
    }

    @Test
    public void nextDepartureIsTheFirstOneAfterNowWithTimesPastMidnightLast() {
        Route r = route("06:00:00", "12:30:00", "13:05:00", "24:10:00", "25:20:00");

        // Of the two times past midnight, only 24:10:00 is listed. It is shown as 12:10 AM and
        // placed last.
        assertEquals(Arrays.asList("6:00 AM", "12:30 PM", "1:05 PM", "12:10 AM"), r.getDepartureTimes());
        assertEquals("6:00 AM", r.getNextDeparture(today(0, 5)));
        assertEquals("12:30 PM", r.getNextDeparture(today(12, 29)));
        assertEquals("1:05 PM", r.getNextDeparture(today(12, 30))); // the current minute has left
        // At 23:50 the only later departure is 24:10, which is shown as 12:10 AM.
        assertEquals("12:10 AM", r.getNextDeparture(today(23, 50)));
    }

    @Test
    public void aStopListsOnlyTheRoutesThatStillLeaveToday() {
        Transit stop = new Transit();
        Route late = route("22:00:00", "24:10:00");
        Route early = route("07:00:00", "13:05:00");
        stop.routes = new ArrayList<Route>(Arrays.asList(late, early));

        // At 23:00 the late route still has its 24:10 run, while the early route's last run at
        // 13:05 has gone, so only the late route is a key.
        HashMap<Route, String> next = stop.getNextDeparture(today(23, 0));
        assertEquals(1, next.size());
        assertEquals("12:10 AM", next.get(late));
        assertNull(next.get(early));
    }

    @Test
    public void aFeedStopWithARouteLackingAgencyAndTimesStillLoadsAndLists() {
        String feed = "[{'type':'transit','stop':{'stop_id':'S1','stop_name':'Congress & 2nd'},'routes':["
                + "{'route_id':'1','service_id':'WKDY','departure_times':{'WKDY':['06:00:00']},"
                + "'agency':{'agency_id':'CMTA','agency_name':'Capital Metro','agency_url':'http://www.capmetro.org'}},"
                + "{'route_id':'2','service_id':'WKDY'}]}]";
        ProvidersResponse response = new ProvidersResponse();
        response.success = true;
        // Single quotes become double quotes to make valid JSON. The second route has neither an
        // agency nor departure times.
        response.result = new Gson().fromJson(feed.replace('\'', '"'), JsonArray.class);
        // A configuration with an empty provider list is enough for getList to return the one
        // transit stop.
        ArrayList<MapMarker> stops = response.getList(new Gson().fromJson("{\"providers\":[]}", Configuration.class));
        assertEquals(1, stops.size());
        // At 05:00 the only next departure is route 1's 06:00. The route without times adds no
        // entry.
        HashMap<Route, String> next = ((Transit) stops.get(0)).getNextDeparture(today(5, 0));
        assertEquals(Arrays.asList("6:00 AM"), new ArrayList<String>(next.values()));

        // feed records with the same id are one entry of a set
        Agency agency = new Agency();
        Agency sameAgency = new Agency();
        // Both classes compare and hash by id, so two objects built separately with the same id
        // form one set entry.
        agency.id = sameAgency.id = "CMTA";
        Fare fare = new Fare();
        Fare sameFare = new Fare();
        fare.id = sameFare.id = "local";
        assertEquals(1, new HashSet<Object>(Arrays.asList(agency, sameAgency)).size());
        assertEquals(1, new HashSet<Object>(Arrays.asList(fare, sameFare)).size());
    }

    private static String step(String stop, String line, String headsign) {
        return "{'travel_mode':'TRANSIT','transit_details':{'departure_stop':{'name':'" + stop
                + "','location':{'lat':30.27,'lng':-97.74}}," + (headsign == null ? "" : "'headsign':'" + headsign + "',")
                + "'line':{" + line + ",'agencies':[{'name':'Capital Metro'}]}}}";
    }

    @Test
    public void aTripWithAWaypointGivesOneStopListAndEachStepMatchesItsStop() {
        // The trip has two legs, as one with a waypoint does, each holding a single transit step.
        // getTransitTrips joins them into one list of two stops.
        String trip = "{'routes':[{'legs':[{'steps':[" + step("Congress & 2nd", "'short_name':'1'", "North") + "]},"
                + "{'steps':[" + step("Lamar & 24th", "'short_name':'3'", "West") + "]}]}]}";
        ArrayList<ArrayList<Transit>> lists = new Gson().fromJson(trip.replace('\'', '"'), Directions.class).getTransitTrips(null);
        assertEquals(1, lists.size());
        assertEquals(2, lists.get(0).size());

        // a line known by its full name only, on a step without a headsign
        Directions.Step s = new Gson().fromJson(step("Congress & 2nd", "'name':'Crosstown'", null).replace('\'', '"'), Directions.Step.class);
        // For a line with only a name and a step without a headsign, the marker built from the
        // step carries the same positionId that getPositionIdForStep computes.
        assertEquals(Transit.createMarkerFromDirectionStep(null, s).positionId, Transit.getPositionIdForStep(s));
    }
}
