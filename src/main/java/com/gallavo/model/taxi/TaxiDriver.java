/*
 * Gson-mapped taxi driver holding only a string id and a name.
 */
package com.gallavo.model.taxi;

import com.google.gson.annotations.SerializedName;

public class TaxiDriver {

    @SerializedName("id") public String id;
    @SerializedName("name") public String name;

    public TaxiDriver() {}
}
