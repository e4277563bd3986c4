/*
 * Gson-mapped fare estimate, whose "estimate" object carries a distance string, a numeric total
 * and its unit.
 */
package com.gallavo.model.taxi;

import com.google.gson.annotations.SerializedName;

public class TaxiEstimate {

    @SerializedName("estimate") public Data estimate;

    public static class Data {

        @SerializedName("distance") public String distance;
        @SerializedName("total") public float total;
        @SerializedName("unit") public String unit;

        public Data() {}
    }

    public TaxiEstimate() {

    }

}
