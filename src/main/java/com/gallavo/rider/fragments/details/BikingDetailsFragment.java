/*
 * Shows bike trip details: a header naming the ride or trip, no action buttons, and a right-hand
 * drawer. The drawer combines a one-row summary of walk time, bike time, arrival, distance and
 * cost with the list of route legs. setUpDrawer replaces the parent's drawer setup and collects up
 * to three Directions legs from the trip. The same leg list feeds both the drawer and the
 * collapsible directions view.
 */
package com.gallavo.rider.fragments.details;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.data.trips.BikingTrip;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BikingDetailsFragment extends RideDetailsFragment {

    private static final String TAG = BikingDetailsFragment.class.getSimpleName();

    public BikingDetailsFragment(){
        super(TransportMode.BIKING);
    }

    @Override
    protected void setupHeader() {
        Resources res = getResources();
        mHeader.setBackgroundColor(res.getColor(R.color.medium_gray));
        mHeaderTitle.setTextColor(res.getColor(R.color.dark_green_text));
        // Uses the ride marker's name first, falls back to the trip's, and clears the title when
        // neither exists.
        if(mRide != null)
            mHeaderTitle.setText(mRide.getDisplayName());
        else if(trip != null)
            mHeaderTitle.setText(trip.getDisplayName());
        else
            mHeaderTitle.setText("");
    }

    @Override
    protected void setupActions() {
        mActionButtons.setVisibility(View.GONE);
    }

    @Override
    protected void setupDetails() {

    }

    @Override
    protected TransportMode getTransportMode() {
        return TransportMode.BIKING;
    }

    @Override
    protected List<HashMap<String, Object>> getDrawerMenu() {
        List<HashMap<String, Object>> menu = new ArrayList<HashMap<String, Object>>();

        menu.add(getDisplayHashMap());

        return menu;
    }

    @Override
    protected String getScreenName() {
        // A generic trip reports as plain biking; a non-generic trip, or no trip at all, reports
        // as bikeshare.
        return trip != null && trip.isGeneric() ? "Biking Details" : "Bikeshare Details";
    }

    @Override
    protected int getLayout() {
        return R.layout.details_biking_drawer;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Sent on every view creation, separately from the app-view hit that onStart sends.
        mTracker.send(MapBuilder.createEvent("Screen Loaded",
                "BikingDetailsScreen_Loaded",
                "Screen loaded for biking details",
                null).build());
    }

    @Override
    public void setUpDrawer(){
        Log.d(TAG, "setUpDrawer");
        mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) getActivity().findViewById(R.id.right_drawer);

        List<HashMap<String, Object>> menu = getDrawerMenu();

        // Keys in the first array pair by position with the view IDs in the second, so both arrays
        // must keep the same order. The single summary row uses the layout returned by getLayout.
        SimpleAdapter sa = new SimpleAdapter(getActivity(), menu, getLayout(), new String[]{
                "walk_duration",
                "bike_duration",
                "trip_time",
                "trip_distance",
                "cost"
        }, new int[]{
                R.id.bike_drawer_walk_duration,
                R.id.bike_drawer_bike_duration,
                R.id.bike_drawer_arrive_value,
                R.id.bike_drawer_distance_value,
                R.id.bike_drawer_cost_value
        });

        ArrayList<Directions> directions = new ArrayList<Directions>();

        if (trip != null) {
            // The cast assumes that any trip given to this fragment is a BikingTrip.
            BikingTrip bikingTrip = (BikingTrip) trip;
            Directions dir = null;
            // A generic trip contributes only its main leg. Otherwise the start leg, main leg and
            // end leg are added in that order, each only when present, so the list holds zero to
            // three legs.
            if (trip.isGeneric()) {
                directions.add(bikingTrip.getTripDirections());
            } else {
                dir = bikingTrip.getStartDirections();
                if (dir != null) {
                    directions.add(dir);
                }
                dir = bikingTrip.getTripDirections();
                if (dir != null) {
                    directions.add(dir);
                }
                dir = bikingTrip.getEndDirections();
                if (dir != null) {
                    directions.add(dir);
                }
            }
        }

        // The summary row and the direction legs share one list adapter, while the collapsible
        // view gets the same legs through its own adapter.
        mAdapter = new CompoundAdapter(sa, new DirectionsAdapter(directions));
        mDrawerList.setAdapter(mAdapter);
        mDirections.setAdapter(new CollapsibleDirectionsAdapter(directions));
    }

    private HashMap<String, Object> getDisplayHashMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        // With no trip the map stays empty, so the summary row gets no values.
        if(trip != null) {
            // Durations are divided by 60.0 before formatting: 900 gives 15.0 and shows "15.0
            // mins". A missing total shows "0.0 min".
            map.put("walk_duration", formatTime(trip.getTotalWalkingValue() == null ? 0 : trip.getTotalWalkingValue().duration/60.0));
            map.put("bike_duration", formatTime(trip.getTotalBikingValue() == null ? 0 : trip.getTotalBikingValue().duration/60.0));
            map.put("trip_time", trip.getArrival());
            // Dividing by 1609 turns the stored distance into miles, so 3218 gives "2.0 mi" and a
            // missing value gives "0.0 mi".
            map.put("trip_distance", String.format("%.1f mi", trip.getDistanceDuration() == null ? 0 : trip.getDistanceDuration().distance/1609.0));
            map.put("cost", trip.getCost());
        }

        return map;
    }

    @Override
    protected Drawable getRideIcon() {
        return getResources().getDrawable(R.drawable.ic_transport_bicycle_icon);
    }

}
