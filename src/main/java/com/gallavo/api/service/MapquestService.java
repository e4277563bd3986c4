/*
 * Retrofit 1 declaration of a MapQuest route-matrix call: a POST whose parameters travel only in
 * the query string.
 */
package com.gallavo.api.service;

import com.gallavo.model.mapquest.DistanceDuration;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.POST;
import retrofit.http.QueryMap;

public interface MapquestService {

    @POST("/directions/v2/routematrix")
    void getRouteMatrix(@QueryMap HashMap<String, String> params,
                       Callback<DistanceDuration> callback);

}
