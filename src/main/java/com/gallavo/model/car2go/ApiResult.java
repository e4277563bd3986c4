/*
 * Gson-mapped status block of an API reply: a numeric code with its text description.
 */
package com.gallavo.model.car2go;

import com.google.gson.annotations.SerializedName;

public class ApiResult {
    @SerializedName("code") public int code;
    @SerializedName("description") public String description;

    public boolean success() {
        // Code zero counts as success; any other code, positive or negative, is a failure.
        return code == 0;
    }

    @Override public String toString(){
        return description;
    }
}
