/*
 * Holds a search position and a per-provider marker cap. getMarkers takes the MarkerManager
 * singleton's markers in the order getMarkersByDistance returns for that position and groups them
 * by provider_id. Each group keeps non-transit markers only while it is below the cap, and the
 * groups are then joined into one list. The radius is stored at construction alongside these
 * values.
 */
package com.gallavo.rider.events;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.model.MapMarker;
import com.gallavo.rider.data.MarkerManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DisplayMarkersEvent {
    private LatLng mPosition;
    private int mRadius;
    private int mMarkersPerProvider;

    /**
     * A cap (mpp) of 0 keeps only transit markers.
     */
    public DisplayMarkersEvent(double lat, double lng, int radius, int mpp) {
        mPosition = new LatLng(lat, lng);
        mRadius = radius;
        mMarkersPerProvider = mpp;
    }

    public ArrayList<MapMarker> getMarkers() {
        ArrayList<MapMarker> list = new ArrayList<MapMarker>();
        HashMap<String, ArrayList<MapMarker>> map = new HashMap<String, ArrayList<MapMarker>>();

        MarkerManager mgr = MarkerManager.getInstance();
        ArrayList<MapMarker> markers = mgr.getMarkersByDistance(mPosition);
        for (int i = 0; i < markers.size(); i++) {
            MapMarker marker = markers.get(i);
            ArrayList<MapMarker> l = map.get(marker.provider_id);
            if (l == null) {
                l = new ArrayList<MapMarker>();
                map.put(marker.provider_id, l);
            }
            // transit markers are never limited per provider
            if (marker.isTransit() || l.size() < mMarkersPerProvider) {
                l.add(marker);
            }
        }

        // Groups are joined in HashMap key order, so the result is not sorted by distance overall;
        // only within each provider is the distance order kept.
        for (String key : map.keySet()) {
            list.addAll(map.get(key));
        }
        return list;
    }
}
