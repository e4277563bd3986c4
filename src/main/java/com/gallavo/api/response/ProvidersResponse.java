/*
 * Turns the raw result array of a providers reply into map markers, choosing a model class for
 * each element from its "type" field and the given configuration. An element without "type" counts
 * as transit. Transit elements are parsed as Transit, post-processed and given providers. Other
 * types use their provider's model class, or plain MapMarker when no provider or model matches. A
 * bad element is logged and skipped so the rest still load.
 */
package com.gallavo.api.response;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.gallavo.model.Configuration;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.transit.Transit;

import java.util.ArrayList;

public class ProvidersResponse {

    private static final String TAG = ProvidersResponse.class.getSimpleName();

    public boolean success;

    public JsonArray result;


    public ArrayList<MapMarker> getList(Configuration config) {
        ArrayList<MapMarker> list = new ArrayList<MapMarker>();
        // A failed or empty reply gives an empty list; the method never returns null.
        if (!success || result == null)
            return list;

        Gson gson = new Gson();
        try {
            for (int i = 0; i < result.size(); i++) {
                JsonObject obj = result.get(i).getAsJsonObject();
                String type;
                if (obj.has("type")) {
                    type = obj.get("type").getAsString();
                }
                else {
                    type = "transit";
                }
                // The inner try drops one malformed element and goes on with the next. A
                // non-object element fails before this point, at getAsJsonObject, and the outer
                // catch ends the loop, returning what was collected so far.
                try {
                    if ("transit".equals(type)) {
                        Transit transit = gson.fromJson(obj, Transit.class);
                        transit.postProcess();
                        transit.setProviders(config);
                        list.add(transit);
                    }
                    else {
                        if (config != null) {
                            Provider provider = config.getProvider(type);
                            if (provider != null && provider.getModel() != null) {
                                MapMarker m = gson.fromJson(obj, provider.getModel());
                                m.setProvider(provider);
                                list.add(m);
                                // continue skips the fallback below, which would otherwise add the
                                // same element a second time as a plain MapMarker.
                                continue;
                            }
                        }

                        Log.e(TAG, "unexpected: config=" + (config != null ? config.providers : null) + ", type=" + type);
                        // Reached when config is null, the type has no provider, or the provider
                        // has no model. The element is still added, but with no provider set on
                        // it.
                        list.add(gson.fromJson(obj, MapMarker.class));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "unexpected: " + e + ", json: " + obj.toString());
                }
            }
        } catch ( Exception e) {
            Log.e(TAG, "unexpected: " + e);
        }
        return list;
    }
}
