/*
 * Builds a Transit for one stop from the JSON object of a route-details reply, reading it field by
 * field rather than with one Gson call. Top-level keys fill type, stop id, position and stop. Each
 * element of "routes" becomes a Route whose fields are read through two helpers that return null
 * for a missing or unreadable key. A failure outside the helpers is logged, and the Transit is
 * returned with whatever was filled so far.
 */
package com.gallavo.api.response;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.gallavo.model.MapMarker;
import com.gallavo.model.transit.Agency;
import com.gallavo.model.transit.Fare;
import com.gallavo.model.transit.Route;
import com.gallavo.model.transit.RouteDetails;
import com.gallavo.model.transit.Stop;
import com.gallavo.model.transit.Transit;

import java.util.ArrayList;
import java.util.HashMap;

public class TransitResponse {

    private static final String TAG = TransitResponse.class.getSimpleName();

    public boolean success;

    public JsonObject result;

    public Transit process() {
        Transit transit = new Transit();
        try {
            Gson gson = new Gson();
            // routes is set before any parsing, so the returned Transit has a list even when
            // parsing fails below.
            transit.routes = new ArrayList<Route>();

            transit.type = safegetString(result, "type");
            transit.stopId = safegetString(result, "stop_id");
            transit.position = safegetObject(gson, result, "position", MapMarker.Position.class);
            transit.stop = safegetObject(gson, result, "stop", Stop.class);

            // getAsJsonArray gives null when "routes" is absent, so size() throws and the catch
            // ends parsing with routes left empty. A null result already throws in safegetObject
            // above, because has() runs outside that helper's try.
            JsonArray array = result.getAsJsonArray("routes");
            for (int i = 0; i < array.size(); i++) {
                JsonObject r = array.get(i).getAsJsonObject();
                Route route = new Route();

                route.route = safegetObject(gson, r, "route", RouteDetails.class);
                route.fare = safegetObject(gson, r, "fare", Fare.class);
                route.stopKeyName = safegetString(r, "stop_key_name");
                route.blockId = safegetString(r, "block_id");
                // getClass() on a new HashMap yields plain HashMap.class, so the String type
                // arguments are erased and never reach Gson. The same holds for departure_times
                // below.
                route.service = safegetObject(gson, r, "service", new HashMap<String,String>().getClass());
                route.id = safegetString(r, "route_id");
                route.wheelchairAccessible = safegetString(r, "wheelchair_accessible");
                route.agency = safegetObject(gson, r, "agency", Agency.class);
                route.departureTimes = safegetObject(gson, r, "departure_times", new HashMap<String,String>().getClass());
                route.directionId = safegetString(r, "direction_id");
                route.headsign = safegetString(r, "trip_headsign");
                route.shapeId = safegetString(r, "shape_id");
                route.serviceId = safegetString(r, "service_id");
                route.tripShortName = safegetString(r, "trip_short_name");
                route.fareAttributes = safegetObject(gson, r, "fare_attributes", Fare.Attributes.class);

                transit.routes.add(route);
            }
        } catch (Exception e) {
            Log.d(TAG, "unexpected: ", e);
            Log.d(TAG, "json: " + result);
        }

        return transit;
    }

    <T> T safegetObject(Gson gson, JsonObject obj, String key, Class<T> clz) {
        // Returns null both when the key is absent and when Gson cannot convert its value; only
        // the second case is logged. obj must not be null, since has() is called outside the try.
        if (obj.has(key)) {
            try {
                return gson.fromJson(obj.get(key), clz);
            } catch (Exception e) {
                Log.d(TAG, "unexpected exception: ", e);
            }
        }

        return null;
    }

    /**
     * Returns null for a missing key. It also logs and returns null when the value cannot be read
     * as a string, such as a nested object, an array or a JSON null. A null obj is caught the same
     * way.
     */
    String safegetString(JsonObject obj, String key) {
        try {
            if (obj.has(key)) {
                return obj.get(key).getAsString();
            }
        } catch (Exception e) {
            Log.d(TAG, "unexpected exception: ", e);
        }
        return null;
    }
}
