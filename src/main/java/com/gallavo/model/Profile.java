/*
 * Gson model of a user profile. It covers personal fields, ride and follower counts, driver
 * pricing fields and a nested payment profile holding saved cards. getName is the only derived
 * value: it joins the first and last names. Every other field is copied directly from the matching
 * JSON key.
 */
package com.gallavo.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Profile {

    /**
     * A saved card as the server describes it: a display image, the card type, the expiry date, a
     * token and a masked number, never the full number.
     */
    public static class CreditCard {
        @SerializedName("image")
        public String image;
        @SerializedName("type")
        public String type;
        @SerializedName("expiration_date")
        public String expirationDate;
        @SerializedName("token")
        public String token;
        @SerializedName("masked_number")
        public String maskedNumber;
    }

    /**
     * Payment profile linking the user to a customer id and the list of saved cards.
     */
    public static class BraintreeProfile {

        @SerializedName("credit_cards")
        public CreditCard[] creditCards;
        @SerializedName("customer_id")
        public String customerId;
    }

    @SerializedName("id")
    public int id;
    @SerializedName("email")
    public String email;
    @SerializedName("image_src")
    public String imageSrc;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("drivers_license")
    public String driversLicense;
    @SerializedName("insurance_name")
    public String insuranceName;
    @SerializedName("received_rides")
    public int receivedRides;
    @SerializedName("first_name")
    public String firstName;
    /**
     * The JSON key is "phone_number", but the field is named phone.
     */
    @SerializedName("phone_number")
    public String phone;
    @SerializedName("shared_rides")
    public int sharedRides;
    @SerializedName("summary")
    public String summary;
    @SerializedName("taxi_driver")
    public boolean taxiDriver;
    @SerializedName("following")
    public int following;
    @SerializedName("followers")
    public int followers;
    @SerializedName("driver_icon")
    public String driverIcon;
    @SerializedName("image")
    public String image;
    @SerializedName("braintree_profile")
    public BraintreeProfile braintreeProfile;
    @SerializedName("driver_payment")
    public String driverPayment;
    @SerializedName("suggested_donation")
    public String suggestedDonation;
    @SerializedName("company_name")
    public String companyName;
    @SerializedName("driver_flat_display")
    public String driverFlatDisplay;
    @SerializedName("driver_payment_display")
    public String driverPaymentDisplay;
    @SerializedName("driver_cpm")
    public String driverCPM;
    @SerializedName("driver_cpm_display")
    public String driverCPMDisplay;
    @SerializedName("driver_flat")
    public String driverFlat;

    /**
     * Adds a space only when both names are non-empty. First "X" with no last name gives "X",
     * first "X" with last "Y" gives "X Y", and two empty names give "".
     */
    public String getName() {
        String name = "";
        if (!TextUtils.isEmpty(firstName)) {name += firstName;};
        if (!TextUtils.isEmpty(lastName)) {if (!TextUtils.isEmpty(name)) {name += " ";} name += lastName;};
        return name;
    }
}
