/*
 * Gson-mapped location with an address; the JSON latitude and longitude keys are renamed to the
 * shorter lat and lng fields.
 */
package com.gallavo.model.car2go;

import com.google.gson.annotations.SerializedName;

public class Position {
    @SerializedName("address") public String address;
    @SerializedName("latitude") public double lat;
    @SerializedName("longitude") public double lng;

    @Override public String toString(){
        return "{ address: "+address+", lat: "+lat+", lng: "+lng+"}";
    }
}
