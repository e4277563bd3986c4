package com.gallavo.model.providers.driving;

import com.gallavo.model.car2go.Booking;
import com.gallavo.model.providers.DrivingProvider;
import com.ridescoutapp.android.gallavo.R;

public class Car2GoProvider extends DrivingProvider {

    /**
     * A non-null booking marks this vehicle as booked (see isBooked).
     */
    private Booking booking;

    @Override
    public int getIcon() {
        return R.drawable.car2go;
    }

    @Override
    public String getLocationName(){
        // Null, as for a missing "location_name" detail, when position or details is absent.
        return position != null && position.details != null ? (String) position.details.get("location_name") : null;
    }

    @Override
    public String getAddress(){

        // Uses the "address" detail, and falls back to MapMarker's address only when position or
        // details is null.
        return position != null && position.details != null ? (String) position.details.get("address") : super.getAddress();
    }

    /**
     * getLicense()
     * @return the car2go vehicle license
     */
    public String getLicense() {
        // The license plate is stored under the "name" key.
        return position != null && position.details != null ? (String) position.details.get("name") : "";
    }

    /**
     * getVin()
     * @return the car2go vehicle vin #
     */
    public String getVin() {
        return position != null && position.details != null ? (String) position.details.get("vin") : "";
    }

    /**
     * getInterior()
     * @return the car2go vehicle interior
     */
    public String getInterior() {
        return position != null && position.details != null ? (String) position.details.get("interior") : "";
    }

    /**
     * getExterior()
     * @return the car2go vehicle exterior
     */
    public String getExterior() {
        return position != null && position.details != null ? (String) position.details.get("exterior") : "";
    }

    /**
     * getFuelLevel()
     * @return the car2go vehicle level of fuel
     */
    public double getFuelLevel() {
        // Returns -1 when position or details is null, so a real fuel level is never negative.
        return position != null && position.details != null ?((Double)position.details.get("fuel")).doubleValue() : -1;
    }

    @Override
    public boolean isExpired(){
        // A booked vehicle never expires; otherwise the inherited expiry rule applies.
        return isBooked() ? false : super.isExpired();
    }

    @Override
    public boolean hasAction() {
        return true;
    }

    /**
     * Passing null clears the booking, which lets the marker expire again.
     */
    public void setBooking(Booking b){
        booking = b;
    }

    public boolean isBooked(){
        return booking !=null;
    }

    public Booking getBooking(){
        return booking;
    }
}
