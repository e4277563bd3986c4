/*
 * Holds one transit agency as Gson reads it from JSON keys. Equality, hashing and ordering all go
 * by id alone, so two agencies with the same id but different names count as one.
 */
package com.gallavo.model.transit;

import com.google.gson.annotations.SerializedName;

public class Agency implements Comparable<Agency> {

    @SerializedName("agency_id")
    public String id;

    @SerializedName("agency_name")
    public String name;

    @SerializedName("agency_url")
    public String url;

    @SerializedName("agency_timezone")
    public String timezone;

    @SerializedName("agency_lang")
    public String language;

    @SerializedName("agency_phone")
    public String phone;

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Agency)) {
            return false;
        }
        return id.equals(((Agency)obj).id);
    }

    @Override
    public int hashCode() {
        // Agencies equal by id hash alike.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int compareTo(Agency other) {
        if (other == null) return 1;
        return id.compareTo(other.id);
    }

    @Override
    public String toString() {
        // Gives the url, not the name, so string output and logs show the agency's link.
        return url;
    }
}
