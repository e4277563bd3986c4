/*
 * Hosts the main Google map inside a touch-intercepting wrapper and keeps what is drawn on it in
 * step with events from the shared event bus. Ride items go through a cluster manager whose custom
 * algorithm clusters each transport mode separately and whose renderer builds combined provider
 * icons, while start and end pins, a taxi marker and route overlays are drawn straight on the map.
 * mMarkers maps each MapMarker to its MarkerData and is the source that redraw() rebuilds the map
 * from after every full clear. Camera moves and a start pin that arrive before the map has loaded
 * are held back and applied in onMapLoaded. saveState and restoreState swap the marker set out and
 * back while a transit route view is open.
 */
package com.gallavo.rider.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.model.taxi.TaxiStatus;
import com.gallavo.model.transit.Route;
import com.gallavo.model.transit.RouteData;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.controllers.Car2GoController;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.events.AnnotationLockedEvent;
import com.gallavo.rider.events.BearingChangedEvent;
import com.gallavo.rider.events.DisplayMarkersEvent;
import com.gallavo.rider.events.LocationChangedEvent;
import com.gallavo.rider.events.MarkerTappedEvent;
import com.gallavo.rider.events.ProvidersUpdatedEvent;
import com.gallavo.rider.events.StartEndSelectedEvent;
import com.gallavo.rider.events.TaxiEvent;
import com.gallavo.rider.events.rental.BookingEvent;
import com.gallavo.rider.ui.map.RouteRenderer;
import com.gallavo.rider.ui.map.TransitRouteRenderer;
import com.gallavo.rider.ui.widgets.MultiDrawable;
import com.gallavo.rider.ui.widgets.ProviderRideInfoWindow;
import com.gallavo.rider.ui.widgets.TouchableMapController;
import com.gallavo.util.BusProvider;
import com.gallavo.util.Callback;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.ridescoutapp.android.gallavo.R;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapFragment extends SupportMapFragment {

    // Target image centered over the map, hidden by default.
    private ImageView                                                   mMapTarget;
    /**
     * Pins for the chosen start and end points, added directly to the map rather than through the
     * cluster manager.
     */
    private Marker                                                      mStartMarker, mEndMarker;
    /**
     * Set by setStartMarker/setEndMarker and cleared by the remove methods; redraw uses them to
     * add fresh pins, because map.clear() deletes the old Marker objects.
     */
    private LatLng                                                      mStartPosition, mEndPosition;
    /**
     * Ride items given by setStart/setEnd; they only reach the map on the next redraw, and only
     * while mShowStartEndMarkers is true.
     */
    private MapMarker                                                      mStartRide, mEndRide;
    private static final String                                         TAG = "MapFragment";
    /**
     * Zoom used when centring on a single point and by updateWithNewLocation.
     */
    private static final int                                            DEFAULT_ZOOM = 16;
    /**
     * Created in onViewCreated only when getMap() is non-null, so it stays null until then.
     */
    private ClusterManager<MapMarker>                                      mClusterManager;
    /**
     * Replaced by a new instance on every redraw; the camera-change override reads this field to
     * push the current zoom into whichever renderer is active.
     */
    private MapMarkerRenderer                                              mClusterRenderer;
    private RouteRenderer                                               mRouteRenderer;
    private TransitRouteRenderer                                        mTransitRenderer;
    /**
     * Guards mMapState between setReady and isMapReady.
     */
    private final Object                                                mMapLock = new Object();
    /**
     * Camera positions requested before the map is ready; onMapLoaded replays them in arrival
     * order and then clears the list, so the last one is what ends up shown.
     */
    private ArrayList<CameraPosition>                                   mQueuedPositions = new ArrayList<CameraPosition>();
    /**
     * Camera position saved just before a transit route view zooms in; a non-null value means that
     * view is open, and openRoutes and onBackPressed use it to go back.
     */
    private CameraPosition mLastPosition;
    /**
     * The SupportMapFragment's own view, returned by getView instead of the wrapper that
     * onCreateView returns.
     */
    private View mOriginalContentView;
    /**
     * Latches to true once any TaxiProvider item is added and enables the "Pick me up!" window on
     * the start pin; only clear() resets it.
     */
    private boolean mHasTaxi = false;
    /**
     * Snapshot of non-expired entries taken by saveMarkers; restoreState makes this very map
     * instance the live mMarkers again.
     */
    private HashMap<MapMarker, MarkerData>                                 mSavedStateMarkers = new HashMap<MapMarker, MarkerData>();
    /**
     * mShowStartEndRoute decides whether setStartMarker/setEndMarker add a pin, while
     * mShowStartEndMarkers decides whether redraw adds start and end items and pins.
     */
    private boolean mShowStartEndRoute = true, mShowStartEndMarkers = true;
    /**
     * False between saveState and restoreState, so onDisplayMarkers ignores incoming markers while
     * a route view has replaced them.
     */
    private boolean mShouldAutoLoadMarkers = true;
    /**
     * Every ride item known to the map, keyed by the item; the value holds the rendered Marker
     * once the cluster renderer has drawn it, and stays null before that.
     */
    private HashMap<MapMarker, MarkerData>                                 mMarkers = new HashMap<MapMarker, MarkerData>();
    /**
     * Bound to the looper of the thread that constructs the fragment; openRoutes posts route
     * rendering through it so the work runs there, not inside the route callback.
     */
    private Handler mHandler;
    /**
     * Taken around changes to mMarkers in addMarker and redraw and around the scans in
     * getAllMarkers and getMapItem.
     */
    private final Object mMarkerLock = new Object();
    /**
     * Start coordinate that arrived before the map was ready; onMapLoaded applies it once and
     * resets it. A later START_SET before load overwrites it, so only the latest one is used.
     */
    private LatLng mPendingStart;
    /**
     * Marker whose info window contents were last built, so hideInfoWindow can close it.
     */
    private Marker mLastWindowMarker;
    /**
     * Taxi vehicle marker, created on the first booking status with a vehicle; its MapMarker is
     * null and its options are kept so redraw can add it again after map.clear().
     */
    private MarkerData mTaxiMarker;

    /**
     * Tilt in degrees applied by updateWithNewLocation; it is public and static, so a change
     * affects every instance.
     */
    public static float CAMERA_INITIAL_TILT = 45f;

    /**
     * Map lifecycle reported through MapSateChangedEvent. This class only ever sets INITIALIZING
     * and READY, and only READY is tested, by isMapReady.
     */
    public enum State {INITIALIZING(0), LOADING(1), READY(2), LOADING_MARKERS(3);
        int value = 0;
        State(int number) {value = number;}
    };

    /**
     * Ties a ride item to its rendered Marker and the options used to build it; mMarker stays null
     * until the renderer draws the item.
     */
    class MarkerData {
        MapMarker mMapMarker;
        Marker mMarker;
        MarkerOptions mMarkerOptions;

        MarkerData(MapMarker mm, Marker m, MarkerOptions mo) {
            mMapMarker = mm; mMarker = m; mMarkerOptions = mo;
        }

        /**
         * Matches either a MapMarker, by the item's own equals, or a Marker, by the rendered one;
         * getMapItem relies on the Marker case to find which entry was tapped. An entry not yet
         * rendered (null mMarker) never matches a Marker.
         */
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof MapMarker) ? mMapMarker.equals(obj) : (obj instanceof Marker) ? mMarker == null ? false : mMarker.equals(obj) : super.equals(obj);
        }
    }

    /**
     * Posted by every setReady call with the previous and new state; oldState is null on the first
     * call, made from the constructor.
     */
    public class MapSateChangedEvent {
        public State oldState, newState;
        MapSateChangedEvent (State oldstate, State newstate) { this.oldState = oldstate; this.newState = newstate; }
    }

    private State                                                       mMapState;

    /**
     * Enters INITIALIZING at once; that event is posted before this fragment registers on the bus
     * in onStart, so the fragment never receives it itself.
     */
    public MapFragment() {
        super();
        setReady(State.INITIALIZING);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Kept so getView can return the inner map view rather than the wrapper.
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        TouchableMapController touchView = new TouchableMapController(getActivity());
        touchView.addView(mOriginalContentView);
        mMapTarget = new ImageView(getActivity());
        mMapTarget.setAlpha(0.5f);
        mMapTarget.setImageResource(R.drawable.ic_start_marker);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mMapTarget.setLayoutParams(params);
        mMapTarget.setVisibility(View.GONE);
        ((FrameLayout)mOriginalContentView).addView(mMapTarget);
        // One event hit and one screen view hit; the screen name is set through the "&cd" field
        // before the view hit so that hit carries it.
        EasyTracker t = EasyTracker.getInstance(getActivity());
        t.send(MapBuilder.createEvent("Map Action", "MainMap_Loaded", "Map fragment created.", null)
                .build());
        t.set("&cd", "Main Map");
        t.send(MapBuilder.createAppView().build());
        return touchView;
    }

    @Override
    public View getView() {
        return mOriginalContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final GoogleMap map = getMap();

        if (map != null) {
            // Starts from a fixed coordinate at zoom 5 until a location or a queued position moves
            // the camera.
            LatLng locObj = new LatLng(39.50, -98.35);
            map.setMyLocationEnabled(true);
            map.setTrafficEnabled(true);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(locObj, 5.0f));
            Activity activity = getActivity();
            mTransitRenderer = new TransitRouteRenderer(activity, map);
            mRouteRenderer = new RouteRenderer(activity, map);
            mClusterManager = new ClusterManager<MapMarker>(activity, map, new MManager(map)) {
                // Starts at Long.MIN_VALUE so the first check fails: MIN_VALUE + 500 overflows to
                // a large negative number, which is never greater than the current time, so the
                // first call gets through.
                private long mLastCallMs = Long.MIN_VALUE;
                private int CAMERA_MOVE_REACT_THRESHOLD_MS = 500;

                @Override
                public void onCameraChange(final CameraPosition position) {
                    super.onCameraChange(position);
                    if (mClusterRenderer != null && position != null) {
                        mClusterRenderer.setZoom(position.zoom);
                    }
                    if (isMapReady()) {
                        long snap = System.currentTimeMillis();
                        if (mLastCallMs + CAMERA_MOVE_REACT_THRESHOLD_MS > snap) {
                            mLastCallMs = snap; return;
                        }
                        mLastCallMs = snap;
                        // While transit routes are shown they are re-rendered for the new camera;
                        // otherwise the CameraPosition itself is posted on the bus for other
                        // subscribers.
                        if (mTransitRenderer != null && mTransitRenderer.hasRoutes() ) {
                            mTransitRenderer.render();
                        } else {
                            BusProvider.getInstance().post(position);
                        }
                    }
                }
            };
            // Renderer and algorithm are set on the manager before any listener is attached.
            mClusterRenderer = new MapMarkerRenderer(activity, map, mClusterManager);
            mClusterManager.setAlgorithm(new ClusterAlgorithm());
            mClusterManager.setRenderer(mClusterRenderer);
            mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MapMarker>() {
                @Override
                public boolean onClusterClick(final Cluster<MapMarker> cluster) {
                    if (cluster.getSize() > 1) {
                        final GoogleMap map = getMap();
                        if (map != null) {
                            CameraPosition position = map.getCameraPosition();
                            // The zoom step shrinks as the map gets closer: below 14 it adds 4,
                            // below 16 it adds 3, otherwise 2. Zoom 13.5 becomes 17.5, 15 becomes
                            // 18 and 16.2 becomes 18.2. Returning true consumes the tap; a
                            // one-item cluster returns false and gets the default handling.
                            float zoom = position.zoom < 14 ? 4 : position.zoom < 16 ? 3 : 2;
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(cluster.getPosition(), position.zoom + zoom)));
                            return true;
                        }
                    }
                    return false;
                }
            });
            mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapMarker>() {
                @Override
                public boolean onClusterItemClick(MapMarker marker) {
                    // Posts the item with its rendered Marker, or null when it has not been drawn
                    // yet. Returning false lets the default marker-click handling run as well.
                    if (marker != null) {
                        MarkerData md = mMarkers.get(marker);
                        BusProvider.getInstance().post(new AnnotationLockedEvent(marker, md == null ? null : md.mMarker));
                    }
                    return false;
                }
            });
            // The cluster manager receives every camera change, so the throttled override above
            // runs on each move.
            map.setOnCameraChangeListener(mClusterManager);

            // The map counts as ready only from here. setReady must run before setStartMarker,
            // which does nothing unless isMapReady is true.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.getUiSettings().setZoomControlsEnabled(false);
                    setReady(State.READY);
                    if (mPendingStart != null) {
                        setStartMarker(mPendingStart);
                        mPendingStart = null;
                    }
                    if (mQueuedPositions.size() > 0) {
                        for (CameraPosition position : mQueuedPositions) {
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                        }
                        mQueuedPositions.clear();
                    }
                }
            });

            // A null frame from getInfoWindow makes the map use its default frame around whatever
            // getInfoContents returns.
            GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // Returns a ProviderRideInfoWindow for a known ride item when MainActivity
                    // allows it, a "Pick me up!" label for the start pin once a taxi provider has
                    // been added, and otherwise null, which gives the default contents. The cast
                    // assumes the host is MainActivity; if building the window throws, the error
                    // is logged and the result stays null.
                    View view = null;
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        MapMarker ride = getMapItem(marker);
                        if (ride != null && ((MainActivity)activity).shouldDisplayInfoWindow()) {
                            try { view = new ProviderRideInfoWindow(activity, ride, marker); } catch (Exception e) { Log.d(TAG, e.getMessage(), e); }
                        } else if (marker.equals(mStartMarker) && mHasTaxi) {
                            view = new TextView(activity);
                            ((TextView) view).setText("Pick me up!");
                            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pick_me, 0, 0, 0);
                            view.setPadding(8, 8, 8, 8);
                            ((TextView) view).setCompoundDrawablePadding(8);
                            ((TextView) view).setTextSize(16);
                            ((TextView) view).setGravity(Gravity.CENTER_VERTICAL);
                        }
                        // Recorded even when no custom view was built, so hideInfoWindow can still
                        // close that window.
                        mLastWindowMarker = marker;
                    }
                    return view;
                }
            };
            // Also set on the map itself, so markers added straight to the map, such as the start
            // pin, get these contents too.
            mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(adapter);
            map.setInfoWindowAdapter(adapter);
            // The cluster manager forwards marker clicks to its MarkerManager, which here is
            // MManager, so transit route markers also get a chance at each tap.
            map.setOnMarkerClickListener(mClusterManager);
            map.getUiSettings().setCompassEnabled(false);

            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (marker.equals(mStartMarker)) {
                        marker.hideInfoWindow();
                        LatLng position = marker.getPosition();
                        if (position != null) {
                            BusProvider.getInstance().post(TaxiEvent.taxiRequested(new LatLng(position.latitude, position.longitude)));
                        }
                    } else {
                        MapMarker mm = getMapItem(marker);
                        if (mm != null) {
                            if (mm.isTransit()) {
                                openRoutes(mm, marker);
                            } else {
                                BusProvider.getInstance().post(new MarkerTappedEvent(mm, marker));
                            }
                        }
                    }
                }
            });

        }
    }

    public void hideInfoWindow() {
        if (mLastWindowMarker != null) {
            mLastWindowMarker.hideInfoWindow();
        }
    }

    /**
     * Takes effect at the next redraw, which adds the item when start and end markers are shown.
     */
    public void setStart(MapMarker start) {
        mStartRide = start;
    }

    public void setEnd(MapMarker end) {
        mEndRide = end;
    }

    /**
     * False sets INVISIBLE, while the image is created GONE; either way it is not drawn.
     */
    public void setShowTarget(boolean b) {
        if (mMapTarget != null) {
            mMapTarget.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The state swap and the event post both happen under the lock, so events go out in the same
     * order as the state changes.
     */
    protected void setReady(State state) {
        State old;
        synchronized (mMapLock) {
            old = mMapState;
            mMapState = state;
            BusProvider.getInstance().post(new MapSateChangedEvent(old, state));
        }
    }

    /**
     * Requires the loaded state and a fragment that is visible and not being removed, so while
     * hidden, camera moves go to the queue and most drawing methods do nothing.
     */
    protected boolean isMapReady() {
        synchronized (mMapLock) {
            return mMapState == State.READY && isVisible() && !isRemoving();
        }
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so the @Subscribe handlers only run while the
        // fragment is started.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * For a Transit item, loads its routes asynchronously. With at least one route, it snapshots
     * the markers, empties the map of ride items and routes, adds each route to the transit
     * renderer, gathers the bounds of every stop, saves the camera, and then renders and zooms
     * through the handler. A null or empty result posts MarkerTappedEvent instead. For any other
     * item, it closes an open route view.
     */
    public void openRoutes(final MapMarker marker, final Marker mm) {
        if(marker != null) {
            if (marker instanceof Transit) {
                final Transit transit = (Transit) marker;
                transit.getRoutes(new Callback<HashMap<String, RouteData>>() {
                    @Override
                    public void onSuccess(HashMap<String, RouteData> result) {
                        if(result != null && result.size() != 0) {
                            final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                            saveState();
                            // Clearing here leaves the snapshot intact, because saveMarkers copied
                            // the entries into a new map.
                            mMarkers.clear();
                            mClusterManager.clearItems();
                            mRouteRenderer.clear();
                            mTransitRenderer.clear();
                            for (String routeId : result.keySet()) {
                                RouteData data = result.get(routeId);
                                Route route = transit.getRoute(routeId);
                                mTransitRenderer.add(transit, route, data);
                                // Sorts stops ascending by sequence, for example 3, 1, 2 becomes
                                // 1, 2, 3; the bounds below depend only on which stops exist, not
                                // their order.
                                Collections.sort(data.stops, new Comparator<RouteData.Stop>() {
                                    @Override
                                    public int compare(RouteData.Stop lhs, RouteData.Stop rhs) {
                                        return lhs.sequence - rhs.sequence;
                                    }
                                });
                                for (RouteData.Stop stop : data.stops) {
                                    bounds.include(new LatLng(stop.lat, stop.lng));
                                }
                            }
                            GoogleMap map = getMap();
                            // Saving the pre-zoom camera marks the route view as open.
                            mLastPosition = map.getCameraPosition();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTransitRenderer.render();
                                    // LatLngBounds.Builder.build() throws IllegalStateException if
                                    // no point was included, so the stops gathered above must not
                                    // all be empty.
                                    centerAround(bounds.build(), null);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    BusProvider.getInstance().post(new MarkerTappedEvent(marker, mm));
                                }
                            });
                        }
                    }
                    // A failed load leaves the map as it was.
                    @Override
                    public void onError(Exception error) {
                    }
                });
            } else {
                // Only acts while a route view is open. It animates back to the saved camera and,
                // on finish or cancel, clears both route renderers and restores the saved markers.
                // mLastPosition is reset at once, so a second call does nothing.
                if (mLastPosition != null) {
                    getMap().animateCamera(CameraUpdateFactory.newCameraPosition(mLastPosition), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            mRouteRenderer.clear();
                            mTransitRenderer.clear();
                            restoreState();
                        }
                        @Override public void onCancel() { onFinish(); }
                    });
                    mLastPosition = null;
                }
            }
        }
    }

    /**
     * Returns true when it closed a route view, so the caller can skip its own back handling;
     * otherwise it changes nothing and returns false.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (mLastPosition != null) {
            getMap().animateCamera(CameraUpdateFactory.newCameraPosition(mLastPosition), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mRouteRenderer.clear();
                    mTransitRenderer.clear();
                    restoreState();
                }
                @Override
                public void onCancel() {
                    onFinish();
                }
            });
            mLastPosition = null;
            handled = true;
        }
        return handled;
    }

    /**
     * Builds a north-up camera at zoom 16 with CAMERA_INITIAL_TILT. The move happens at once when
     * ready, otherwise it is queued for onMapLoaded.
     */
    public void updateWithNewLocation(Location location) {
        if (location != null) {
            LatLng locObj = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder().target(locObj).zoom(DEFAULT_ZOOM).bearing(0).tilt(CAMERA_INITIAL_TILT).build();
            if (isMapReady()) {
                GoogleMap map = getMap();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                mQueuedPositions.add(cameraPosition);
            }
        }
    }

    @Subscribe
    public void onLocationChanged(LocationChangedEvent event) {
        Location location = event.getLocation();
        LatLng locObj = new LatLng(location.getLatitude(), location.getLongitude());
        float zoom = 14.0f;
        CameraPosition cameraPosition = new CameraPosition.Builder().target(locObj).zoom(zoom).bearing(location.getBearing()).build();
        if (isMapReady()) {
            GoogleMap map = getMap();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            mQueuedPositions.add(cameraPosition);
        }
    }

    @Subscribe
    public void onBearingChanged(final BearingChangedEvent event) {
        if (isMapReady()) {
            GoogleMap map = getMap();
            CameraPosition position = map.getCameraPosition();
            LatLng latLng = position.target;
            float zoom = position.zoom;
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().tilt((float)clamp(event.getTilt(), 0, 67.5f)).bearing((float) event.getAzimuth()).zoom(zoom).target(latLng).build()));
        }
    }

    /**
     * Bounds x to [low, high], returning low or high when x falls outside.
     */
    double clamp(double x, double low, double high) {
        return x < low ? low : (x > high ? high : x);
    }

    @Subscribe
    public void setStartEndMarker(StartEndSelectedEvent event) {
        switch (event.getAction()) {
            case START_SET:
                if (isMapReady()) {
                    setStartMarker(event.getPosition());
                } else {
                    mPendingStart = event.getPosition();
                }
                break;
            case END_SET:
                setEndMarker(event.getPosition());
                break;
            case START_REMOVED:
                removeStartMarker();
                clearRoute();
                break;
            case END_REMOVED:
                removeEndMarker();
                clearRoute();
                break;
        }
    }

    @Subscribe
    public void onProvidersUpdated(ProvidersUpdatedEvent event) {
        redraw();
    }

    /**
     * Keeps the removed Marker reference but clears the position, so redraw does not add the pin
     * again.
     */
    private void removeStartMarker() {
        if (mStartMarker != null) {
            mStartMarker.remove();
            mStartPosition = null;
        }
    }

    private void removeEndMarker() {
        if (mEndMarker != null) {
            mEndMarker.remove();
            mEndPosition = null;
        }
    }

    /**
     * Does nothing unless the map is ready and the coordinate is non-null. The position is stored
     * even when no pin is drawn, so a later redraw can still add it. Once the camera animation
     * finishes or is cancelled, the start pin shows its taxi window if a taxi provider is present.
     */
    public void setStartMarker (LatLng coordinate) {
        if (isMapReady()) {
            if (coordinate != null) {
                GoogleMap map = getMap();
                mStartPosition = coordinate;
                if (mStartMarker != null) {
                    mStartMarker.remove();
                }
                if (mShowStartEndRoute) {
                    mStartMarker = map.addMarker(new MarkerOptions()
                            .position(coordinate)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start_marker))
                            .anchor(0.5f, 0.5f));
                }
                centerMapAt(coordinate, new GoogleMap.CancelableCallback() {
                    @Override public void onFinish() { if (mHasTaxi && mStartMarker != null) { mStartMarker.showInfoWindow(); } }
                    @Override public void onCancel() { if (mHasTaxi && mStartMarker != null) { mStartMarker.showInfoWindow(); } }
                });
            }
        }
    }

    /**
     * Same steps as setStartMarker, using the end icon and no completion callback.
     */
    public void setEndMarker (LatLng coordinate) {
        if (isMapReady()) {
            if (coordinate != null) {
                GoogleMap map = getMap();
                mEndPosition = coordinate;
                if (mEndMarker != null) {
                    mEndMarker.remove();
                }
                if (mShowStartEndRoute) {
                    mEndMarker = map.addMarker(new MarkerOptions()
                            .position(coordinate)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_end_marker))
                            .anchor(0.5f, 0.5f));
                }
                centerMapAt(coordinate, null);
            }
        }
    }

    /**
     * stopAnimation cancels any running animation, which calls that animation's onCancel, before
     * the new move to this point at zoom 16 starts.
     */
    public void centerMapAt(LatLng position, GoogleMap.CancelableCallback callback) {
        if (position != null && isMapReady()) {
            GoogleMap map = getMap();
            map.stopAnimation();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM), callback);
        }
    }

    /**
     * Fits both points into an area the display's width wide and half its height tall, with 50 px
     * padding; a 1080 × 1920 display gives 1080 × 960. Does nothing when either point or the
     * display size is missing, or the activity is finishing.
     */
    public void centerMapOnTrip(LatLng start, LatLng end, GoogleMap.CancelableCallback callback) {
        if (start != null && end != null) {
            GoogleMap map = getMap();
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null && !activity.isFinishing()) {
                Point pt = activity.getDisplaySize();
                if (pt != null) {
                    LatLngBounds bounds = new LatLngBounds.Builder().include(start).include(end).build();
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, pt.x, pt.y / 2, 50), callback);
                }
            }
        }
    }

    /**
     * Returns -1 as a sentinel when there is no map or camera position.
     */
    public float getZoomLevel() {
        GoogleMap map = getMap();
        if (map != null) {
            CameraPosition position = map.getCameraPosition();
            if (position != null) {
                return position.zoom;
            }
        }
        return -1f;
    }

    /**
     * Rebuilds the map from stored state. It empties the cluster and the map, and then draws only
     * one of three things: transit routes, the focused driving route, or the ride items with start
     * and end pins and the taxi. While a route is shown, ride items are not added back.
     */
    public void redraw() {
        if (isMapReady()) {
            mClusterManager.clearItems();
            GoogleMap map = getMap();
            map.clear();
            // The cluster renderer would reuse its cached, now removed markers; a fresh one draws them anew.
            mClusterManager.setRenderer(mClusterRenderer = new MapMarkerRenderer(getActivity(), map, mClusterManager));
            mClusterRenderer.setZoom(map.getCameraPosition().zoom);
            if (mTransitRenderer.hasRoutes()) {
                mTransitRenderer.render();
            } else if (mRouteRenderer.hasFocus()) {
                mRouteRenderer.render();
            } else {
                map.setTrafficEnabled(true);
                // Expired entries are gathered here and removed after the loop, because removing
                // from mMarkers while iterating its values would throw
                // ConcurrentModificationException.
                ArrayList<MarkerData> expired = new ArrayList<MarkerData>();
                for (Iterator<MarkerData> iterator = mMarkers.values().iterator(); iterator.hasNext(); ) {
                    MarkerData md = iterator.next();
                    if (!md.mMapMarker.isExpired()) {
                        // addMarker finds the existing entry and does not put a new one, so
                        // mMarkers is not changed during this iteration.
                        addMarker(md.mMapMarker);
                    } else {
                        expired.add(md);
                    }
                }

                // These items also go through addMarker, which records them in mMarkers.
                if (mStartRide != null && mShowStartEndMarkers) {
                    addMarker(mStartRide);
                }

                if (mEndRide != null && mShowStartEndMarkers) {
                    addMarker(mEndRide);
                }

                // New pins from the stored positions, since map.clear() removed the earlier ones.
                if (mStartPosition != null && mShowStartEndMarkers) {
                    mStartMarker = map.addMarker(new MarkerOptions()
                            .position(mStartPosition)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_start_marker))
                            .anchor(0.5f, 0.5f));
                }

                if (mEndPosition != null && mShowStartEndMarkers) {
                    mEndMarker = map.addMarker(new MarkerOptions()
                            .position(mEndPosition)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_end_marker))
                            .anchor(0.5f, 0.5f));
                }

                if (expired.size() > 0) {
                    synchronized (mMarkerLock) {
                        for (Iterator<MarkerData> iterator = expired.iterator(); iterator.hasNext(); ) {
                            MarkerData md = iterator.next();
                            mMarkers.remove(md.mMapMarker);
                        }
                    }
                }

                // Added again at the position stored in its options; the next taxi status event
                // moves it via setPosition.
                if (mTaxiMarker != null) {
                    mTaxiMarker.mMarker = map.addMarker(mTaxiMarker.mMarkerOptions);
                }

                // Items added above only appear after this call, which clusters them with the
                // fresh renderer.
                mClusterManager.cluster();
            }
        }
    }

    /**
     * Clears both kinds of route and then redraws, which shows ride markers again since no route
     * remains.
     */
    public void clearRoute() {
        if (mRouteRenderer != null) {
            mRouteRenderer.clear();
        }
        if (mTransitRenderer != null) {
            mTransitRenderer.clear();
        }
        redraw();
    }

    /**
     * Empties the entries and redraws, which then adds only the start and end items and pins, and
     * adds each given item before clustering once. A null array is skipped, and addMarker ignores
     * null elements.
     */
    public void replaceAllMarkersWith(MapMarker ... markers) {
        if (mMarkers != null) {
            mMarkers.clear();
        } else {
            mMarkers = new HashMap<MapMarker, MarkerData>();
        }
        redraw();
        if (markers != null) {
            for (MapMarker marker : markers) {
                addMarker(marker);
            }
        }
        if (mClusterManager != null) {
            mClusterManager.cluster();
        }
    }

    /**
     * Same as the varargs form, except that the list itself must be non-null.
     */
    public void replaceAllMarkersWith(ArrayList<MapMarker> markers) {
        if (mMarkers != null) {
            mMarkers.clear();
        } else {
            mMarkers = new HashMap<MapMarker, MarkerData>();
        }
        redraw();
        for (MapMarker marker : markers) {
            addMarker(marker);
        }
        if (mClusterManager != null) {
            mClusterManager.cluster();
        }
    }

    /**
     * Fits the camera to every item's position; an empty list makes build() throw.
     */
    public void centerAround(ArrayList<MapMarker> markers) {
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (MapMarker m : markers) {
            bounds.include(m.getPosition());
        }
        centerAround(bounds.build(), null);
    }

    /**
     * Uses 4 px padding. This form of newLatLngBounds needs the map to have been laid out, or the
     * camera update throws.
     */
    public void centerAround(LatLngBounds bounds, GoogleMap.CancelableCallback cb) {
        GoogleMap map = getMap();
        if (map != null) {
            if (cb == null) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 4));
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 4), cb);
            }
        }
    }

    /**
     * Stops auto-loading markers and takes a snapshot of the current ones.
     */
    public void saveState() {
        mShouldAutoLoadMarkers = false;
            saveMarkers();
        Log.d(TAG, mSavedStateMarkers.toString());
    }

    /**
     * Builds a new map each time so an earlier snapshot is never altered; expired items are left
     * out, and MarkerData objects are shared, not copied.
     */
    private void saveMarkers() {
        mSavedStateMarkers = new HashMap<MapMarker, MarkerData>();
        for(MapMarker mm : mMarkers.keySet()) {
            if (!mm.isExpired()) {
                mSavedStateMarkers.put(mm, mMarkers.get(mm));
            }
        }
    }

    /**
     * The snapshot becomes the live map and auto-loading resumes. The redraw happens only when the
     * route renderer exists; the transit renderer is not cleared here, so callers clear it first.
     */
    public void restoreState() {
        mMarkers = mSavedStateMarkers;
        mShouldAutoLoadMarkers = true;
        if (mRouteRenderer != null) {
            mRouteRenderer.clear();
            redraw();
        }
    }

    /**
     * Sets the bottom margin of the inner map view and returns the same value; the cast requires
     * its layout params to be FrameLayout.LayoutParams.
     */
    public int setMargin(int newmargin) {
        View view = getView();
        if (view != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (params != null) {
                params.bottomMargin = newmargin;
                view.setLayoutParams(params);
            }
        }

        return newmargin;
    }

    public void setShowStartEndRoute(boolean show) { mShowStartEndRoute = show; }

    public void setShowStartEndMarkers(boolean show) { mShowStartEndMarkers = show; }

    /**
     * Gives each item a provider icon and each cluster a combined icon with its item count; mZoom
     * is updated by the camera-change override.
     */
    class MapMarkerRenderer extends DefaultClusterRenderer<MapMarker> {
        private final IconGenerator mClusterIconGenerator;
        private final ImageView mClusterImageView;
        /**
         * Zero until the first setZoom, so until then any cluster with more than one item is drawn
         * as a cluster.
         */
        private float mZoom = 0.0f;

        MapMarkerRenderer(Context context, GoogleMap map, ClusterManager<MapMarker> clusterManager) {
            super(context, map, clusterManager);
            // The cluster icon is drawn from the multi_mapicon layout, whose image view receives
            // the combined drawable before makeIcon renders it with the count.
            mClusterIconGenerator = new IconGenerator(MapFragment.this.getActivity());
            View multiProfile = MapFragment.this.getActivity().getLayoutInflater().inflate(R.layout.multi_mapicon, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterIconGenerator.setContentPadding(2,2,2,2);
            mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);
        }

        public void setZoom(float zoom) { mZoom = zoom; }

        @Override
        protected void onBeforeClusterItemRendered(MapMarker marker, MarkerOptions options) {
            String title = null;
            if (marker.providerData != null && marker.providerData.name != null) {
                title = marker.providerData.name;
            }
            options.position(marker.getPosition()).anchor(0.5f, 0.5f);
            if (title != null) {
                options.title(title);
            }
            BitmapDescriptor descriptor = getDescriptor(marker);
            if (descriptor != null) {
                options.icon(descriptor);
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MapMarker> cluster) {
            int size = cluster.getSize();
            if (size > 0) {
                MapMarker marker = cluster.getItems().iterator().next();
                if (marker.getTransportMode() == TransportMode.WALKING) {
                    return false;
                }
            }
            return size > 1 && mZoom < 18;
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MapMarker> cluster, MarkerOptions markerOptions) {

            if (!MapFragment.this.isAdded()) {
                return;
            }
            // Combine the icons of up to four distinct providers into one cluster icon.
            List<Drawable> profilePhotos = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));
            // 24 dp converted to pixels; at density 2.0 this gives 48 × 48.
            int width = (int)(24 * MapFragment.this.getResources().getDisplayMetrics().density);
            int height = (int)(24 * MapFragment.this.getResources().getDisplayMetrics().density);
            HashMap<Provider, MapMarker> seen = new HashMap<Provider, MapMarker>();
            for (MapMarker mm : cluster.getItems()) {
                if (profilePhotos.size() == 4) {
                    break;
                }
                // Takes one drawable per distinct provider. Items with a null provider share the
                // HashMap's null key, so together they count as one provider.
                if (seen.get(mm.getProvider()) == null) {
                    seen.put(mm.getProvider(), mm);
                    Drawable drawable = getDrawable(mm);
                    // An item with no icon at all adds no image to the cluster.
                    if (drawable != null) {
                        drawable.setBounds(0, 0, width, height);
                        profilePhotos.add(drawable);
                    }
                }
            }
            MultiDrawable multiDrawable = new MultiDrawable(profilePhotos);
            multiDrawable.setBounds(0, 0, width, height);

            mClusterImageView.setImageDrawable(multiDrawable);
            // The cluster size is the text on the icon, for example "7".
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected void onClusterItemRendered(MapMarker mapMarker, Marker marker) {
            super.onClusterItemRendered(mapMarker,marker);
            MarkerData md = mMarkers.get(mapMarker);
            if (md != null) {
                md.mMarker = marker;
            }
        }

        /**
         * Precedence: a booked vehicle uses the provider's active bitmap, then the provider's map
         * bitmap, then the item's icon resource, where 0 means no icon. The walking icon is
         * swapped for its small form. If any of this throws, the code falls back to the resource
         * icon.
         */
        Drawable getDrawable(MapMarker marker) {
            int icon = marker.getIcon();
            if (icon == R.drawable.ic_102_walk_icon) {
                icon = R.drawable.ic_102_walk_icon_small;
            }
            boolean c2gActive = false;
            if (marker instanceof Car2GoProvider && marker.position != null) {
                String loc = ((Car2GoProvider)marker).getLocationName();
                // Booking is checked through a controller looked up by the item's location name,
                // and only for items of that provider type that have a position.
                if (Car2GoController.getInstance(MapFragment.this.getActivity(), loc).isBooked(marker)) {
                    icon = R.drawable.car2go_active;
                    c2gActive = true;
                }
            }
            Drawable drawable = null;
            try {
                Provider p = marker.getProvider();
                if (c2gActive && p != null && p.iconActiveBitmap != null) {
                    drawable = new BitmapDrawable(getResources(), p.iconActiveBitmap);
                } else {
                    if (p != null && p.mapIcon != null) {
                        drawable = new BitmapDrawable(getResources(), p.mapIcon);
                    } else {
                        if (icon != 0) {
                            drawable = getResources().getDrawable(icon);
                        }
                    }
                }
            } catch (Exception e) {
                if (icon != 0) {
                    drawable = getResources().getDrawable(icon);
                }
            }
            return drawable;
        }

        /**
         * Uses the same precedence as getDrawable, but yields a BitmapDescriptor for single
         * markers, so single icons match the ones inside clusters.
         */
        BitmapDescriptor getDescriptor(MapMarker marker) {
            int icon = marker.getIcon();
            if (icon == R.drawable.ic_102_walk_icon) {
                icon = R.drawable.ic_102_walk_icon_small;
            }
            boolean c2gActive = false;
            if (marker instanceof Car2GoProvider && marker.position != null) {
                String loc = ((Car2GoProvider)marker).getLocationName();
                if (Car2GoController.getInstance(MapFragment.this.getActivity(), loc).isBooked(marker)) {
                    icon = R.drawable.car2go_active;
                    c2gActive = true;
                }
            }
            BitmapDescriptor descriptor = null;
            try {
                Provider p = marker.getProvider();
                if (c2gActive && p != null && p.iconActiveBitmap != null) {
                    descriptor = BitmapDescriptorFactory.fromBitmap(p.iconActiveBitmap);
                } else {
                    if (p != null && p.mapIcon != null) {
                        descriptor = BitmapDescriptorFactory.fromBitmap(p.mapIcon);
                    } else {
                        if (icon != 0) {
                            descriptor = BitmapDescriptorFactory.fromResource(icon);
                        }
                    }
                }
            } catch (Exception e) {
                if (icon != 0) {
                    descriptor = BitmapDescriptorFactory.fromResource(icon);
                }
            }
            return descriptor;
        }
    }

    @Subscribe
    public void onBookingEvent(BookingEvent event) {
        redraw();
    }

    public void setTrafficEnabled(boolean enabled) {
        GoogleMap map = getMap();
        if (map != null) {
            map.setTrafficEnabled(enabled);
        }
    }

    /**
     * Draws the route at routeIndex with width 9, without clearing routes already shown, when that
     * route exists.
     */
    public void showRoute(Directions directions, int routeIndex) {
        if (directions != null && directions.routes != null && directions.routes.size() > routeIndex && directions.routes.get(routeIndex) != null) {
            showRoute(directions.routes.get(routeIndex), 9, false);
        }
    }

    /**
     * Ignored unless the map is ready and the route has at least one leg.
     */
    public void showRoute(Directions.Route route, int width, boolean clearBefore) {
        if (isMapReady() && route != null && route.legs != null && route.legs.size() != 0) {
            mRouteRenderer.showRoute(route, width, clearBefore);
        }
    }

    /**
     * An entry is created only the first time an item is seen, so a repeat keeps its existing
     * MarkerData and rendered Marker; the item is passed to the cluster manager on every call.
     * Items only appear after the caller calls cluster().
     */
    void addMarker(MapMarker item) {
        synchronized (mMarkerLock) {
            GoogleMap map = getMap();
            if (item != null && map != null) {
                if (mMarkers.get(item) == null) {
                    mMarkers.put(item, new MarkerData(item, null, null));
                }
                mClusterManager.addItem(item);
                mHasTaxi |= item instanceof TaxiProvider;
            }
        }
    }

    /**
     * Returns the rendered Markers of non-expired entries; an entry the renderer has not drawn yet
     * adds null.
     */
    public Collection<Marker> getAllMarkers() {
        ArrayList<Marker> list = new ArrayList<Marker>();
        synchronized (mMarkerLock) {
            for (MarkerData md : mMarkers.values()) {
                if (!md.mMapMarker.isExpired()) {
                    list.add(md.mMarker);
                }
            }
        }
        return list;
    }

    /**
     * Scans the entries with MarkerData.equals(Marker); returns null for markers that are not ride
     * items, such as the start and end pins or the taxi marker.
     */
    public MapMarker getMapItem(Marker marker) {
        MapMarker item = null;
        synchronized (mMarkerLock) {
            for (Map.Entry<MapMarker, MarkerData> e : mMarkers.entrySet()) {
                if (e.getValue().equals(marker)) {
                    item = e.getKey();
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Only acts when ready. It resets the taxi flag and the entries, the driving route, the
     * cluster items and everything on the map. The transit renderer and stored start and end
     * positions are kept, so a later redraw brings the pins back.
     */
    public void clear() {
        if (isMapReady()) {
            mHasTaxi = false;
            if(mMarkers != null) {
                mMarkers.clear();
            }
            mMarkers.clear();
            mRouteRenderer.clear();
            if(mClusterManager != null) {
                mClusterManager.clearItems();
            }
            if (getMap() != null) {
                getMap().clear();
            }
        }
    }

    /**
     * Keeps one distance-based algorithm per listed mode, so items of different listed modes never
     * share a cluster. Every other mode, including walking and a null mode, goes into mOthers,
     * where those modes can mix.
     */
    class ClusterAlgorithm implements Algorithm<MapMarker> {
        HashMap<TransportMode, NonHierarchicalDistanceBasedAlgorithm<MapMarker>> mAlgorithms =
                new HashMap<TransportMode, NonHierarchicalDistanceBasedAlgorithm<MapMarker>>();
        NonHierarchicalDistanceBasedAlgorithm<MapMarker> mOthers;

        ClusterAlgorithm() {
            mAlgorithms.put(TransportMode.DRIVING, new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put(TransportMode.BIKING, new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put(TransportMode.TRANSIT, new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put(TransportMode.PARKING, new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put(TransportMode.RIDESHARE, new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mAlgorithms.put(TransportMode.TAXI, new NonHierarchicalDistanceBasedAlgorithm<MapMarker>());
            mOthers = new NonHierarchicalDistanceBasedAlgorithm<MapMarker>();
        }

        @Override
        public void addItem(MapMarker marker) {
            try {
                // An unlisted mode makes get() return null, and the resulting NullPointerException
                // sends the item to mOthers.
                mAlgorithms.get(marker.getTransportMode()).addItem(marker);
            } catch (NullPointerException npe) {
                mOthers.addItem(marker);
            }
        }

        @Override
        public void addItems(Collection<MapMarker> mapMarkers) {
            for (MapMarker marker : mapMarkers) {
                try {
                    mAlgorithms.get(marker.getTransportMode()).addItem(marker);
                } catch (NullPointerException npe) {
                    mOthers.addItem(marker);
                }
            }
        }

        @Override
        public void clearItems() {
            for (NonHierarchicalDistanceBasedAlgorithm<MapMarker> algorithm : mAlgorithms.values()) {
                algorithm.clearItems();
            }
            mOthers.clearItems();
        }

        @Override
        public void removeItem(MapMarker marker) {
            try {
                mAlgorithms.get(marker.getTransportMode()).removeItem(marker);
            } catch (NullPointerException npe) {
                mOthers.removeItem(marker);
            }
        }

        @Override
        public Set<? extends Cluster<MapMarker>> getClusters(double zoom) {
            Set<Cluster<MapMarker>> results = new HashSet<Cluster<MapMarker>>();
            for (NonHierarchicalDistanceBasedAlgorithm<MapMarker> algorithm : mAlgorithms.values()) {
                results.addAll(algorithm.getClusters(zoom));
            }
            results.addAll(mOthers.getClusters(zoom));
            return results;
        }

        @Override
        public Collection<MapMarker> getItems() {
            List<MapMarker> items = new ArrayList<MapMarker>();
            for (NonHierarchicalDistanceBasedAlgorithm<MapMarker> algorithm : mAlgorithms.values()) {
                items.addAll(algorithm.getItems());
            }
            items.addAll(mOthers.getItems());
            return items;
        }
    }

    class MManager extends MarkerManager {

        MManager(GoogleMap map) {
            super(map);
        }

        /**
         * Gives the transit renderer a chance at every tap after the default handling; its true
         * result consumes the tap, so the map's default info window and camera move are skipped.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {
            boolean result = super.onMarkerClick(marker);

            if (mTransitRenderer.onMarkerTapped(marker)) {
                result = true;
            }

            return result;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            Log.d(TAG, "onInfoWindowClick: " + marker);
            super.onInfoWindowClick(marker);
        }
    }

    @Subscribe
    public void onDisplayMarkers(DisplayMarkersEvent event) {
        // Ignored while a route view has replaced the markers. Items are added on top of the
        // existing ones, null items are skipped, and clustering runs once after all of them are
        // added.
        if (mShouldAutoLoadMarkers) {
            ArrayList<MapMarker> list = event.getMarkers();
            if (list != null) {
                for (MapMarker marker : list) {
                    if (marker != null) {
                        addMarker(marker);
                    }
                }
            }
            mClusterManager.cluster();
        }
    }

    @Subscribe
    public void onTaxiEvent(TaxiEvent event) {
        // Reacts only to booking status changes that include a vehicle. The first one creates the
        // marker with the driver's name as title and the taxi icon; later ones only move it.
        if (event.getType() == TaxiEvent.Type.TAXI_BOOKING_STATUS_CHANGED) {
            TaxiStatus status = event.getStatus();
            if (status != null && status.vehicle != null) {
                if (mTaxiMarker == null) {
                    MarkerOptions options = new MarkerOptions().anchor(0.5f, 0.5f);
                    if(status.driverName != null) {
                        options.title(status.driverName);
                    }
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_driver));
                    options.position(status.vehicle.getLocation());
                    mTaxiMarker = new MarkerData(null, getMap().addMarker(options), options);
                }
                // Also runs right after creation, setting the same position again.
                mTaxiMarker.mMarker.setPosition(status.vehicle.getLocation());
            }
        }
    }
}
