/*
 * Retrofit 1 declarations for three Google Maps web service calls: directions, distance matrix and
 * place details. The first two take params that are already URL-encoded, because @EncodedQueryMap
 * and @EncodedQuery pass values unescaped, plus a separate signature query value. Place details
 * takes plain params that Retrofit encodes itself.
 */
package com.gallavo.api.service;

import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.google.directions.DistanceDuration;
import com.gallavo.model.google.places.PlacesDetails;
import com.gallavo.model.google.places.PlacesDetailsApiResponse;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.EncodedQuery;
import retrofit.http.EncodedQueryMap;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public interface GoogleService {

    @GET("/maps/api/directions/json")
    void getDirections(@EncodedQueryMap HashMap<String, String> params,
                       @EncodedQuery("signature") String signature,
                       Callback<Directions> callback);


    @GET("/maps/api/distancematrix/json")
    void getDistanceDuration(@EncodedQueryMap HashMap<String, String> params,
                             @EncodedQuery("signature") String signature,
                             Callback<DistanceDuration> callback);

    @GET("/maps/api/place/details/json")
    void getPlacesDetails(@QueryMap HashMap<String, String> params,
                          Callback<PlacesDetailsApiResponse<PlacesDetails>> callback);

}
