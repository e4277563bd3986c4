/*
 * Builds the edges of a trip graph held in a GraphController, then fills per-edge travel data from
 * distance-matrix and directions requests. Markers are linked to the start or end node by
 * haversine distance and provider type, and biking, parking, driving and rideshare nodes are
 * cross-connected. Matrix results go into edgeValues, route directions into edgeDirections, and
 * the last mode seen for a pair into edgeModes. All three caches are keyed by marker pair.
 * EdgeListener and DirectionsListener count outstanding requests and feed a LoadingMonitor, which
 * posts a RideScoutingEvent once walking and transit have both reported. Edges must be added
 * before the matrix methods run, because those read the start node's outbound neighbours.
 */
package com.gallavo.rider.data;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.BikingProvider;
import com.gallavo.model.providers.DrivingProvider;
import com.gallavo.model.providers.ParkingProvider;
import com.gallavo.model.providers.RideShareProvider;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.model.trip.EdgeValue;
import com.gallavo.model.trip.Pair;
import com.gallavo.model.trip.Tuples;
import com.gallavo.rider.events.RideScoutingEvent;
import com.gallavo.util.AsyncCallback;
import com.gallavo.util.BusProvider;
import com.gallavo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Works on the graph and node lookups of the given GraphController; it does not keep its own node
 * list.
 */
public class EdgeController {
    private static final String TAG = EdgeController.class.getName();
    private GraphController mGraphController;
    /**
     * Used to run event posts on the UI thread and passed to DistanceMatrix requests.
     */
    Activity mContext;

    public EdgeController(GraphController gc, Activity context) {
        mContext = context;
        mGraphController = gc;
    }

    /**
     * Adds each marker as a node if its id is new, then links it to start and end, and finally
     * cross-connects providers once every marker is a node. The flag is passed through each helper
     * and may be overwritten by it, so the result reflects the last marker that changed it.
     */
    public boolean addEdges(ArrayList<MapMarker> markers, boolean edgesAdded) {
        for (MapMarker m : markers) {
            // The marker's own positive radius replaces the 1500 default: a radius of 800 gives
            // 800, while a radius of 0 or a null position keeps 1500.
            double maxDistance = 1500;
            if (m.position != null && m.position.radius > 0) {
                maxDistance = m.position.radius;
            }

            if (!mGraphController.nodeHashMap.containsKey(m.getId())) {
                mGraphController.addNode(m);
            }

            edgesAdded = addEdgesNearStart(edgesAdded, m, maxDistance);
            edgesAdded = addEdgesNearEnd(edgesAdded, m, maxDistance);
        }
        // These run after the loop because they query nodes by type around start and end, which
        // need every marker already added.
        connectBikingProviders();
        connectParkingProviders();
        connectDrivingProviders();
        return edgesAdded;
    }

    /**
     * Only non-transit markers within maxDistance of an existing start node are linked. Edge
     * direction depends on the provider: the rider walks from start to a car or bike, while a taxi
     * or rideshare edge points from the vehicle to start. A marker with no provider, or with
     * another provider type, clears the flag. Markers out of range or transit markers leave it
     * unchanged.
     */
    public boolean addEdgesNearStart(boolean edgesAdded, MapMarker m, double maxDistance) {
        if (mGraphController.getNodeById("start") != null) {
            if (notTransit(m)) {
                if (nearStart(m, maxDistance)) {
                    Provider provider = m.getProvider();
                    if (provider != null) {
                        if (m instanceof DrivingProvider) {
                            addEdge(mGraphController.getStartMarker(), m, TransportMode.WALKING);
                            edgesAdded = true;
                        } else if (m instanceof BikingProvider) {
                            // Bikes also need a strict 500 limit, so a 1500 radius still links
                            // only bikes closer than 500.
                            if (nearStart(m, 500)) {
                                addEdge(mGraphController.getStartMarker(), m, TransportMode.WALKING);
                                edgesAdded = true;
                            }
                        } else if (m instanceof TaxiProvider) {
                            // The taxi edge runs from the taxi to start, because the taxi travels
                            // to the rider.
                            addEdge(m, mGraphController.getStartMarker(), TransportMode.DRIVING);
                            edgesAdded = true;
                        } else if(m instanceof RideShareProvider){
                            addEdge(m, mGraphController.getStartMarker(), TransportMode.RIDESHARE);
                            edgesAdded=true;
                        } else {
                            edgesAdded = false;
                        }
                    } else {
                        edgesAdded = false;
                    }
                }
            }
        }
        return edgesAdded;
    }


    /**
     * Linking needs an end node and a marker closer than maxDistance to it. A parking lot gets a
     * walking edge to end and, when start exists, a driving edge from start. Bikes and taxis get a
     * walking edge to end only when closer than 500. The flag turns true for any marker in range,
     * even a type that gets no edge here.
     */
    public boolean addEdgesNearEnd(boolean edgesAdded, MapMarker m, double maxDistance) {
        if (mGraphController.getNodeById("end") != null) {
            if (Utils.haversine(m, mGraphController.getEndMarker()) < maxDistance) {
                if (m instanceof ParkingProvider) {
                    addEdge(m, mGraphController.getEndMarker(), TransportMode.WALKING);
                    if (mGraphController.getNodeById("start") != null) {
                        addEdge(mGraphController.getStartMarker(), m, TransportMode.DRIVING);
                    }
                } else if (m instanceof BikingProvider) {
                    if (nearEnd(m, 500)) {
                        addEdge(m, mGraphController.getEndMarker(), TransportMode.WALKING);
                    }
                } else if (m instanceof TaxiProvider) {
                    if (nearEnd(m, 500)) {
                        addEdge(m, mGraphController.getEndMarker(), TransportMode.WALKING);
                    }
                }
                edgesAdded = true;
            }
        }
        return edgesAdded;
    }

    /**
     * Every BikingProvider in GraphController's biking list near start is joined to every entry in
     * its biking list near end. For example, 3 bikes near start and 2 near end give 6 biking
     * edges.
     */
    public void connectBikingProviders() {
        if (mGraphController.getNodeById("start") != null && mGraphController.getNodeById("end") != null) {
            ArrayList<MapMarker> departureNodes = mGraphController.getNodesByTypeFromStart(TransportMode.BIKING);
            ArrayList<MapMarker> destinationNodes = mGraphController.getNodesByTypeFromEnd(TransportMode.BIKING);

            for (MapMarker departureNode : departureNodes) {
                if (departureNode instanceof BikingProvider) {
                    for (MapMarker destinationNode : destinationNodes) {
                        addEdge(departureNode, destinationNode, TransportMode.BIKING);
                    }
                }
            }
        }
    }

    /**
     * Adds a driving edge from start to each parking node that GraphController lists near end.
     */
    public void connectParkingProviders() {
        if (mGraphController.getNodeById("start") != null && mGraphController.getNodeById("end") != null) {
            ArrayList<MapMarker> destinationNodes = mGraphController.getNodesByTypeFromEnd(TransportMode.PARKING);
            for (MapMarker destinationNode : destinationNodes) {
                addEdge(mGraphController.getStartMarker(), destinationNode, TransportMode.DRIVING);
            }
        }
    }

    /**
     * Each driving node near start gets a driving edge to end, and each rideshare node gets a
     * rideshare edge to end. Both blocks need start and end nodes to exist.
     */
    public void connectDrivingProviders() {
        if (mGraphController.getNodeById("start") != null && mGraphController.getNodeById("end") != null) {
            ArrayList<MapMarker> cars = mGraphController.getNodesByTypeFromStart(TransportMode.DRIVING);
            for (MapMarker car : cars) {
                addEdge(car, mGraphController.getEndMarker(), TransportMode.DRIVING);
            }
        }
        if (mGraphController.getNodeById("start") != null && mGraphController.getNodeById("end") != null) {
            ArrayList<MapMarker> cars = mGraphController.getNodesByTypeFromStart(TransportMode.RIDESHARE);
            for(MapMarker car: cars){
                addEdge(car,mGraphController.getEndMarker(), TransportMode.RIDESHARE);
            }
        }
    }


    public boolean notTransit(MapMarker m) {
        return !m.isTransit();
    }

    /**
     * The comparison is strict, so a marker exactly maxDistance away is not near.
     */
    public boolean nearStart(MapMarker m, double maxDistance) {
        return Utils.haversine(mGraphController.getStartMarker(), m) < maxDistance;
    }

    public boolean nearEnd(MapMarker m, double maxDistance) {
        return Utils.haversine(mGraphController.getEndMarker(), m) < maxDistance;
    }

    /**
     * Matrix and step values keyed by origin, destination and mode. setGraphEdgeValues and
     * setGraphEdgeDirections write it, and getEdgeValue reads it.
     */
    public ConcurrentHashMap<MarkerPairMode, DistanceMatrix.Value> edgeValues = new ConcurrentHashMap<MarkerPairMode, DistanceMatrix.Value>();
    private Object edgeValuesLock = new Object();

    /**
     * Requests driving values from start to each parking node among start's outbound neighbours.
     * The count of 1 matches the single setEdgeValues call, which completes the listener once on
     * success, error or empty input, so PARKING is always reported.
     */
    public void setMatrixParkingValues(final LoadingMonitor loadingMonitor) {
        Set<MapMarker> markers = mGraphController.getOutboundNodes(mGraphController.getStartMarker());
        ArrayList<MapMarker> origins = new ArrayList<MapMarker>();
        ArrayList<MapMarker> destinations = new ArrayList<MapMarker>();
        origins.add(mGraphController.getStartMarker());
        for (MapMarker m : markers) {
            if (m.getTransportMode() == TransportMode.PARKING) {
                destinations.add(m);
            }
        }
        setEdgeValues(origins, destinations, TransportMode.DRIVING, new EdgeListener(1, new Runnable() {
            @Override
            public void run() {
                loadingMonitor.notifyTripLoaded(TransportMode.PARKING);
            }
        }));

    }

    /**
     * Origins are start plus every driving or taxi neighbour of start, and the only destination is
     * end. The result therefore covers both the direct start-to-end drive and each vehicle-to-end
     * drive.
     */
    public void setMatrixDrivingValues(final LoadingMonitor loadingMonitor) {
        Set<MapMarker> markers = mGraphController.getOutboundNodes(mGraphController.getStartMarker());
        ArrayList<MapMarker> origins = new ArrayList<MapMarker>();
        ArrayList<MapMarker> destinations = new ArrayList<MapMarker>();
        origins.add(mGraphController.getStartMarker());
        destinations.add(mGraphController.getEndMarker());
        for (MapMarker m : markers) {
            if (m.getTransportMode() == TransportMode.DRIVING || m.getTransportMode() == TransportMode.TAXI) {
                origins.add(m);
            }
        }
        setEdgeValues(origins, destinations, TransportMode.DRIVING, new EdgeListener(1, new Runnable() {
            @Override
            public void run() {
                loadingMonitor.notifyTripLoaded(TransportMode.DRIVING);
            }
        }));
    }

    /**
     * Origins are start plus bike neighbours of start. The break fires once the list exceeds 10,
     * so it holds at most 11 entries: start and 10 bikes. Destinations are end plus bike nodes
     * with edges into end, capped the same way.
     */
    public void setMatrixBikingValues(final LoadingMonitor loadingMonitor) {
        Set<MapMarker> markers = mGraphController.getOutboundNodes(mGraphController.getStartMarker());
        ArrayList<MapMarker> origins = new ArrayList<MapMarker>();
        ArrayList<MapMarker> destinations = new ArrayList<MapMarker>();
        origins.add(mGraphController.getStartMarker());
        for (MapMarker m : markers) {
            if (m instanceof BikingProvider) {
                origins.add(m);
                if (origins.size() > 10) {
                    break;
                }
            }
        }
        destinations.add(mGraphController.getEndMarker());
        for (MapMarker m : mGraphController.getInboundNodes(mGraphController.getEndMarker())) {
            if (m instanceof BikingProvider) {
                destinations.add(m);
                if (destinations.size() > 10) {
                    break;
                }
            }
        }
        // A matrix request covers every origin with every destination, so with 11 origins and 11
        // destinations up to 121 values can be stored.
        setEdgeValues(origins, destinations, TransportMode.BIKING, new EdgeListener(1, new Runnable() {
            @Override
            public void run() {
                loadingMonitor.notifyTripLoaded(TransportMode.BIKING);
            }
        }));
    }

    /**
     * Start and every parking neighbour are origins. End and every non-transit, non-parking
     * neighbour are destinations. Because the matrix pairs every origin with every destination, it
     * also yields parking-to-vehicle values alongside start-to-vehicle and parking-to-end values.
     */
    public void setMatrixWalkingValues(final LoadingMonitor loadingMonitor) {
        Set<MapMarker> markers = mGraphController.getOutboundNodes(mGraphController.getStartMarker());
        ArrayList<MapMarker> origins = new ArrayList<MapMarker>();
        ArrayList<MapMarker> destinations = new ArrayList<MapMarker>();
        origins.add(mGraphController.getStartMarker());
        destinations.add(mGraphController.getEndMarker());
        for (MapMarker m : markers) {
            if (!m.isTransit() && !(m instanceof ParkingProvider)) {
                destinations.add(m);
            } else if (m instanceof ParkingProvider) {
                origins.add(m);
            }
        }
        setEdgeValues(origins, destinations, TransportMode.WALKING, new EdgeListener(1, new Runnable() {
            @Override
            public void run() {
                loadingMonitor.notifyTripLoaded(TransportMode.WALKING);
            }
        }));
    }

    /**
     * Delegates with a fresh, empty per-mode map.
     */
    public void setEdgeValues(final ArrayList<MapMarker> origins, final ArrayList<MapMarker> destinations, final TransportMode mode, final EdgeListener listener) {
        setEdgeValues(origins, destinations, mode, new HashMap<TransportMode, EdgeValue>(), listener);
    }

    /**
     * An empty or null list skips the request but still completes the listener, so a waiting count
     * never stalls. On error, nothing is stored, but the listener is still completed.
     */
    public void setEdgeValues(final ArrayList<MapMarker> origins, final ArrayList<MapMarker> destinations, final TransportMode mode, final HashMap<TransportMode, EdgeValue> map, final EdgeListener listener) {
        if (origins != null && origins.size() != 0 && destinations != null && destinations.size() != 0) {
            ArrayList<LatLng> orig = getLatLngs(origins);
            ArrayList<LatLng> dest = getLatLngs(destinations);

            DistanceMatrix.getDistanceMatrix(mContext, orig, dest, true, "imperial", mode, new DistanceMatrix.Listener() {
                @Override
                public void onReady(DistanceMatrix matrix) {
                    setGraphEdgeValues(matrix, origins, destinations, map, mode);
                    if (listener != null) {
                        listener.edgeCompleted();
                    }
                }

                @Override
                public void onError(DistanceMatrix matrix, Exception error) {
                    if (listener != null) {
                        listener.edgeCompleted();
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.edgeCompleted();
            }
        }
    }

    /**
     * Transit markers are left out, so the list can be shorter than the marker list.
     * setGraphEdgeValues looks results up by position rather than by index, so the two lists need
     * not line up.
     */
    public ArrayList<LatLng> getLatLngs(ArrayList<MapMarker> markers) {
        ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
        for (MapMarker m : markers) {
            if (!m.isTransit()) {
                latLngs.add(m.getPosition());
            }
        }
        return latLngs;
    }

    /**
     * For each origin and destination pair, this looks up the matrix result by the two positions.
     * It stores the value under (origin, destination, mode) and records that mode as the pair's
     * edge mode, replacing any earlier mode. Pairs with no result are only logged.
     */
    public void setGraphEdgeValues(DistanceMatrix matrix, ArrayList<MapMarker> origins, ArrayList<MapMarker> destinations, HashMap<TransportMode, EdgeValue> map, TransportMode mode) {
        for (int i = 0; i < origins.size(); i++) {
            MapMarker m1 = origins.get(i);
            for (int j = 0; j < destinations.size(); j++) {
                MapMarker m2 = destinations.get(j);
                DistanceMatrix.Value value = matrix.getResult(m1.getPosition(), m2.getPosition());
                if (value != null) {
                    Log.d(TAG, "adding matrix for " + mode + ": " + m1 + "," + m2);
                    edgeValues.put(new MarkerPairMode(m1, m2, mode), value);
                    edgeModes.put(Tuples.pair(m1, m2), mode);
                } else {
                    Log.d(TAG, "no matrix for " + mode + ": " + m1 + "," + m2);
                }
            }
        }
    }

    /**
     * Issues one transit directions request from start to end. The listener count of 1 means
     * TRANSIT is reported once that request succeeds or fails.
     */
    public void addTransitNodesEdges(final LoadingMonitor loadingMonitor) {
        DirectionsListener listener = new DirectionsListener(1, new Runnable() {
            @Override
            public void run() {
                loadingMonitor.notifyTripLoaded(TransportMode.TRANSIT);
            }
        });
        setEdgeDirections(mGraphController.getStartMarker(), mGraphController.getEndMarker(), TransportMode.TRANSIT, listener);
    }

    /**
     * The current monitor. It is swapped only under mLoadingMonitorLock in setUpLoadingMonitor.
     */
    protected LoadingMonitor mLoadingMonitor;
    private Object mLoadingMonitorLock = new Object();

    /**
     * Waits until every mode in mLoadedState is true, then posts ENDED on the UI thread. Only
     * WALKING and TRANSIT start as pending. Any other reported mode is added already true, so it
     * never delays ENDED.
     */
    protected class LoadingMonitor {
        boolean mCancel;
        HashMap<TransportMode, Boolean> mLoadedState = new HashMap<TransportMode, Boolean>();
        Object mLock = new Object();

        LoadingMonitor() {
            mLoadedState.put(TransportMode.WALKING, false);
            mLoadedState.put(TransportMode.TRANSIT, false);
        }

        /**
         * Setting the flag stops late callbacks from the old requests from posting ENDED, and
         * CANCELED is posted on the UI thread when a context exists.
         */
        void cancel() {
            synchronized (mLock) {
                mCancel = true;
                if (mContext != null) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.getInstance().post(new RideScoutingEvent(RideScoutingEvent.State.CANCELED));
                        }
                    });
                }
            }
        }

        /**
         * The method lock serializes updates to mLoadedState, while the cancel flag is read under
         * mLock, the lock cancel uses. For example, if WALKING arrives first while TRANSIT is
         * still false, it logs and returns; the later TRANSIT report finds all true and posts
         * ENDED.
         */
        synchronized void notifyTripLoaded(TransportMode type) {
            Log.d(TAG, "trip loaded: " + type);
            synchronized (mLock) {
                if (mCancel) {
                    return;
                }
            }
            mLoadedState.put(type, true);

            for (Boolean b : mLoadedState.values()) {
                if (b == false) {
                    Log.d(TAG, "Loaded " + mLoadedState);
                    return;
                }
            }
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(new RideScoutingEvent(RideScoutingEvent.State.ENDED));
                }
            });
        }
    }

    /**
     * Cancels any previous monitor before replacing it, then starts exactly the two loads the new
     * monitor waits for: the walking matrix and the transit directions.
     */
    public void setUpLoadingMonitor() {
        synchronized (mLoadingMonitorLock) {
            if (mLoadingMonitor != null) {
                mLoadingMonitor.cancel();
            }
            mLoadingMonitor = new LoadingMonitor();
            setMatrixWalkingValues(mLoadingMonitor);
            addTransitNodesEdges(mLoadingMonitor);
        }
    }

    /**
     * Returns a one-element array holding the straight-line distance in meters from
     * Location.distanceBetween.
     */
    public float[] getEdgeDistance(MapMarker m1, MapMarker m2) {
        float[] distance = new float[1];
        Location.distanceBetween(m1.getPosition().latitude, m1.getPosition().longitude, m2.getPosition().latitude, m2.getPosition().longitude, distance);
        return distance;
    }

    /**
     * Skips the edge when either marker has no id. Only the two markers are passed to
     * GraphController.
     */
    public void addEdge(MapMarker m1, MapMarker m2, TransportMode mode) {
        if (m1.getId() != null && m2.getId() != null) {
            mGraphController.addEdge(m1, m2);
        }
    }

    /**
     * Returns null when no value is cached for that ordered pair and mode. The catch logs the
     * whole cache for inspection.
     */
    public DistanceMatrix.Value getEdgeValue(MapMarker m1, MapMarker m2, TransportMode mode) {
        boolean nothing = false;
        DistanceMatrix.Value value = null;
        try {
            value = edgeValues.get(new MarkerPairMode(m1, m2, mode));
        } catch (Exception e) {
            Log.d(TAG, "EdgeValue error " + e.toString());
            nothing = true;
            Log.d(TAG, edgeValues.entrySet().toString());
            Log.d(TAG, nothing ? "null" : value.toString());
        }
        Log.d(TAG, "EDGEVALUE: get matrix for " + mode + ": " + m1 + " --> " + m2 + " (" + (value == null ? "null" : value.getDuration()) + ")");
        return value;
    }

    /**
     * Directions per pair and mode. Writes and multi-step reads go through edgeDirectionsLock, so
     * a fallback lookup sees a consistent map.
     */
    public ConcurrentHashMap<MarkerPairMode, Directions> edgeDirections = new ConcurrentHashMap<MarkerPairMode, Directions>();
    public Object edgeDirectionsLock = new Object();

    /**
     * Tries the exact key first. For transit, it falls back to the whole start-to-end transit
     * route when both nodes exist. For any mode whose destination id is "end", it falls back to
     * the start-to-end route in that mode. For example, a missing transit leg from a stop to end
     * returns the full transit route.
     */
    public Directions getEdgeDirections(MapMarker m1, MapMarker m2, TransportMode mode) {
        Directions d = null;
        if (m1 != null && m2 != null) {
            synchronized (edgeDirectionsLock) {
                d = edgeDirections.get(new MarkerPairMode(m1, m2, mode));
                if (d == null && mode == TransportMode.TRANSIT) {
                    if (mGraphController.getNodeById("start") != null && mGraphController.getNodeById("end") != null) {
                        d = edgeDirections.get(new MarkerPairMode(mGraphController.getStartMarker(), mGraphController.getEndMarker(), mode));
                    }
                }
                if (d == null && "end".equals(m2.getId())) {
                    d = edgeDirections.get(new MarkerPairMode(mGraphController.getStartMarker(), mGraphController.getEndMarker(), mode));
                }
            }
        }
        return d;
    }

    /**
     * Departure is the current time in epoch seconds when the origin is transit or the mode is
     * driving, and 0 otherwise. A cached route, or a copied start-to-end transit route, calls the
     * callback at once without a request. Otherwise, a fetched route gets a polyline and a
     * haversine distance, adds the edge and is cached. The callback runs on every outcome,
     * including failure and an empty route list.
     */
    public void setEdgeDirections(final MapMarker m1, final MapMarker m2, final TransportMode mode, final AsyncCallback callback) {
        if (m1 != null && m2 != null) {
            long departure = 0;
            if (m1.isTransit() || mode == TransportMode.DRIVING) {
                departure = System.currentTimeMillis() / 1000;
            }
            if (getEdgeDirections(m1, m2, mode) != null) {
                if (callback != null) {
                    callback.call();
                }
            } else if (mode == TransportMode.TRANSIT && getEdgeDirections(mGraphController.getStartMarker(), mGraphController.getEndMarker(), TransportMode.TRANSIT) != null) {
                synchronized (edgeDirectionsLock) {
                    MarkerPairMode key = new MarkerPairMode(m1, m2, mode);
                    edgeDirections.put(key, getEdgeDirections(mGraphController.getStartMarker(), mGraphController.getEndMarker(), TransportMode.TRANSIT));
                }
                if (callback != null) {
                    callback.call();
                }
            } else {
                GallaVoApi2.getDirections(m1.getPosition(), m2.getPosition(), true, "imperial", mode, departure, 0, new Callback<Directions>() {
                    @Override
                    public void success(Directions directions, Response response) {
                        try {
                            // do nothing if no routes returned
                            if (directions == null || directions.routes == null || directions.routes.size() == 0) {
                                return;
                            }
                            Pair p = Tuples.pair(m1, m2);
                            PolylineOptions polyline = getPolyline(directions);
                            directions.setPolyline(polyline);
                            // Stores the haversine distance between the two markers scaled by
                            // 1000.
                            directions.setHDistance(1000 * Utils.haversine(m1, m2));
                            addEdge(m1, m2, mode);
                            synchronized (edgeDirectionsLock) {
                                MarkerPairMode key = new MarkerPairMode(m1, m2, mode);
                                edgeDirections.put(key, directions);
                            }

                        } finally {
                            if (callback != null) {
                                callback.call();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (callback != null) {
                            callback.call();
                        }
                    }
                });
            }
        }
    }

    /**
     * Delegates with a fresh per-mode map that receives the whole-trip value.
     */
    private void setEdgeDirections(final MapMarker m1, final MapMarker m2, final TransportMode mode, final DirectionsListener listener) {
        setEdgeDirections(m1, m2, mode, new HashMap<TransportMode, DistanceMatrix.Value>(), listener);
    }

    /**
     * Uses the same cache checks as the callback version, but sets a departure time only for
     * transit. A successful response is expanded into step nodes and edges by
     * setGraphEdgeDirections. The finally block and the failure path each complete the listener
     * once.
     */
    public void setEdgeDirections(final MapMarker m1, final MapMarker m2, final TransportMode mode, final HashMap<TransportMode, DistanceMatrix.Value> map, final DirectionsListener listener) {
        if (getEdgeDirections(m1, m2, mode) != null) {
            if (listener != null) {
                listener.directionCompleted();
            }
        } else if (mode == TransportMode.TRANSIT && getEdgeDirections(mGraphController.getStartMarker(), mGraphController.getEndMarker(), TransportMode.TRANSIT) != null) {
            synchronized (edgeDirectionsLock) {
                MarkerPairMode key = new MarkerPairMode(m1, m2, mode);
                edgeDirections.put(key, getEdgeDirections(mGraphController.getStartMarker(), mGraphController.getEndMarker(), TransportMode.TRANSIT));
            }
            if (listener != null) {
                listener.directionCompleted();
            }
        } else {
            long departure = 0;
            if (mode == TransportMode.TRANSIT) {
                departure = System.currentTimeMillis() / 1000;
            }

            GallaVoApi2.getDirections(m1.getPosition(), m2.getPosition(), true, "imperial", mode, departure, 0, new Callback<Directions>() {
                @Override
                public void success(Directions directions, Response response) {
                    try {
                        setGraphEdgeDirections(directions, m1, m2, mode, map);
                    } finally {
                        if (listener != null) {
                            listener.directionCompleted();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (listener != null) {
                        listener.directionCompleted();
                    }
                }
            });
        }
    }

    /**
     * Expands a route into graph nodes and edges. Each step's start and end markers become nodes,
     * the first step is linked from the graph start, and the last step is linked to the graph end.
     * Each step stores its own distance and duration value under its start marker's mode. The
     * directions, a whole-trip value and the pair's mode are then cached.
     */
    private void setGraphEdgeDirections(Directions directions, MapMarker m1, MapMarker m2, TransportMode mode, HashMap<TransportMode, DistanceMatrix.Value> map) {
        // build markers and edges; do nothing if no routes returned
        if (directions == null || directions.routes == null || directions.routes.size() == 0) {
            Log.d(TAG, "NO DIRECTIONS FOR " + m1 + "," + m2 + "," + mode);
            return;
        }
        PolylineOptions polyline = getPolyline(directions);
        directions.setPolyline(polyline);
        directions.setHDistance(1000 * Utils.haversine(m1, m2));

        addEdge(m1, m2, mode);
        for (Directions.Route route : directions.routes) {
            route.buildMarkers(mGraphController.getConfig(), mGraphController);
            for (Directions.Leg leg : route.legs) {
                for (int i=0; i < leg.steps.size(); i++) {
                    Directions.Step step = leg.steps.get(i);
                    MapMarker start = step.getStart();
                    MapMarker end = step.getEnd();
                    // A step marker that is the start or end marker is not re-added, and is not
                    // linked to itself.
                    if (!start.isStart()) {
                        mGraphController.addNode(start);
                        if (i == 0) {
                            addEdge(mGraphController.getStartMarker(), start, start.getTransportMode());
                        }
                    }
                    if (!end.isEnd()) {
                        mGraphController.addNode(end);
                        if (i == leg.steps.size()-1) {
                            addEdge(end, mGraphController.getEndMarker(), end.getTransportMode());
                        }
                    }
                    // The step's distance and duration values from the response become a
                    // matrix-style value, so step edges can be read back through getEdgeValue.
                    DistanceMatrix.Value value = new DistanceMatrix.Value(step.getStart(), step.getEnd(), DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, step.distance.value, step.duration.value);
                    edgeValues.put(new MarkerPairMode(start, end, start.getTransportMode()), value);
                    addEdge(start, end, start.getTransportMode());
                }
            }
        }
        synchronized (edgeDirectionsLock) {
            MarkerPairMode key = new MarkerPairMode(m1, m2, mode);
            edgeDirections.put(key, directions);
        }

        // Only the first leg of the first route supplies the whole-trip distance and duration. The
        // value is written to the caller's map and to edgeValues.
        DistanceMatrix.Value value = new DistanceMatrix.Value(m1, m2, DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, directions.routes.get(0).legs.get(0).distance.value, directions.routes.get(0).legs.get(0).duration.value);
        map.put(mode, value);

        edgeValues.put(new MarkerPairMode(m1, m2, mode), value);

        Pair p = Tuples.pair(m1, m2);
        edgeModes.put(p, mode);
    }

    /**
     * The latest mode recorded for each marker pair, written after matrix and directions results
     * and read by getEdgeMode.
     */
    ConcurrentHashMap<Pair, TransportMode> edgeModes = new ConcurrentHashMap<Pair, TransportMode>();
    /**
     * Colors are cycled by getPolyline, one per step that has points.
     */
    private final int[] ROUTE_COLORS = {
            0xFFFF7777, // light red
            0xFF77FF77, // light green
            0xFF7777FF, // light blue
            0xFFFF77FF, // light magenta
            0xFF77FFFF, // light cyan
            0xFFFFFF77, // light yellow
    };

    public TransportMode getEdgeMode(MapMarker m1, MapMarker m2) {
        return edgeModes.get(Tuples.pair(m1, m2));
    }

    /**
     * Only the first leg of the first route is drawn, and steps without points are skipped. All
     * points go into one PolylineOptions, and each color call replaces the previous one. With 3
     * drawn steps, n goes 0, 1, 2, so the line ends up with color index 2.
     */
    private PolylineOptions getPolyline(Directions directions) {
        List<Directions.Step> steps = directions.routes.get(0).legs.get(0).steps;
        PolylineOptions polyline = new PolylineOptions();
        int n = 0;
        for (Directions.Step step: steps) {
            if (step.getPoints() != null) {
                polyline.visible(true).width(4.0F).geodesic(true).color(ROUTE_COLORS[n++ % ROUTE_COLORS.length]);
                polyline.addAll(step.getPoints());
            }
        }
        return polyline;
    }

    /**
     * Counts down outstanding matrix requests and runs onEnd when the count reaches zero. A count
     * of 0 runs it from the constructor. Any exception thrown by onEnd is swallowed.
     */
    public static class EdgeListener {
        private int mEdgeCount;
        private Runnable mOnEnd;

        public EdgeListener(int edges, Runnable onEnd) {
            mEdgeCount = edges;
            mOnEnd = onEnd;
            if (mEdgeCount == 0) {
                complete();
            }
        }

        /**
         * Synchronized so that callbacks arriving on different threads decrement the count one at
         * a time.
         */
        public synchronized void edgeCompleted() {
            mEdgeCount--;
            if (mEdgeCount <= 0) {
                complete();
            }
        }

        private void complete() {
            try {
                mOnEnd.run();
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Works the same way as EdgeListener, but for directions requests.
     */
    public static class DirectionsListener {
        private int mDirectionCount;
        private Runnable mOnEnd;

        public DirectionsListener(int nDirections, Runnable onEnd) {
            mDirectionCount = nDirections;
            mOnEnd = onEnd;
            if (nDirections == 0) {
                complete();
            }
        }

        public synchronized void directionCompleted() {
            mDirectionCount--;
            if (mDirectionCount <= 0) {
                complete();
            }
        }

        private void complete() {
            try {
                mOnEnd.run();
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Map key for a pair of markers and a mode. hashCode adds the two id hashes and the mode name
     * hash, so the sum is the same whichever marker comes first. equals compares only the mode and
     * the hash, so the key for (A, B) equals the key for (B, A) in the same mode. A marker with a
     * null id adds 0.
     */
    class MarkerPairMode {
        Pair<MapMarker> mPair;
        TransportMode mMode;

        MarkerPairMode(MapMarker m1, MapMarker m2, TransportMode mode) {
            mPair = Tuples.pair(m1, m2);
            mMode = mode;
        }

        /**
         * Returns true when either marker in the pair equals m according to MapMarker.equals.
         */
        public boolean contains(MapMarker m) {
            return (mPair.getFirst() != null && mPair.getFirst().equals(m)) || (mPair.getSecond() != null && mPair.getSecond().equals(m));
        }

        public String toString() {
            return mPair + ", " + mMode;
        }

        public boolean equals(Object o) {
            boolean b = (o != null && o instanceof MarkerPairMode);
            if (b) {
                MarkerPairMode mp = (MarkerPairMode)o;
                b = (mMode == mp.mMode) && (hashCode() == mp.hashCode());
            }
            return b;
        }

        public int hashCode() {
            MapMarker m1 = mPair.getFirst();
            MapMarker m2 = mPair.getSecond();
            int n = 0;
            if (m1 != null && m1.getId() != null) n += m1.getId().hashCode();
            if (m2 != null && m2.getId() != null) n += m2.getId().hashCode();
            if (mMode != null) n += mMode.toString().hashCode();
            return n;
        }

    }

}
