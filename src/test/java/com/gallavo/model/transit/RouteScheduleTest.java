package com.gallavo.model.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/** The next departure of a stop's schedule, as the schedule screen and the info window show it. */
@RunWith(RobolectricTestRunner.class)
public class RouteScheduleTest {

    private static Route route(String... times) {
        Route r = new Route();
        r.serviceId = "WKDY";
        r.departureTimes = new HashMap<String, ArrayList<String>>();
        r.departureTimes.put("WKDY", new ArrayList<String>(Arrays.asList(times)));
        r.fixTimes();
        return r;
    }

    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 30);
        return c.getTimeInMillis();
    }

    @Test
    public void nextDepartureIsTheFirstOneAfterNowWithTimesPastMidnightLast() {
        Route r = route("06:00:00", "12:30:00", "13:05:00", "24:10:00", "25:20:00");

        assertEquals(Arrays.asList("6:00 AM", "12:30 PM", "1:05 PM", "12:10 AM"), r.getDepartureTimes());
        assertEquals("6:00 AM", r.getNextDeparture(today(0, 5)));
        assertEquals("12:30 PM", r.getNextDeparture(today(12, 29)));
        assertEquals("1:05 PM", r.getNextDeparture(today(12, 30))); // the current minute has left
        assertEquals("12:10 AM", r.getNextDeparture(today(23, 50)));
    }

    @Test
    public void aStopListsOnlyTheRoutesThatStillLeaveToday() {
        Transit stop = new Transit();
        Route late = route("22:00:00", "24:10:00");
        Route early = route("07:00:00", "13:05:00");
        stop.routes = new ArrayList<Route>(Arrays.asList(late, early));

        HashMap<Route, String> next = stop.getNextDeparture(today(23, 0));
        assertEquals(1, next.size());
        assertEquals("12:10 AM", next.get(late));
        assertNull(next.get(early));
    }
}
