package com.gallavo.rider.data;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.google.android.gms.maps.model.LatLng;
import com.gallavo.model.Configuration;
import com.gallavo.model.MapMarker;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.RideShareProvider;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.model.trip.DirectedGraph;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.trips.TransitTrip;
import com.gallavo.rider.events.DataLoadedEvent;
import com.gallavo.rider.events.DisplayRideListFragmentEvent;
import com.gallavo.rider.events.StartEndSelectedEvent;
import com.gallavo.util.AsyncCallback;
import com.gallavo.util.BusProvider;
import com.gallavo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Listens to StartEndSelectedEvent for the start and end points which are set as nodes
 * in this graph. The DataLoadedEvent adds nodes around the start and end points.
 * Edges are then create between the new nodes and the start and end points.
 */
public class GraphController extends DirectedGraph<MapMarker>{
    private static final String TAG = "GraphController";
    public EdgeController edgeController;
    /**
     * Created by the first getInstance(Activity) call. Until then getInstance() returns null.
     */
    private static GraphController s_instance;

    //Nodes of the graph keyed by their id
    public HashMap<String, MapMarker> nodeHashMap = new HashMap<String, MapMarker>();

    private Context mContext;

    private MapMarker startMarker;
    private MapMarker endMarker;

    private GraphController(Activity context) {
        mContext = context;
        this.edgeController = new EdgeController(this, context);
    }

    /**
     * The first call creates the instance; each call points it at the caller's activity, so a
     * recreated activity replaces the destroyed one.
     */
    public synchronized static GraphController getInstance(Activity context) {
        if(s_instance == null) {
            s_instance = new GraphController(context);
        }
        s_instance.mContext = s_instance.edgeController.mContext = context;

        return s_instance;
    }

    /**
     * The stored context is cast to MainActivity, so the instance must first be created from a
     * MainActivity or this throws ClassCastException.
     */
    public Configuration getConfig() {
        MainActivity mainActivity = (MainActivity) mContext;
        return mainActivity.getConfig();
    }

    public static GraphController getInstance() {
        return s_instance;
    }


    /**
     * Each mode except transit and walking is linked in two passes: nearest markers to the start,
     * then nearest markers to the end. edgesAdded carries over between the passes and across
     * modes.
     */
    @Subscribe
    public void onDataLoaded(DataLoadedEvent<MapMarker> event) {
        ArrayList<MapMarker> markers = event.getList();
        boolean edgesAdded = false;
        //Kept across modes; only biking and parking compute a new value
        ArrayList<MapMarker> markerNearEnd = null;
        // The order of TransportMode.values() matters here, because markerNearEnd is only
        // recomputed for biking and parking.
        for (TransportMode mode : TransportMode.values()) {
            if (mode.equals(TransportMode.TRANSIT) ||
                    mode.equals(TransportMode.WALKING)) {
                continue;
            }

            if (getNodeById("start") != null) {
                if (mode.equals(TransportMode.PARKING)) {
                    // Skip creating parking edges.
                } else {
                    //Get all markers for the current mode
                    ArrayList<MapMarker> markersByType = getMarkerByType(markers, mode);

                    //What to do with previously added nodes?
                    Set<MapMarker> storedMarkers = getOutBoundNodesFromStart();
                    // Nodes already linked from the start with the same mode compete again with
                    // the newly loaded markers, so the nearest set is chosen from both.
                    for (MapMarker m : storedMarkers) {
                        if (mode == m.getTransportMode()) {
                            markersByType.add(m);
                        }
                    }
                    //Get the closest markers
                    int count = 3;
                    // Biking keeps the 10 nearest stations to the start; every other mode keeps 3.
                    if(mode == TransportMode.BIKING){
                        count = 10;
                    }
                    ArrayList<MapMarker> markerNearStart = getNearest(getStartMarker(), markersByType, count);
                    Log.d(TAG, "Markers Near Start: mode "+ mode +" "+markerNearStart);
                    if (markerNearStart != null) {
                        //Add the markers to the graph as edges
                        edgesAdded = addEdges(markerNearStart, edgesAdded);

                        //Add an edge from start to each markerNearStart
                        //TODO: Move this to its own method.
                        if (edgesAdded) {
                        //Edges to Walking nodes to start point
                            ArrayList<MapMarker> mapMarkerArrayList = new ArrayList<MapMarker>();
                            mapMarkerArrayList.add(getStartMarker());
                            // Walking edges run from the start to each chosen marker. No listener
                            // is attached.
                            edgeController.setEdgeValues(mapMarkerArrayList, markerNearStart, TransportMode.WALKING,null);
                        }
                    }

                }
            }

            //To get the edges to the nearest stations to the end point.
            if (getNodeById("end") != null) {
                //If there are markers and we have an end point
                Log.d(TAG, "Markers Near End: mode "+ mode +" "+markerNearEnd);
                ArrayList<MapMarker> markersByType = getMarkerByType(markers, mode);
                if (markersByType != null) {
                    // Biking keeps the single nearest marker to the end and parking keeps 3. Any
                    // other mode reuses the list left by an earlier mode.
                    if (mode.equals(TransportMode.BIKING)) {
                        markerNearEnd = getNearest(getEndMarker(), markersByType, 1);
                    } else if (mode.equals(TransportMode.PARKING)) {
                        markerNearEnd = getNearest(getEndMarker(), markersByType, 3);
                    }
                    //Add the markers to the graph as nodes and create edges from start
                    if (markerNearEnd != null) {
                        if (mode.equals(TransportMode.BIKING) ||
                                mode.equals(TransportMode.PARKING)) {
                            //Edges from start to bike share nodes
                            edgesAdded = addEdges(markerNearEnd, edgesAdded);
                        }

                        // An empty list adds no walking edges to the end.
                        if (markerNearEnd.size() > 0) {
                            //Edges to Walking nodes to end point
                            ArrayList<MapMarker> mapMarkerArrayList = new ArrayList<MapMarker>();
                            mapMarkerArrayList.add(getEndMarker());
                            edgeController.setEdgeValues(markerNearEnd, mapMarkerArrayList, TransportMode.WALKING,null);
                        }

                    }
                }
            }
        }

        // The loading monitor is only set up once both endpoints exist.
        if(getNodeById("start") != null && getNodeById("end") != null){
            edgeController.setUpLoadingMonitor();
        }
    }

    /**
     * Add markers to the graph as nodes and create edges from start to each node.
     */
    public boolean addEdges(ArrayList<MapMarker> mapMarkers, boolean edgesAdded) {
        return edgeController.addEdges(mapMarkers, edgesAdded);
    }

    /**
     * Get the nodes outbound from the start marker
     */
    public Set<MapMarker> getOutBoundNodesFromStart() {
        return getOutboundNodes(getStartMarker());
    }

    /**
     * Created on first use and then reused, so the same object stays the start marker across
     * removal and re-selection.
     */
    public synchronized MapMarker getStartMarker() {
        if(startMarker == null){
            startMarker = MapMarker.createStartMarker();
        }
        return startMarker;
    }

    public synchronized MapMarker getEndMarker() {
        if(endMarker == null){
            endMarker = MapMarker.createEndMarker();
        }
        return endMarker;
    }

    @Subscribe
    public void setStartEndMarker(StartEndSelectedEvent event){
        switch (event.getAction()){
            case START_SET:
                 //Add the pin that was set on the map, clear edges and remove old marker
                setStartMarkerNode(event.getPosition(), event.getAddress());
                //Get nodes
                AsyncCallback callback = null;
                // The ride list is shown only when the other endpoint is already set.
                if(getNodeById("end") != null) {
                    BusProvider.getInstance().post(new DisplayRideListFragmentEvent(event.getEvent()));
                }
                Utils.getMarkersNearTarget(event.getPosition(), null, callback);
                break;
            case END_SET:
                //Add the pin that was set on the map, replacing the old end marker.
                setEndMarkerNode(event.getPosition(), event.getAddress());
                //Get nodes
                callback = null;
                // Direct start-to-end edges are added only here, once both endpoints exist.
                if(getNodeById("start") != null){
                    BusProvider.getInstance().post(new DisplayRideListFragmentEvent(event.getEvent()));
                    addGenericEdges(startMarker, endMarker);
                }
                // Only these marker types are requested around the end point, while the start
                // request passes null.
                Integer[] driveTypes = { 3, 4 };
                Utils.getMarkersNearTarget(event.getPosition(), driveTypes, callback);

                break;
            case START_REMOVED:
                //Remove the pin that was set on the map. Also remove edges and nodes.
                if(getNodeById("start") != null) {
                    // Removing an endpoint clears every edge value and direction, including those
                    // unrelated to that endpoint.
                    removeNode(getNodeById("start"));
                    edgeController.edgeValues.clear();
                    edgeController.edgeDirections.clear();
                }
                break;
            case END_REMOVED:
                //Remove the pin that was set on the map. Also remove edges and nodes.
                if(getNodeById("end") != null) {
                    removeNode(getNodeById("end"));
                    edgeController.edgeDirections.clear();
                    edgeController.edgeValues.clear();
                }
                break;
        }
    }

    /**
     * Three direct start-to-end edges are added whatever markers were loaded, so walking, biking
     * and driving always have a candidate route.
     */
    public void addGenericEdges(MapMarker startMarker, MapMarker endMarker) {
        //Add generic Nodes and make edges of them.
        //Driving goes there by car
        edgeController.addEdge(startMarker, endMarker, TransportMode.WALKING);
        edgeController.addEdge(startMarker, endMarker, TransportMode.BIKING);
        edgeController.addEdge(startMarker, endMarker, TransportMode.DRIVING);
    }

    /**
     * Set the endpoint node
     */
    public void setEndMarkerNode(LatLng position, String address){
        // Removing the old end first also drops its non-endpoint neighbours and cached directions.
        // The same marker object is then moved and re-added.
        if(getNodeById("end") != null) {
            removeNode(getNodeById("end"));
        }
        endMarker = getEndMarker();
        endMarker.setType("end");
        endMarker.setMarkerId("end");
        endMarker.setPosition(position);
        endMarker.setAddress(address);
        addNode(endMarker);
    }

    /**
     * Set the start point node
     */
    public void setStartMarkerNode(LatLng position, String address) {
        if(getNodeById("start") != null) {
            removeNode(getNodeById("start"));
        }
        startMarker = getStartMarker();
        startMarker.setType("start");
        startMarker.setMarkerId("start");
        startMarker.setPosition(position);
        startMarker.setAddress(address);
        addNode(startMarker);
    }

    /**
     * Get the nodes outbound from the start node
     */
    public Set<MapMarker> getNodesFromStart(){
        return getOutboundNodes(getNodeById("start"));
    }

    /**
     * Markers with a null id are ignored. Neighbours that are not the start or end leave only the
     * id lookup; only m itself is passed to super.removeNode.
     */
    @Override
    public void removeNode(MapMarker m) {
        if (m.getId() != null) {
            nodeHashMap.remove(m.getId());

            //getting outbound nodes from the node and removing them from the node
            Set<MapMarker> childs = this.getOutboundNodes(m);
            if (childs != null) {
                for (MapMarker mm : childs) {
                    //Removing outbound nodes other than a different start or end marker
                    if ((!mm.isStart() && !mm.isEnd()) || m == mm) {
                        nodeHashMap.remove(mm.getId());
                    }
                }
            }

            //getting inbound nodes and removing them from the node
            childs = this.getInboundNodes(m);
            if (childs != null) {
                for (MapMarker mm : childs) {
                    //Removing inbound nodes other than a different start or end marker
                    if ((!mm.isStart() && !mm.isEnd()) || m == mm) {
                        nodeHashMap.remove(mm.getId());
                    }
                }
            }

            // Matching keys are collected first and removed afterwards, so the key set is never
            // changed while it is being iterated.
            synchronized (edgeController.edgeDirectionsLock) {
                ArrayList<EdgeController.MarkerPairMode> containsNodeList = new ArrayList<EdgeController.MarkerPairMode>();
                for (EdgeController.MarkerPairMode mpm : edgeController.edgeDirections.keySet()) {
                    if (mpm.contains(m)) {
                        containsNodeList.add(mpm);
                    }
                }

                for (EdgeController.MarkerPairMode mode : containsNodeList) {
                    edgeController.edgeDirections.remove(mode);
                }
            }
            super.removeNode(m);
        }
    }

    @Override
    public void addNode(MapMarker m) {
        // A marker without an id is added nowhere. A second marker with the same id replaces the
        // lookup entry.
        if (m.getId() != null) {
            nodeHashMap.put(m.getId(), m);
            super.addNode(m);
        }
    }

    /**
     * Returns null when absent. Looking up "start" and "end" is how the class tests whether an
     * endpoint is set.
     */
    public MapMarker getNodeById(String key) {
        if (nodeHashMap.containsKey(key)) {
            return nodeHashMap.get(key);
        }
        return null;
    }

    @Override
    public synchronized Set<MapMarker> getOutboundNodes(MapMarker m) {
        // Returns a copy, so callers can add or remove nodes while iterating the result.
        HashSet<MapMarker> set = new HashSet();
        Set<MapMarker> original = super.getOutboundNodes(m);
        set.addAll(original);
        return set;
    }

    @Override
    public synchronized Set<MapMarker> getInboundNodes(MapMarker m) {
        HashSet<MapMarker> set = new HashSet();
        Set<MapMarker> original = super.getInboundNodes(m);
        set.addAll(original);
        return set;
    }


    public Directions getEdgeDirections(MapMarker m1, MapMarker m2, TransportMode tm) {
        return edgeController.getEdgeDirections(m1, m2, tm);
    }

    /**
     * Get all good nodes based on TransportModes
     */

    public ArrayList<MapMarker> getNodesByTypeFromStart(TransportMode mode) {
        // Uses the lazily created start marker, so this never passes null, unlike
        // getNodesFromStart.
        Set<MapMarker> nodes = getOutboundNodes(getStartMarker());
        ArrayList<MapMarker> nodeList = new ArrayList<MapMarker>();
        for (MapMarker node : nodes) {
            if (mode.equals(node.getTransportMode())) {
                nodeList.add(node);
            }
        }
        return nodeList;
    }

    /**
     * Get the nodes of the given mode inbound to the end marker.
     */
    public ArrayList<MapMarker> getNodesByTypeFromEnd(TransportMode mode) {
        Set<MapMarker> nodes = getInboundNodes(getEndMarker());
        ArrayList<MapMarker> nodeList = new ArrayList<MapMarker>();
        for (MapMarker node : nodes) {
            if (mode.equals(node.getTransportMode())) {
                nodeList.add(node);
            }
        }
        return nodeList;
    }

    /**
     * Get all good nodes based on TransportModes
     */
    public ArrayList<MapMarker> getMarkerByType(ArrayList<MapMarker> markers, TransportMode mode) {
        //Get all markers for the current mode
        ArrayList<MapMarker> nodeList = new ArrayList<MapMarker>();
        // A marker whose mode is null never matches. The result is empty, not null, when nothing
        // matches.
        for (MapMarker node : markers) {
            if (mode.equals(node.getTransportMode())) {
                nodeList.add(node);
            }
        }
        return nodeList;
    }

    /**
     * Get markers that are closest to a selected marker.
     */
    public ArrayList<MapMarker> getNearest(MapMarker mapMarker, ArrayList<MapMarker> markers, int k) {
        //Record all distances from the specified marker.
        ArrayList<Ride> nodeList = new ArrayList<Ride>();
        //Create the comparator to compare the node proximity.
        Ride r;
        DistanceComparator comparator = new DistanceComparator();

        // Distances come from Utils.haversine, so k is applied after ranking by that measure.
        for (MapMarker tmp : markers) {
            r = new Ride(tmp, tmp.getTransportMode(), Utils.haversine(mapMarker, tmp));
            nodeList.add(r);
        }

        //Sort in order of proximity to the specified marker.
        Collections.sort(nodeList, comparator);

        //Markers ordered from closest to farthest.
        List<Ride> sortedNodeList;

        //Return only k values
        if (nodeList.size() > k) {
            // For example, distances 0.5, 0.1 and 0.3 with k = 2 yield the markers at 0.1 and 0.3.
            // A k above the list size returns every marker, and an empty input returns an empty
            // list.
            sortedNodeList = (nodeList.subList(0, k));
        } else {
            sortedNodeList = nodeList;
        }

        ArrayList<MapMarker> sortedMarkers = new ArrayList<MapMarker>();
        for(Ride node : sortedNodeList){
            sortedMarkers.add(node.mapMarker);
        }
        return sortedMarkers;
    }

    /**
     * Class to hold the paired transport mode node with its distance from the start/end point.
     */
    class Ride {
        public MapMarker mapMarker;
        public TransportMode mode;
        public double distance;

        public Ride(MapMarker mapMarker, TransportMode mode, double distance) {
            this.mapMarker = mapMarker;
            this.mode = mode;
            this.distance = distance;
        }
    }

    /**
     * Compares two nodes for proximity to the specified node.
     */
    public class DistanceComparator implements Comparator<Ride> {
        // Overriding the compare method to sort Ride associated with a MapMarker for different TransportModes
        @Override
        public int compare(Ride m1, Ride m2) {
            // Double.compare orders NaN consistently, so the sort's contract holds for any
            // distance value.
            return Double.compare(m1.distance, m2.distance);
        }
    }


    //Keeps only the three nodes nearest to m1 for each TransportMode
    public void sortNodesByTypeAndDistance(MapMarker m1) {
        //For each TransportMode
        for (TransportMode mode : TransportMode.values()) {
            //Get the nodes related to that TransportMode
            ArrayList<MapMarker> markers = getNodesByTypeFromStart(mode);
            //Get the top three markers
            ArrayList<MapMarker> sortedMarkers = getNearest(m1, markers, 3);
            // Every start-linked node of the mode is removed, which also drops its neighbours from
            // the lookup. The nearest three come back as nodes only, and no edges are created
            // here.
            removeNodes(markers);
            addNodes(sortedMarkers);
        }
    }

    private void removeNodes(ArrayList<MapMarker> markers) {
        for (MapMarker m : markers) {
            this.removeNode(m);
        }
    }

    private void addNodes(ArrayList<MapMarker> markers) {
        for (MapMarker m : markers) {
            this.addNode(m);
        }
    }

    public HashSet<GallaVoTrip> getAllTrips() {
        HashSet<GallaVoTrip> trips = new HashSet<GallaVoTrip>();
        // Without both endpoints an empty set is returned and no distance matrix call is made.
        if(getNodeById("start") != null && getNodeById("end") != null) {

            LinkedList<MapMarker> visited = new LinkedList();
            visited.add(getNodeById("start"));
            // Generic single-leg trips are always offered for walking, biking and driving, next to
            // the multi-leg trips found by the walk below.
            trips.add(getGenericTrip(TransportMode.WALKING));
            trips.add(getGenericTrip(TransportMode.BIKING));
            trips.add(getGenericTrip(TransportMode.DRIVING));

            breadthFirst(trips, visited);

            //Taxi and ride share providers point to the start node
            Set<MapMarker> taxis = getInboundNodes(getNodeById("start"));

            if (taxis != null && taxis.size() > 0) {
                visited.clear();
                for (MapMarker taxi : taxis) {
                    // Only taxi and ride share providers pointing into the start become trips,
                    // each as provider, start, end.
                    if (taxi instanceof TaxiProvider || taxi instanceof RideShareProvider) {
                        ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
                        markers.add(taxi);
                        markers.add(getNodeById("start"));
                        markers.add(getNodeById("end"));
                        trips.add(GallaVoTrip.create(taxi.getTransportMode(), markers, this, mContext));
                    } else {
                        Log.d(TAG, "taxi? " + taxi);
                    }
                }
            } else {
                Log.d(TAG, "NO TAXI!");
            }

            HashMap<TransportMode, MapMarkerListPair> pairs = new HashMap<TransportMode, MapMarkerListPair>();

            pairs.put(TransportMode.WALKING, new MapMarkerListPair());
            pairs.put(TransportMode.BIKING, new MapMarkerListPair());
            pairs.put(TransportMode.DRIVING, new MapMarkerListPair());

            Log.d(TAG, "COLLECTING PAIRS");

            // Transit trips add no distance matrix pairs.
            for(GallaVoTrip trip : trips) {
                if(!(trip instanceof TransitTrip)) {
                    trip.collectDistanceMatrixPairs(pairs);
                }
            }

            // The modes are fetched one after another, with 100 ms between calls.
            ThrottledDistanceMatrixCall call = new ThrottledDistanceMatrixCall(pairs, 100);
            call.fetch();
        }

        return trips;
    }

    public GallaVoTrip getGenericTrip(TransportMode mode) {
        // Requires the end node; called before it is set, end is null and this throws
        // NullPointerException.
        MapMarker end = getNodeById("end");
        // The generic second marker sits at the end's position and carries its address, so the
        // trip is start followed by a mode-named copy of the end.
        MapMarker startMarkerWithMode = MapMarker.createGenericMarker(mode.getName(),
                                                                      end.getPosition());
        startMarkerWithMode.setAddress(end.getAddress());
        ArrayList<MapMarker> markerList = new ArrayList<MapMarker>();
        markerList.add(getNodeById("start"));
        markerList.add(startMarkerWithMode);
        GallaVoTrip genericTrip = GallaVoTrip.createTrip(markerList, this, mContext);
        return genericTrip;
    }


    //Get all trips between start and end, and return them for all modes as rides
    public void breadthFirst(HashSet<GallaVoTrip> trips, LinkedList<MapMarker> visited) {

            // Recursive depth-first walk along outbound edges. visited holds the current path and
            // is restored before returning.
            Set<MapMarker> nodes = getOutboundNodes(visited.getLast());
            for (MapMarker node : nodes) {
                // Only the end node passes this test, and a node already on the path is skipped.
                if (visited.contains(node) || !node.equals(getNodeById("end"))) continue;
                visited.add(node);

                // Direct start-to-end paths are not recorded here. For example, start, A, end has
                // size 3 and becomes a trip, while start, end has size 2 and is skipped.
                if (visited.size() > 2) {
                    //Insert the trip in the appropriate TransportMode list
                    //assuming two diff stations aren't related by 2 diff modes of travel here
                    ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
                    for (MapMarker l : visited) {
                        markers.add(l);
                    }
                    //Add appropriate trip here
                    GallaVoTrip trip = GallaVoTrip.createTrip(markers, this, mContext);
                    trips.add(trip);
                }

                visited.removeLast();
                break;
            }

            for (MapMarker node : nodes) {
                // Nodes already on the path are not revisited, so cycles cannot recurse forever.
                // The number of paths can still grow quickly with dense graphs.
                if (!visited.contains(node) && !node.equals(getEndMarker())) {
                    visited.addLast(node);
                    breadthFirst(trips, visited);
                    visited.removeLast();
                }
            }
    }

    /**
     * Pair of origin and destination marker lists.
     */
    public class MapMarkerListPair {
        /**
         * first holds origins and second holds destinations. Each list ignores a marker it already
         * contains by equals.
         */
        public ArrayList<MapMarker> first = new ArrayList<MapMarker>();
        public ArrayList<MapMarker> second = new ArrayList<MapMarker>();

        public void addFirst(MapMarker mapMarker){
            if(!first.contains(mapMarker)) {
                first.add(mapMarker);
            }
        }

        public void addSecond(MapMarker mapMarker){
            if(!second.contains(mapMarker)) {
                second.add(mapMarker);
            }
        }
    }

    /**
     * Class to handle a throttled call of the distance matrix api.
     * Each mode is requested after the previous one has finished and a delay has passed.
     */
    private class ThrottledDistanceMatrixCall {

        HashMap<TransportMode, MapMarkerListPair> mPairs;
        int mDelay;
        Stack<TransportMode> mStack;

        ThrottledDistanceMatrixCall(HashMap<TransportMode, MapMarkerListPair> pairs, int delay) {
            mPairs = pairs;
            mDelay = delay;
        }

        void fetch()
        {
            // The stack is filled on each fetch(), so modes pop as biking, then driving, then
            // walking.
            mStack = new Stack<TransportMode>();
            mStack.push(TransportMode.WALKING);
            mStack.push(TransportMode.DRIVING);
            mStack.push(TransportMode.BIKING);

            fetch(mStack.pop());
        }

        void fetch(final TransportMode mode) {

            Log.d(TAG, "loading " + mode);

            MapMarkerListPair pair = mPairs.get(mode);


            // A mode with no origins or no destinations is skipped immediately without waiting.
            if(pair == null || pair.first.size() == 0 || pair.second.size() == 0) {
                //Nothing to load for this mode, move on to the next one
                if(!mStack.empty()) {
                    fetch(mStack.pop());
                }
            } else {
                //Kick off the next call
                edgeController.setEdgeValues(pair.first, pair.second, mode,
                        new EdgeController.EdgeListener(
                                1,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        //Wait Some time
                                        try {
                                            // The delay blocks whichever thread runs this
                                            // listener. An interrupt only shortens the wait, and
                                            // the next mode is still fetched.
                                            Thread.sleep(mDelay);
                                        } catch (Exception e) {
                                            //oh well interrupted!
                                        }
                                        //Fetch some more stuff.
                                        //Go through the pairs and call the distance matrix.
                                        if (!mStack.empty()) {
                                            fetch(mStack.pop());
                                        }
                                    }
                                }));
            }
        }
    }
}
