/*
 * Gson-mapped booking that nests the account, booking position, reservation time and vehicle
 * models; toString builds its text from each nested object's own toString.
 */
package com.gallavo.model.car2go;

import com.google.gson.annotations.SerializedName;

public class Booking {
    @SerializedName("account") public Account account;
    @SerializedName("bookingId") public long bookingId;
    /**
     * The JSON key is all lowercase, unlike the camel-case Java field, so the annotation must keep
     * this exact spelling.
     */
    @SerializedName("bookingposition") public Position bookingPosition;
    @SerializedName("reservationTime") public Time reservationTime;
    @SerializedName("vehicle") public Vehicle vehicle;

    @Override public String toString(){
        return "{account: "+account+",bookingId: "+bookingId+", bookingposition: " + bookingPosition + ", reservationTime: "+
                reservationTime + ", vehicle: " + vehicle + "}";
    }
}
