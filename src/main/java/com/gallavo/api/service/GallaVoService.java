/*
 * Retrofit 1 declaration of the backend endpoints. Every method is asynchronous, returns nothing,
 * and hands the parsed reply or a RetrofitError to its Callback. Every call except createEvents is
 * a GET whose parameters come only from the passed map as query string entries; createEvents POSTs
 * its list as a JSON body. Most replies are wrapped in ApiResponse with the payload type as its
 * argument. Providers and route details use their own reply classes, which keep raw JSON and
 * convert it afterwards.
 */
package com.gallavo.api.service;

import com.gallavo.api.response.ApiResponse;
import com.gallavo.api.response.ProvidersResponse;
import com.gallavo.api.response.TransitResponse;
import com.gallavo.model.Configuration;
import com.gallavo.model.Profile;
import com.gallavo.model.fare.Taxi;
import com.gallavo.model.taxi.TaxiBooking;
import com.gallavo.model.taxi.TaxiEstimate;
import com.gallavo.model.taxi.TaxiStatus;
import com.gallavo.model.taxi.TaxiVehicle;
import com.gallavo.model.transit.RealTime;
import com.gallavo.model.transit.TransitRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.QueryMap;

public interface GallaVoService {

    @GET("/api/config/")
    void getConfiguration(@QueryMap HashMap<String, String> map, Callback<ApiResponse<Configuration>> callback);

    /*
     * Auth: Login
     */
    @GET("/api/auth/login/")
    void login(@QueryMap HashMap<String, String> map, Callback<ApiResponse<Profile>> callback);

    /*
     * Auth: Logout
     */
    @GET("/api/auth/logout/")
    void logout(@QueryMap HashMap<String, String> map, Callback<ApiResponse<Void>> callback);

    /*
     * Profile
     */
    @GET("/api/profile/")
    void getProfile(@QueryMap HashMap<String, String> map, Callback<ApiResponse<Profile>> callback);

    /*
     * Taxi Status
     */
    @GET("/api/taxi/status/")
    void taxiStatus(@QueryMap HashMap<String, String> map, Callback<ApiResponse<TaxiStatus>> callback);

    /*
     * Taxi vehicle list
     */
    @GET("/api/taxi/vehicles/")
    void taxiVehicles(@QueryMap HashMap<String, String> map,
                      Callback<ApiResponse<ArrayList<TaxiVehicle>>> callback);

    /*
     * Fare
     */
    @GET("/api/fare/taxi/")
    void getTaxiFare(@QueryMap HashMap<String, String> map,
                     Callback<ApiResponse<Taxi>> callback);
    /*
     * Taxi book on demand
     */
    @GET("/api/taxi/book/")
    void taxiBook(@QueryMap HashMap<String, String> map,
                   Callback<ApiResponse<TaxiBooking>> callback);

    /*
     * Taxi hail on demand
     */
    @GET("/api/taxi/hail/")
    void taxiHail(@QueryMap HashMap<String, String> map,
                  Callback<ApiResponse<TaxiBooking>> callback);

    /**
     * The estimate reply carries one TaxiEstimate as its payload, the same envelope shape as the
     * booking and hail calls above.
     */
    @GET("/api/taxi/estimate/")
    void taxiEstimate(@QueryMap HashMap<String, String> map,
                      Callback<ApiResponse<TaxiEstimate>> callback);

    /*
     * Taxi Cancel Booking
     */
    @GET("/api/taxi/cancel/")
    void taxiCancelBooking(@QueryMap HashMap<String, String> map, Callback<ApiResponse<Boolean>> callback);

    /*
     * Transit
     */

    @GET("/api/providers/")
    void getProviders(@QueryMap HashMap<String, String> map,
                      Callback<ProvidersResponse> callback);

    /**
     * The reply is not wrapped in ApiResponse. TransitResponse keeps result as a raw JsonObject,
     * and its process() must be called to get a Transit.
     */
    @GET("/api/transit/route/get-details/")
    void getRouteDetails(@QueryMap HashMap<String, String> map,
                      Callback<TransitResponse> callback);

    /**
     * The three schedule calls differ only in their path: one for a given date, one general, and
     * one for today. All their parameters come from the map.
     */
    @GET("/api/transit/schedule-info-date/")
    void getScheduleForDate(@QueryMap HashMap<String, String> map,
                            Callback callback);

    @GET("/api/transit/schedule-info/")
    void getSchedule(@QueryMap HashMap<String, String> map,
                     Callback callback);

    @GET("/api/transit/schedule-info-today/")
    void getScheduleForToday(@QueryMap HashMap<String, String> map,
                             Callback callback);

    /**
     * Real-time and route-data replies carry lists, so their ApiResponse payload is an ArrayList
     * of the element type.
     */
    @GET("/api/transit/real-time/")
    void getRealtime(@QueryMap HashMap<String, String> map,
                     Callback<ApiResponse<ArrayList<RealTime>>> callback);
    @GET("/api/transit/route-data/")
    void getRouteData(@QueryMap HashMap<String, String> map,
                      Callback<ApiResponse<ArrayList<TransitRoute>>> callback);

    /*
     * Add Credit card
     */
    @GET("/api/profile/add-credit-card/")
    void addCC(@QueryMap HashMap<String, String> map, Callback<ApiResponse<Profile.CreditCard>> callback);


    /*
     * Events
     */
    @POST("/api/events/create/")
    void createEvents(@Body List<HashMap> eventProps,
                      Callback<ApiResponse> callback);
}
