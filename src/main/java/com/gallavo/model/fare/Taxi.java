/*
 * Gson-mapped taxi fare estimate: trip duration and distance, initial and metered charges, tip,
 * total and rate area, with extra charges and flat rates as arrays of amount-plus-description
 * Charge entries.
 */
package com.gallavo.model.fare;

import com.google.gson.annotations.SerializedName;

public class Taxi {
    @SerializedName("duration")  public int duration;
    @SerializedName("distance")  public double distance;

    @SerializedName("initial")  public double initial;
    @SerializedName("metered")  public double metered;
    /**
     * Gson leaves this array null when the key is absent, so readers must check before looping.
     */
    @SerializedName("extra_charges")  public Charge[] extraCharges;

    @SerializedName("tip") public double tip;
    @SerializedName("tip_percentage") public double tipPercentage;
    @SerializedName("total") public double total;
    @SerializedName("rate_area") public String rateArea;
    @SerializedName("flat_rates") public Charge[] flatRates;

    public static class Charge {
        @SerializedName("charge")  public double charge;
        @SerializedName("description") public String description;
    }
 }
