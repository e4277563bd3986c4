package com.gallavo.rider.data;

import static org.junit.Assert.assertEquals;

import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.rider.data.trips.ParkingTrip;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GallaVoTripTest {

    /** A trip on ride whose distance matrix value is 3218 m in 600 s. */
    private static GallaVoTrip trip(final MapMarker ride) {
        final MapMarker start = MapMarker.createStartMarker();
        start.setPosition(new LatLng(30.2669, -97.7428));
        return new ParkingTrip(new ArrayList<MapMarker>(), null, null) {
            @Override public MapMarker getRide() { return ride; }
            @Override public DistanceMatrix.Value getDistanceDuration() {
                return new DistanceMatrix.Value(start, ride, DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, 3218, 600);
            }
        };
    }

    @Test
    public void costIsOverrideThenPriceThenFormulaAndArrivalAddsTheDuration() {
        MapMarker ride = MapMarker.createGenericMarker("driving", new LatLng(30.2747, -97.7404));
        ride.providerData = new MapMarker.ProviderData();
        GallaVoTrip trip = trip(ride);
        assertEquals("", trip.getCost());

        ride.providerData.priceFormula = "1.5+[MILES]*1.1+[MINUTES]*0.1";
        assertEquals("$4.70", trip.getCost());
        ride.providerData.price = "$3.00";
        assertEquals("$3.00", trip.getCost());
        ride.providerData.priceOverride = "Free";
        assertEquals("Free", trip.getCost());

        Date departure = new Date(1_700_000_000_000L);
        assertEquals(1_700_000_600_000L, trip.getDestinationTime(departure).getTime());
    }
}
