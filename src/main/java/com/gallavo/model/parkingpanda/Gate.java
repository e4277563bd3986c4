/*
 * Gson-mapped gate record linking a gate id to a user id, transaction id and direction string.
 */
package com.gallavo.model.parkingpanda;

import com.google.gson.annotations.SerializedName;

public class Gate {
    @SerializedName("idGate")
    public long id;

    @SerializedName("idUser")
    public long userId;

    @SerializedName("idTransaction")
    public String transactionId;

    @SerializedName("GateDirection")
    public String direction;
}
