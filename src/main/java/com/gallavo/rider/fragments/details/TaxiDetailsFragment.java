/*
 * Fills the taxi ride details screen: a gray header titled with the ride or trip name, a drawer
 * with one summary row, and a map showing the taxi route from start to end. The overridden hooks
 * supply the taxi-specific parts and use fields inherited from RideDetailsFragment (mRide, trip,
 * mStart, mEnd, mMap, mGraphController). Each value in the row comes from edge directions that the
 * graph controller returns for the ride and the two endpoints. Any of those values may therefore
 * be blank when no directions exist.
 */
package com.gallavo.rider.fragments.details;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gallavo.model.google.directions.Directions;
import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaxiDetailsFragment extends RideDetailsFragment {

	public TaxiDetailsFragment() {
		super(TransportMode.TAXI);
	}

	@Override
	protected void setupHeader(){
		Resources res = getResources();
		mHeader.setBackgroundColor(res.getColor(R.color.medium_gray));
		mHeaderTitle.setTextColor(res.getColor(R.color.dark_green_text));
		// The title prefers the ride's name, then the trip's. When neither exists it is set to an
		// empty string, so no earlier text remains.
		if(mRide != null){
			mHeaderTitle.setText(mRide.getDisplayName());
		} else if(trip!=null) {
			mHeaderTitle.setText(trip.getDisplayName());
		} else {
            mHeaderTitle.setText("");
        }
	}

    @Override
    protected void setupDetails() {

    }

    @Override
	protected TransportMode getTransportMode() {
		return TransportMode.TAXI;
	}

	@Override
	protected List<HashMap<String,Object>> getDrawerMenu() {
		List<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
        items.add(getDisplayHashMap());
		return items;
	}

	@Override
	protected void setupActions() {
		mActionButtons.setVisibility(View.GONE);
	}

    @Override
    protected String getScreenName() { return "Taxi Details"; }

    @Override
    public void drawPolyline() {
        // Nothing is drawn until both endpoints are known. The route line needs a first route in
        // the directions, but centering and marker replacement run either way, so the map still
        // frames start and end even without a line.
        if(mStart != null && mEnd != null) {
            Directions dStartToStation = mGraphController.getEdgeDirections(mStart, mEnd, TransportMode.TAXI);
            if (dStartToStation != null && dStartToStation.routes != null && dStartToStation.routes.size() > 0 && dStartToStation.routes.get(0) != null) {
                mMap.showRoute(dStartToStation, 0);
                mMap.centerMapOnTrip(mStart.getPosition(), mEnd.getPosition(), null);
            }
            mMap.centerMapOnTrip(mStart.getPosition(), mEnd.getPosition(), null);
            mMap.replaceAllMarkersWith(mStart, mRide, mEnd);
        }

    }
    @Override
    protected int getLayout() {
        return R.layout.details_taxi_drawer;
    }

    /**
     * Builds the single drawer row as label/value pairs. Time, distance and cost entries are blank
     * or absent when the matching data is missing, so the row can still be built.
     */
    private HashMap<String,Object> getDisplayHashMap(){
        HashMap<String,Object> item = new HashMap<String,Object>();
        if(getTransportMode().getDisplayName() != null){
            item.put("drawer_type_label", getTransportMode().getDisplayName());
            item.put("drawer_depart_label", getTransportMode().getDisplayName() + " depart:");
        } else {
            item.put("drawer_type_label", getTransportMode());
            item.put("drawer_depart_label", getTransportMode() + " depart:");
        }
        Directions toRide = getDirectionsToRide();
        Directions toEnd = getDirectionsToEnd();
        if(toRide != null) {
            // The depart value is the raw time of the ride's driving leg to the start; it is not
            // passed through formatTime.
            item.put("drawer_depart_value", toRide.getTime());
        } else {
            item.put("drawer_depart_value", "");
        }
        if(toEnd != null){
            // The time is divided by 60 before formatTime. The distance is divided by 1609 (meters
            // per mile), so 3218 becomes "2.0 mi".
            item.put("drawer_arrive_value", formatTime(toEnd.getTime()/60.0));
            item.put("drawer_distance_value", String.format("%.1f", toEnd.getDistance()/1609.0) + " mi");
        } else {
            item.put("drawer_arrive_value", "");
            item.put("drawer_distance_value", "");
        }
        // When there is no trip, the cost key is left out entirely rather than set blank.
        if(trip != null) {
            item.put("drawer_cost_value", trip.getCost());
        }
        return item;
    }

    private Directions getDirectionsToRide(){
        // The leg from the ride's position to the rider's start, looked up in driving mode.
        return mGraphController.getEdgeDirections(mRide, mStart, TransportMode.DRIVING);
    }

    private Directions getDirectionsToEnd(){
        return mGraphController.getEdgeDirections(mRide, mEnd, TransportMode.TAXI);
    }

    @Override
    protected Drawable getRideIcon() {
        return getResources().getDrawable(R.drawable.ic_taxi_driver);
    }

}
