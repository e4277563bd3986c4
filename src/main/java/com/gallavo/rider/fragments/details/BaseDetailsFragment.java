/*
 * Holds the state and lifecycle that every trip-detail screen shares: the selected ride marker,
 * the trip, the transport mode, and handles to analytics, the graph controller, a handler and the
 * map fragment. Callers get a subclass from getInstance, which also wires up the activity. They
 * then call showDetails to load directions before the subclass renders. Between onStart and onStop
 * the fragment is registered on the event bus. The map is switched into a details mode whose
 * earlier state is saved on start and restored on stop, so those two calls must stay paired.
 */
package com.gallavo.rider.fragments.details;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.model.MapMarker;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.events.rental.BookingsLoadedEvent;
import com.gallavo.rider.fragments.BaseFragment;
import com.gallavo.rider.fragments.MapFragment;
import com.gallavo.util.AsyncCallback;
import com.gallavo.util.BusProvider;
import com.squareup.otto.Subscribe;

public abstract class BaseDetailsFragment extends BaseFragment {

    protected MapMarker mRide;
    protected MapMarker mStart;
    protected MapMarker mEnd;
    protected TransportMode mTransportMode;
    public GallaVoTrip trip;

    protected Activity activity;

    protected GraphController mGraphController;
    protected EasyTracker mTracker;
    protected MapFragment mMap;

    protected Handler mHandler;

    protected BaseDetailsFragment(TransportMode mode){
        mTransportMode = mode;
    }

    /**
     * Builds the per-activity helpers before the fragment is attached. The Handler is bound to the
     * looper of the calling thread, and onBookingsLoaded later posts UI work to it.
     */
    void setActivity(Activity act) {
        activity = act;

        mTracker = EasyTracker.getInstance(activity);
        mGraphController = GraphController.getInstance(act);
        mHandler = new Handler();
    }

    /**
     * Stores the marker and trip first so subclasses can read them when the callback fires. With a
     * trip, the trip computes directions for this fragment's mode and receives the callback. With
     * no trip, the callback runs at once on the caller's thread.
     */
    public void showDetails(MapMarker m, GallaVoTrip trip, AsyncCallback callback){
        mRide = m;
        this.trip = trip;

        if(trip != null){
            trip.setDirections(callback, getTransportMode());
        }else{
            callback.call();
        }
    }

    /**
     * Maps a mode to its details subclass, with RIDESHARE and TAXI sharing one class. Any mode not
     * listed leaves the result null, which the caller must handle. setActivity is called only on a
     * fragment that was created.
     */
    public static BaseDetailsFragment getInstance(MainActivity activity, TransportMode mode) {
        BaseDetailsFragment fragment = null;
        switch (mode) {
            case WALKING:
                fragment = new WalkingDetailsFragment();
                break;
            case DRIVING:
                fragment = new DrivingDetailsFragment();
                break;
            case TRANSIT:
                fragment = new TransitDetailsFragment();
                break;
            case BIKING:
                fragment = new BikingDetailsFragment();
                break;
            case RIDESHARE:
            case TAXI:
                fragment = new TaxiDetailsFragment();
                break;
            case PARKING:
                fragment = new ParkingDetailsFragment();
                break;
        }
        if (fragment != null) {
            fragment.setActivity(activity);
        }
        return fragment;
    }

    public void togglePanel(View panel) {
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
        } else {
            panel.setVisibility(View.VISIBLE);
        }
    }

    public void showPanel(View panel) {
        panel.setVisibility(View.VISIBLE);
    }

    public void hidePanel(View panel) {
        panel.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Assumes the host is a MainActivity; the bus subscriber below may replace this reference
        // later.
        mMap = ((MainActivity)getActivity()).getMapFragment();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Covers instances that never went through getInstance, so the tracker, graph controller
        // and handler exist before the map and analytics calls below.
        if (activity == null) {
            activity = getActivity();
            mTracker = EasyTracker.getInstance(activity);
            mGraphController = GraphController.getInstance(activity);
            mHandler = new Handler();
        }

        BusProvider.getInstance().register(this);
        mMap.setMargin(0);
        // The snapshot is taken before the map settings change, so restoreState in onStop returns
        // the map to how the earlier screen left it.
        mMap.saveState();
        mMap.setShowStartEndRoute(false);
        mMap.setShowStartEndMarkers(true);
        mMap.hideInfoWindow(); //TODO: make sure undone
        mTracker.set("&cd", getScreenName());
        mTracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        mMap.setShowStartEndRoute(true);
        mMap.setShowStartEndMarkers(true);
        // Reverses onStart by turning route display back on and restoring the saved map state.
        // Unregistering keeps bus events such as booking updates from reaching a stopped fragment.
        mMap.restoreState();
        BusProvider.getInstance().unregister(this);
    }


    @Subscribe
    public void setMapFragment(MapFragment map) {
        this.mMap = map;
    }

    protected String formatTime(double d) {
        // Gives minutes to one decimal, with the plural unit only strictly above 1: 2.5 gives "2.5
        // mins", while 1.0 gives "1.0 min".
        return String.format("%.1f %s", d, d > 1 ? "mins" : "min");
    }

    @Subscribe
    public void onBookingsLoaded(BookingsLoadedEvent event) {

        // Reacts only when the loaded bookings are for the same marker type as the shown ride.
        // populateUI is posted through mHandler so it runs on that handler's thread rather than on
        // the thread that delivered the event.
        if (mRide != null && mRide.getType().equals(event.getType())) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    populateUI();
                }
            });
        }
    }

    protected abstract TransportMode getTransportMode();

    protected abstract String getScreenName();

    protected abstract void populateUI();

    public abstract void showDetails(MapMarker marker, GallaVoTrip trip);
}
