/*
 * Gson-mapped user account record. Each field reads the capitalized JSON key given in its
 * SerializedName annotation, so renaming a Java field leaves parsing unchanged, but changing a key
 * string breaks it. Primitive fields stay 0 or false when their key is absent.
 */
package com.gallavo.model.parkingpanda;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("idUser")
    public long id;

    @SerializedName("FirstName")
    public String firstName;

    @SerializedName("LastName")
    public String lastName;

    @SerializedName("Password")
    public String password;

    @SerializedName("MustChangePassword")
    public boolean mustChangePassword;

    @SerializedName("CompanyNames")
    public String[] companyNames;

    @SerializedName("NumberOfLocations")
    public long numberOfLocations;

    @SerializedName("SmsNotification")
    public boolean smsNotification;

    @SerializedName("Email")
    public String email;

    @SerializedName("Phone")
    public String phone;

    @SerializedName("FacebookID")
    public String facebookId;
}
