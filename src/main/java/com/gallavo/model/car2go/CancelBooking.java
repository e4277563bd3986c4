/*
 * Gson-mapped outcome of cancelling a booking: whether a fee applies, and the fee amount as text
 * with its currency.
 */
package com.gallavo.model.car2go;

import com.google.gson.annotations.SerializedName;

public class CancelBooking {
    @SerializedName("cancelFee") public String cancelFee;
    @SerializedName("cancelFeeExists") public boolean cancelFeeExists;
    @SerializedName("cancelFeeCurrency") public String cancelFeeCurrency;

}
