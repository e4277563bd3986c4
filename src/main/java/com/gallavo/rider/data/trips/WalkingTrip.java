/*
 * A single-leg trip made on foot from the start marker to the end marker; every mode list it
 * reports holds only WALKING. Distance and duration come from the inherited getEdgeValue for the
 * start marker, end marker and WALKING, and that one value drives the calorie cost, the duration
 * array and the icon. collectDistanceMatrixPairs uses the same lookup on getStart and getEnd to
 * queue the pair for a distance-matrix request when no value exists yet. Walking directions are
 * requested through the edge controller with a callback and read back by getDirectionsArray.
 */
package com.gallavo.rider.data.trips;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.util.AsyncCallback;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WalkingTrip extends GallaVoTrip {

	public WalkingTrip(ArrayList<MapMarker> markers,
			GraphController graphController, Context context) {
		super(markers, graphController, context);
	}

	@Override
	public TransportMode getTransportMode() {
		return TransportMode.WALKING;
	}

	/**
	 * Calories burned per meter walked, so 1500 m gives 90 cal.
	 */
	final static double CALORIES_PER_METER_FOR_WALKING = 0.06;

	public String getCost() {
		// An empty string is returned when no distance value is available yet.
		String summary = "";
		DistanceMatrix.Value dur_dis = getDistanceDuration();
		if(dur_dis != null) {
			// The cast truncates toward zero, e.g. 1234 m * 0.06 = 74.04 gives "74 cal".
			int cal = (int) (dur_dis.distance * CALORIES_PER_METER_FOR_WALKING);
			summary=  String.format("%d cal",cal); 
		}
		return summary; 
	}

	@Override
	public String getTripSummary() {
		return String.format("%s - %s",
				getStart().getAddress(),
				getEnd().getAddress());
	}

	@Override
	public DistanceMatrix.Value getDistanceDuration() {
		return getEdgeValue(this.getStartMarker(), this.getEndMarker(), this.getTransportMode());
	}

	@Override
	public ArrayList<TransportMode> getTripModes() {
		ArrayList<TransportMode> modes = new ArrayList<TransportMode>();
		modes.add(TransportMode.WALKING);
		return modes;	}


	@Override
	public float[] getTripDurations() {
		// With no edge value this falls back to a single duration of 1; otherwise it returns one
		// entry holding the edge duration, read through a second getDistanceDuration call.
		return getDistanceDuration() == null ? new float[]{1f} : new float[] {(float)getDistanceDuration().duration };
	}
	
	@Override
	public void setDirections(AsyncCallback response, TransportMode mode) {
		// The mode argument is ignored: the request is always for walking directions between the
		// start and end markers.
		this.setDirections(getStartMarker(), getEndMarker(), TransportMode.WALKING, response);
	}
	
	public void setDirections(MapMarker start, MapMarker end, TransportMode m, AsyncCallback response) {
		// The result arrives through the response callback and is not returned here.
		mGraphController.edgeController.setEdgeDirections(start, end, m, response);
	}

	@Override
	public Directions[] getDirectionsArray() {
		Directions[] directions = new Directions[1];
		// Holds one element, whatever getEdgeDirections returns for the walking edge.
		directions[0] = mGraphController.getEdgeDirections(getStartMarker(), getEndMarker(), TransportMode.WALKING);
		return directions;
	}

	@Override
	public ArrayList<TransportMode> getModes() {
		ArrayList<TransportMode> edge_modes = new ArrayList<TransportMode>();
		edge_modes.add(TransportMode.WALKING);
		return edge_modes;
	}

	@Override
	public ArrayList<View> createTripIcons(Context ctx) {
		ArrayList<View> imageViews = new ArrayList<View>();
		ImageView image = new ImageView(ctx);
		// Only the walk icon is added, so the list always has exactly one view.
		image.setImageResource(R.drawable.ic_102_walk_icon);
		DistanceMatrix.Value v = getDistanceDuration();
		String time_string = v != null ? ""+v.getDuration() : "";
		imageViews.add(image);
		return imageViews;
	}
	
	@Override
	public String getDisplayName() {
		// A generic trip gets a fixed label; otherwise the ride's own display name is used.
		return isGeneric() ? "Go for a walk" : getRide().getDisplayName();
	}

	@Override
	public void collectDistanceMatrixPairs(HashMap<TransportMode, GraphController.MapMarkerListPair> mtopm) {
		DistanceMatrix.Value value = getEdgeValue(getStart(), getEnd(), TransportMode.WALKING);
		if(value == null) {
			// The map must already hold a pair for WALKING; start goes into the first list and end
			// into the second, keeping the two lists aligned by index.
			GraphController.MapMarkerListPair pair = mtopm.get(TransportMode.WALKING);
			pair.addFirst(getStart());
			pair.addSecond(getEnd());
		}
	}
	
}
