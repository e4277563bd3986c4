package com.gallavo.model.car2go;

import com.google.gson.annotations.SerializedName;

/**
 * The vehicle of a booking. A booking is matched to a car by vin.
 */
public class Vehicle {
    @SerializedName("vin") public String vin;
    @SerializedName("numberPlate") public String numberPlate;
    @SerializedName("interior") public String interior;
    @SerializedName("exterior") public String exterior;
    @SerializedName("fuel") public int fuel;

    @Override public String toString(){
        return "{vin: " + vin + ", numberPlate: " + numberPlate + ", interior: " + interior +
                ", exterior: " + exterior + ", fuel: " + fuel + "}";
    }
}
