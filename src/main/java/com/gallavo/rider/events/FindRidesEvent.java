/*
 * Carries a from Place and a to Place for a ride search. Each Place keeps an optional Address, a
 * location string and a LatLng. The LatLng is built from the Address's latitude and longitude only
 * when an Address is given.
 */
package com.gallavo.rider.events;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

public class FindRidesEvent {
    public static class Place {
        public Address address;
        public String location;
        public LatLng latLng;

        public Place(Address address, String location) {
            this.address = address;
            this.location = location;
            // Without an Address, latLng stays null and only the location string describes the
            // place.
            if (address != null) {
                latLng = new LatLng(address.getLatitude(), address.getLongitude());
            }
        }
    }

    private Place mFrom;
    private Place mTo;

    public FindRidesEvent(Place from, Place to) {
        mFrom = from;
        mTo = to;
    }

    public Place getFrom() {
        return mFrom;
    }

    public Place getTo() {
        return mTo;
    }
}
