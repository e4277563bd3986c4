/*
 * Gson-mapped taxi vehicle: ids, fleet, status and bearing as strings, coordinates as doubles, and
 * a nested TaxiDriver.
 */
package com.gallavo.model.taxi;

import com.google.gson.annotations.SerializedName;

public class TaxiVehicle {

    @SerializedName("type") public String type;
    @SerializedName("id") public String id;
    @SerializedName("fleet_id") public String fleetId;
    @SerializedName("status") public String status;
    @SerializedName("bearing") public String bearing;
    /**
     * Missing coordinates stay 0.0.
     */
    @SerializedName("lat") public double lat;
    @SerializedName("lng") public double lng;
    @SerializedName("driver") public TaxiDriver driver;

    public TaxiVehicle() {}
}
