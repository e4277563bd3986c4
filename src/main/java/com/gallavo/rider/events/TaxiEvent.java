/*
 * Describes a taxi update: a Type, a location, and optionally a TaxiBooking and a TaxiStatus. The
 * constructors chain down to the four-argument one, filling omitted parts with null. Four static
 * factories choose the Type and arguments for common cases. Only the status-update factory derives
 * its own location, taking it from the status's vehicle.
 */
package com.gallavo.rider.events;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.model.taxi.TaxiBooking;
import com.gallavo.model.taxi.TaxiStatus;

public class TaxiEvent {
    public static enum Type {
        TAXI_REQUESTED,
        TAXI_CANCELLED,
        TAXI_REQUEST_UPDATED,
        TAXI_BOOKING_CREATED,
        TAXI_BOOKING_STATUS_CHANGED
    }

    private Type mType;
    private LatLng mLocation;
    private TaxiBooking mBooking;
    private TaxiStatus mStatus;

    public TaxiEvent(Type type, LatLng location) {
        this(type, location, null);
    }

    public TaxiEvent(Type type, LatLng location, TaxiBooking booking) {
        this(type, location, booking, null);
    }

    public TaxiEvent(Type type, LatLng location, TaxiBooking booking, TaxiStatus status) {
        mType = type;
        mLocation = location;
        mBooking = booking;
        mStatus = status;
    }

    public Type getType() {
        return mType;
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public TaxiBooking getBooking() {
        return mBooking;
    }

    public TaxiStatus getStatus() {
        return mStatus;
    }

    /**
     * Only the location is set; booking and status stay null.
     */
    public static TaxiEvent taxiRequested(LatLng location) {
        return new TaxiEvent(Type.TAXI_REQUESTED, location);
    }

    /**
     * Status stays null; the booking and the location it was made for are kept.
     */
    public static TaxiEvent taxiBooked(LatLng location, TaxiBooking booking) {
        return new TaxiEvent(Type.TAXI_BOOKING_CREATED, location, booking);
    }

    public static TaxiEvent taxiBookingStatusUpdated(TaxiBooking booking, TaxiStatus status) {
        // Location stays null when the status or its vehicle is missing, so receivers must handle
        // a null location even when a booking is present.
        LatLng location = null;
        if (status != null && status.vehicle != null) {
            location = status.vehicle.getLocation();
        }
        return new TaxiEvent(Type.TAXI_BOOKING_STATUS_CHANGED, location, booking, status);
    }

    /**
     * The booking comes before the location here, the reverse of taxiBooked's argument order;
     * status stays null.
     */
    public static TaxiEvent taxiBookingCancelled(TaxiBooking booking, LatLng location) {
        return new TaxiEvent(Type.TAXI_CANCELLED, location, booking);
    }
}
