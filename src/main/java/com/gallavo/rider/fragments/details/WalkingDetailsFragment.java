/*
 * Fills the walking details screen: a header titled with the ride or trip name, and a drawer whose
 * summary row is followed by step-by-step directions. An analytics event is sent once the view
 * exists. Row values come from the walking edge between start and end, while depart, arrive and
 * cost are taken from the trip when one is set.
 */
package com.gallavo.rider.fragments.details;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WalkingDetailsFragment extends RideDetailsFragment {

	public WalkingDetailsFragment() {
		super(TransportMode.WALKING);
	}

	@Override
	protected void setupHeader(){
		Resources res = getResources();
		mHeader.setBackgroundColor(res.getColor(R.color.medium_gray));
		mHeaderTitle.setTextColor(res.getColor(R.color.dark_green_text));
		if(mRide != null){
			mHeaderTitle.setText(mRide.getDisplayName());
		} else if(trip!=null) {
            mHeaderTitle.setText(trip.getDisplayName());
        } else {
            mHeaderTitle.setText("");
        }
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
		return TransportMode.WALKING;
	}

	@Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent after the superclass has built the view, once for each view creation.
        mTracker.send(MapBuilder.createEvent("Screen Loaded", "WalkingDetailsScreen_Loaded",
                "Screen loaded for walking details", null).build());
    }

	@Override
	protected List<HashMap<String,Object>> getDrawerMenu() {
		List<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
        items.add(getDisplayHashMap());
		return items;
	}

    @Override
    protected String getScreenName() { return "Walking Details"; }

    @Override
    public void setUpDrawer() {
        super.setUpDrawer();

        // This runs after super.setUpDrawer(), which creates the SimpleAdapter wrapped below. A
        // null directions array becomes an empty list, so both adapters still receive a list.
        final Directions[] dirArray = trip.getDirectionsArray();
        List<Directions> dirs;
        if(dirArray != null){
            dirs = Arrays.asList(dirArray);
        } else {
            dirs = new ArrayList<Directions>();
        }
        // The combined adapter keeps the superclass's summary row and adds the directions entries
        // after it. The collapsible list gets the same directions list.
        mAdapter = new CompoundAdapter((SimpleAdapter)mAdapter,new DirectionsAdapter(dirs));
        mDrawerList.setAdapter(mAdapter);
        mDirections.setAdapter(new CollapsibleDirectionsAdapter(dirs));
    }

    @Override
    protected int getLayout() {
        return R.layout.details_walking_drawer;
    }

    /**
     * Builds the summary row. With no walking directions, only the labels and cost are set.
     * Without a trip, depart reads "Now", arrive is blank and cost is "$0".
     */
    private HashMap<String,Object> getDisplayHashMap(){
        HashMap<String,Object> item = new HashMap<String,Object>();
        item.put("drawer_type_label", getTransportMode().getDisplayName());
        item.put("drawer_depart_label", getTransportMode().getDisplayName() + " depart: ");
        Directions toEnd = getDirectionsToEnd();
        if(toEnd != null){
            item.put("drawer_depart_value", trip == null ? "Now" : trip.getDeparture());
            // The walking time is divided by 60 before formatTime. The distance uses 1609 per
            // mile, so 804.5 becomes "0.5 mi".
            item.put("drawer_duration_to_stop_value", formatTime(toEnd.getTime()/60.0));
            item.put("drawer_arrive_value", trip == null ? "" : trip.getArrival());
            item.put("drawer_distance_value", String.format("%.1f", toEnd.getDistance()/1609.0) + " mi");
        }
        item.put("drawer_cost_value", trip == null ? "$0" : trip.getCost());
        return item;
    }

    private Directions getDirectionsToEnd(){
        // The walking leg between the rider's two endpoints; it does not depend on mRide.
        return mGraphController.getEdgeDirections(mStart, mEnd, TransportMode.WALKING);
    }

    @Override
    protected Drawable getRideIcon() {
        return getResources().getDrawable(R.drawable.ic_102_walk_icon);
    }

}
