/*
 * Collects the markers from each DataLoadedEvent into lists grouped by their type string, and
 * answers lookups by type, by radius around a point, or by distance from a point. The single
 * instance is built when the class loads, and its constructor registers it on the bus, so it
 * receives every load from then on. Each load appends to the lists and then posts
 * MarkersAvailableEvent. Static fields record the marker currently locked through
 * AnnotationLockedEvent.
 */
package com.gallavo.rider.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.gallavo.model.MapMarker;
import com.gallavo.rider.events.AnnotationLockedEvent;
import com.gallavo.rider.events.DataLoadedEvent;
import com.gallavo.rider.events.MarkersAvailableEvent;
import com.gallavo.util.BusProvider;
import com.gallavo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Marker manager maintains a collection of all markers.
 *
 */
public class MarkerManager {

    private static final MarkerManager s_this = new MarkerManager();
    /**
     * Lists keyed by MapMarker.type; onDataLoaded only appends, so a marker delivered in two loads
     * is stored twice.
     */
    HashMap<String, ArrayList<MapMarker>> mMarkers;


    public static MapMarker sLockedMapMarker = null;
    public static Marker sLockedMarker;
    public static boolean sMarkerLocked = false;

    private MarkerManager() {
        mMarkers = new HashMap<String, ArrayList<MapMarker>>();
        BusProvider.getInstance().register(this);
    }


    public static MarkerManager getInstance() {
        return s_this;
    }

    @com.squareup.otto.Subscribe
    public void onDataLoaded(DataLoadedEvent<MapMarker> event) {
        for (MapMarker m : event.getList()) {
            ArrayList<MapMarker> markers = mMarkers.get(m.type);
            if (markers == null) {
                markers = new ArrayList<MapMarker>();
                mMarkers.put(m.type, markers);
            }
            markers.add(m);
        }
        BusProvider.getInstance().post(new MarkersAvailableEvent());
    }

    public static boolean isMarkerLocked(){
        return sMarkerLocked;
    }

    @com.squareup.otto.Subscribe
    public void onAnnotationLock(AnnotationLockedEvent event){
        Marker m = event.getMarker();
        // The locked ride is replaced even when the event carries no marker; a null marker clears
        // only the flag and leaves sLockedMarker unchanged.
        sLockedMapMarker = event.getRide();

        if(m != null) {
            sMarkerLocked = true;
            sLockedMarker = m;
            if(!m.isInfoWindowShown()){
                m.showInfoWindow();
            }
        }else {
            sMarkerLocked = false;
        }
    }

    /**
     * Checks every type list and keeps the markers whose haversine distance from (lat, lng) is at
     * most radius, in whatever unit Utils.haversine returns.
     */
    public ArrayList<MapMarker> getMarkers(double lat, double lng, double radius) {
        ArrayList<MapMarker> result = new ArrayList<MapMarker>();
        Iterator it = mMarkers.keySet().iterator();
        String key;
        while (it.hasNext()) {
            key = (String) it.next();
            ArrayList<MapMarker> list = mMarkers.get(key);
            for (MapMarker m : list) {
                if (Utils.haversine(lat, lng, m.position.lat, m.position.lng) <= radius) {
                    result.add(m);
                }
            }
        }

        return result;

    }

    public ArrayList<MapMarker> getMarkersAsList(){
        Iterator it = mMarkers.keySet().iterator();
        String key;
        // A new list concatenating all types, in HashMap iteration order, so type groups come in
        // no fixed order.
        ArrayList<MapMarker> list = new ArrayList<MapMarker>();
        while (it.hasNext()) {
            key = (String) it.next();
            list.addAll(mMarkers.get(key));
        }
        return list;
    }

    public ArrayList<MapMarker> getMarkersByDistance(final LatLng point){
        ArrayList<MapMarker> list = getMarkersAsList();
        Collections.sort(list, new Comparator<MapMarker>() {
            @Override
            public int compare(MapMarker mapMarker, MapMarker mapMarker2) {
                // Distances are scaled by 1000 and their difference is cut to an int, so near ties
                // compare equal: 0.0012 and 0.0015 become 1.2 and 1.5, and (int)(-0.3) is 0.
                double radius = 1000d;
                double distance1 = Utils.haversine(mapMarker.position.lat, mapMarker.position.lng, point.latitude, point.longitude) * radius;
                double distance2 = Utils.haversine(mapMarker2.position.lat, mapMarker2.position.lng, point.latitude, point.longitude) * radius;
                return (int) (distance1 - distance2);

            }
        });
        return list;
    }

    public ArrayList<MapMarker> getMarkers(String type, double lat, double lng, double radius) {
        ArrayList<MapMarker> result = new ArrayList<MapMarker>();
        // An unknown type gives an empty result here, while getMarkers(String) returns null for
        // it.
        ArrayList<MapMarker> list = mMarkers.get(type);
        if(list != null) {
            for (MapMarker m : list) {
                if (Utils.haversine(lat, lng, m.position.lat, m.position.lng) <= radius) {
                    result.add(m);
                }
            }
        }

        return result;

    }

    public ArrayList<MapMarker> getMarkers(String type) {
        // Returns the stored list itself, so a caller that changes it changes the manager's
        // contents.
        return mMarkers.get(type);
    }
}
