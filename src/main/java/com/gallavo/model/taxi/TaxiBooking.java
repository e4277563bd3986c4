/*
 * Gson-mapped taxi booking reply: an id plus the "confirmations" object, whose
 * "dispatchconfirmation" key holds the dispatch confirmation string.
 */
package com.gallavo.model.taxi;

import com.google.gson.annotations.SerializedName;

public class TaxiBooking {

    @SerializedName("id") public String id;
    @SerializedName("confirmations") public Confirmation confirmation;

    public static class Confirmation {

        @SerializedName("dispatchconfirmation") public String dispatchConfirmation;

        public Confirmation() {}
    }

    public TaxiBooking() {}
}
