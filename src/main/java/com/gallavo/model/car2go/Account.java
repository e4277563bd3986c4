/*
 * Gson-mapped account record: a numeric id and a description, which toString prints inside braces.
 */
package com.gallavo.model.car2go;

import com.google.gson.annotations.SerializedName;

public class Account {
    @SerializedName("accountId") public long accountId;
    @SerializedName("description") public String description;

    @Override public String toString(){
        return "{ accountId: " + accountId + ", description: " + description + "}";
    }
}
