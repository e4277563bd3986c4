/*
 * Sorts a TripGroup of three fixed trips by arrival, departure and cost. The checks show that
 * clock times and money amounts are compared by their values, not as text. Each trip is a
 * ParkingTrip whose display getters return the given strings.
 */
package com.gallavo.rider.fragments;

import static org.junit.Assert.assertEquals;

import com.gallavo.model.MapMarker;
import com.gallavo.rider.adapters.RideListAdapter;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.data.trips.ParkingTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripGroupTest {

    /** A trip that shows the given departure, arrival and cost. */
    private static ParkingTrip trip(final String departure, final String arrival, final String cost) {
        // Empty markers and null graph and context are enough, since every value the sort reads is
        // overridden.
        return new ParkingTrip(new ArrayList<MapMarker>(), null, null) {
            @Override public String getDeparture() { return departure; }
            @Override public String getArrival() { return arrival; }
            @Override public String getCost() { return cost; }
            @Override public TransportMode getMode() { return TransportMode.PARKING; }
            @Override public boolean isGeneric() { return false; }
        };
    }

    /**
     * sort() reorders the group itself, and the chosen column is then read back in the new order
     * (0 departure, 1 arrival, otherwise cost).
     */
    private static List<String> sorted(TripGroup group, RideListAdapter.SortType sort, int column) {
        group.sort(sort);
        List<String> out = new ArrayList<String>();
        for (Object t : group.getTrips()) {
            ParkingTrip p = (ParkingTrip) t;
            out.add(column == 0 ? p.getDeparture() : column == 1 ? p.getArrival() : p.getCost());
        }
        return out;
    }

    @Test
    public void sortsByClockTimeAndByAmount() {
        TripGroup group = new TripGroup();
        group.addTrips(trip("9:55 AM", "12:20 PM", "$12.00"));
        group.addTrips(trip("10:05 AM", "1:05 PM", "$4.00"));
        group.addTrips(trip("9:40 AM", "9:58 AM", "$10.50"));

        // As text, "1:05 PM" would come before "12:20 PM" and "9:58 AM" would come last; the
        // expected list is in clock order.
        assertEquals(List.of("9:58 AM", "12:20 PM", "1:05 PM"), sorted(group, RideListAdapter.SortType.ARRIVAL, 1));
        // "10:05 AM" sorts after "9:55 AM", although a plain string comparison would put it first.
        assertEquals(List.of("9:40 AM", "9:55 AM", "10:05 AM"), sorted(group, RideListAdapter.SortType.DEPARTURE, 0));
        // "$4.00" comes before "$10.50", which a string comparison would reverse.
        assertEquals(List.of("$4.00", "$10.50", "$12.00"), sorted(group, RideListAdapter.SortType.COST, 2));
    }
}
