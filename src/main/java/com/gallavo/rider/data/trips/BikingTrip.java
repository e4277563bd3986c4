/*
 * Models a bike trip in one of two shapes: a single biking leg from start to end, or a walk to the
 * first bike dock, a ride to the last dock and a walk on to the end. Docks are found by scanning
 * the inherited mMarkers list for BikingProvider entries. Each leg's distance, duration and
 * directions are looked up per marker pair and mode through getEdgeValue and the graph controller.
 * collectDistanceMatrixPairs queues legs whose values are still missing, and setDirections
 * requests directions for every leg.
 */
package com.gallavo.rider.data.trips;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.BikingProvider;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.util.AsyncCallback;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BikingTrip extends GallaVoTrip {
    private static final String TAG = "BikingTrip";
    /**
     * Calories per meter ridden, used by getCost for generic trips: a 5000 m trip gives 5000 *
     * 0.02 = 100, shown as "100 cal".
     */
    private static final double CALORIES_PER_METER_FOR_BIKING = 0.02;

    public BikingTrip(ArrayList<MapMarker> markers, GraphController graphController, Context context) {
        super(markers, graphController, context);
    }

    public TransportMode getTransportMode() {
        return TransportMode.BIKING;
    }

    public TransportMode getMode() {
        return TransportMode.BIKING;
    }

    public ArrayList<TransportMode> getTripModes() {
        // The order follows the legs as travelled: one BIKING leg for a generic trip, otherwise
        // walk, bike, walk.
        final ArrayList<TransportMode> modes = new ArrayList<TransportMode>();
        if (isGeneric()) {
            modes.add(TransportMode.BIKING);
        } else {
            modes.add(TransportMode.WALKING);
            modes.add(TransportMode.BIKING);
            modes.add(TransportMode.WALKING);
        }

        return modes;
    }

    public float[] getTripDurations() {
        float[] durations;
        // If either endpoint is generic, the trip is treated as one edge between the start and end
        // markers in this trip's mode; a missing edge value counts as 0.
        if (getStart().isGeneric() || getEnd().isGeneric()) {
            durations = new float[1];
            final DistanceMatrix.Value dv = getEdgeValue(getStartMarker(), getEndMarker(), getTransportMode());
            durations[0] = dv != null ? (float) dv.duration : 0;
        } else {
            // Three legs in travel order; a missing edge value yields 0 for that slot, so a partly
            // loaded trip still gets a length-3 array.
            durations = new float[3];
            DistanceMatrix.Value dv = getEdgeValue(getStart(), getFirstDock(), TransportMode.WALKING);
            durations[0] = dv == null ? 0 : (float) dv.duration;
            dv = getEdgeValue(getFirstDock(), getLastDock(), TransportMode.BIKING);
            durations[1] = dv == null ? 0 : (float) dv.duration;
            dv = getEdgeValue(getLastDock(), getEnd(), TransportMode.WALKING);
            durations[2] = dv != null ? (float) dv.duration : 0;
        }

        return durations;
    }

    public MapMarker getRide() {
        // A marker in BIKING mode is kept only as a fallback; the first BikingProvider seen
        // replaces it and ends the scan, and null is returned if neither is present.
        MapMarker marker = null;
        for (final MapMarker ride : mMarkers) {
            if (marker == null && ride.getTransportMode() == TransportMode.BIKING) {
                marker = ride;
            }
            if (ride instanceof BikingProvider) {
                marker = ride;
                break;
            }
        }
        return marker;
    }

    public String getTripSummary() {
        String summary = "";

        // Dock names are used when both docks exist; a generic trip falls back to addresses, and
        // any other case leaves the summary empty.
        final BikingProvider dockStart = getFirstDock();
        final BikingProvider dockEnd = getLastDock();
        if (dockStart != null && dockEnd != null) {
            summary = dockStart.getDockName() + " - " + dockEnd.getDockName();
        }
        else if (isGeneric()) {
        	summary = getStart().getAddress() + " - " + getEnd().getAddress();
        }

        return summary;
    }

    public String getCost() {
        // Calories are shown only for a generic trip whose distance is known; every other case
        // uses the superclass cost.
        if (isGeneric()) {
            final DistanceMatrix.Value val = getDistanceDuration();
            if (val != null) {
                final int calories = (int) (val.distance * CALORIES_PER_METER_FOR_BIKING);
                return String.format("%d cal", calories);
            }
        }

        return super.getCost();
    }

    public MapMarker getEndNode() {
        MapMarker marker = null;

        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            if (mMarkers.get(i) instanceof BikingProvider) {
                marker = mMarkers.get(i);
                break;
            }
        }

        return marker;
    }

    public Directions getTripDirections() {
        // For a dock trip this covers only the ride between the docks; the walking legs come from
        // getDirectionsArray.
        return isGeneric()
                ? mGraphController.getEdgeDirections(getStartMarker(), getEndMarker(), TransportMode.BIKING)
                : mGraphController.getEdgeDirections(getFirstDock(), getLastDock(), TransportMode.BIKING);
    }

    public BikingProvider getFirstDock() {
        // Null for generic trips, so every dock-based lookup depends on isGeneric being false.
        return !isGeneric() ? (BikingProvider) getRide() : null;
    }

    public BikingProvider getLastDock() {
        return !isGeneric() ? (BikingProvider) getEndNode() : null;
    }

    public Directions getStartDirections() {
        // Uses the shared GraphController instance and its node with id "start" rather than
        // mGraphController.
        final MapMarker start = GraphController.getInstance().getNodeById("start");
        return getDirections(start, getStartNode(), TransportMode.WALKING);
    }

    public Directions getEndDirections() {
        final GraphController graphController = GraphController.getInstance();
        final MapMarker end = graphController.getNodeById("end");
        return graphController.getEdgeDirections(getEndNode(), end, TransportMode.WALKING);
    }

    public DistanceMatrix.Value getBikingToDock() {
        // Reads mMarkers positions 1 and 2 directly rather than the docks, so the list must hold
        // at least three markers.
        return getEdgeValue(mMarkers.get(1), mMarkers.get(2), TransportMode.BIKING);
    }

    public DistanceMatrix.Value getTotalWalkingValue() {
        DistanceMatrix.Value totalValue = null;
        // Null when either endpoint is generic; otherwise the two walking legs are combined by
        // getTotalValue.
        if (!getStart().isGeneric() && !getEnd().isGeneric()) {
            final DistanceMatrix.Value[] dd = new DistanceMatrix.Value[]{
                    getEdgeValue(getStart(), getFirstDock(), TransportMode.WALKING),
                    getEdgeValue(getLastDock(), getEnd(), TransportMode.WALKING)};
            totalValue = getTotalValue(dd);
        }

        return totalValue;
    }

    public DistanceMatrix.Value getTotalBikingValue() {
        return !getStart().isGeneric() && !getEnd().isGeneric()
                ? getEdgeValue(getFirstDock(), getLastDock(), TransportMode.BIKING)
                : getEdgeValue(getStartMarker(), getEndMarker(), getTransportMode());
    }

    public DistanceMatrix.Value getDistanceDuration() {
        DistanceMatrix.Value totalValue;
        // Combines all three legs for a dock trip, or returns the single start-to-end edge;
        // getCost derives calories from this value's distance.
        if (!getStart().isGeneric() && !getEnd().isGeneric()) {
            final DistanceMatrix.Value[] dd = new DistanceMatrix.Value[]{
                    getEdgeValue(getStart(), getFirstDock(), TransportMode.WALKING),
                    getEdgeValue(getFirstDock(), getLastDock(), TransportMode.BIKING),
                    getEdgeValue(getLastDock(), getEnd(), TransportMode.WALKING)};
            totalValue = getTotalValue(dd);
        } else {
            totalValue = getEdgeValue(getStartMarker(), getEndMarker(), getTransportMode());
        }

        return totalValue;
    }

    public Directions[] getDirectionsArray() {
        // Length 1 for a generic trip and 3 otherwise, with legs in the same order as
        // getTripModes.
        final Directions[] directions = new Directions[isGeneric() ? 1 : 3];

        if (isGeneric()) {
            directions[0] = mGraphController.getEdgeDirections(getStartMarker(), getEndMarker(), TransportMode.BIKING);
        } else {
            directions[0] = mGraphController.getEdgeDirections(getStart(), getFirstDock(), TransportMode.WALKING);
            directions[1] = mGraphController.getEdgeDirections(getFirstDock(), getLastDock(), TransportMode.BIKING);
            directions[2] = mGraphController.getEdgeDirections(getLastDock(), getEnd(), TransportMode.WALKING);
        }

        return directions;
    }

    public void setDirections(AsyncCallback callback, TransportMode mode) {
        // One request per leg, each given the same callback.
        if (!getStart().isGeneric() && !getEnd().isGeneric()) {
            setDirections(getStart(), getFirstDock(), TransportMode.WALKING, callback);
            setDirections(getFirstDock(), getLastDock(), TransportMode.BIKING, callback);
            setDirections(getLastDock(), getEnd(), TransportMode.WALKING, callback);
        } else {
            setDirections(getStartMarker(), getEndMarker(), TransportMode.BIKING, callback);
        }
    }

    public DistanceMatrix.Value getWalkingtoRide() {
        return getEdgeValue(getStart(), getFirstDock(), TransportMode.WALKING);
    }

    public DistanceMatrix.Value getWalkingToEnd() {
        return getEdgeValue(getLastDock(), getEnd(), TransportMode.WALKING);
    }

    public void collectDistanceMatrixPairs(final HashMap<TransportMode, GraphController.MapMarkerListPair> pairs) {
        // For each leg with no edge value yet, the origin goes to the first list and the
        // destination to the second together, so one index names one origin-destination pair. The
        // map needs a BIKING entry, plus a WALKING entry for dock trips, or the add calls act on
        // null.
        final GraphController.MapMarkerListPair bikingPair = pairs.get(TransportMode.BIKING);

        if (isGeneric()) {
            if (getEdgeValue(getStart(), getEndMarker(), TransportMode.BIKING) == null) {
                bikingPair.addFirst(getStart());
                bikingPair.addSecond(getEndMarker());
            }
        } else {
            if (getEdgeValue(getFirstDock(), getLastDock(), TransportMode.BIKING) == null) {
                bikingPair.addFirst(getFirstDock());
                bikingPair.addSecond(getLastDock());
            }

            final GraphController.MapMarkerListPair walkingPair = pairs.get(TransportMode.WALKING);

            if (getEdgeValue(getStart(), getFirstDock(), TransportMode.WALKING) == null) {
                walkingPair.addFirst(getStart());
                walkingPair.addSecond(getFirstDock());
            }

            if (getEdgeValue(getLastDock(), getEnd(), TransportMode.WALKING) == null) {
                walkingPair.addFirst(getLastDock());
                walkingPair.addSecond(getEnd());
            }
        }
    }
    
    public ArrayList<View> createTripIcons(final Context context) 
    {
    	final ArrayList<View> imageViews = new ArrayList<View>();
    	// A generic trip gets one bicycle icon; a dock trip gets walk icon, dock provider bitmap,
    	// walk icon, one per leg.
    	if (isGeneric()) {
    		final ImageView image = new ImageView(context);
    		image.setImageResource(R.drawable.ic_transport_bicycle_icon);
    		final DistanceMatrix.Value dd = getDistanceDuration();
    		if (dd != null) {
    			dd.getDuration();
    		}
    		imageViews.add(image);
		} else {
			DistanceMatrix.Value value = getWalkingtoRide();

			if (value != null) {
				value.getDuration();
			}

			//Image from (resources/ 1)walking
			final ImageView startImage = new ImageView(context);
    		startImage.setImageResource(R.drawable.ic_102_walk_icon);
			imageViews.add(startImage);

			value = getBikingToDock();

			if (value != null) {
				value.getDuration();
			}

			//Image from (provider /stationary)
			final ImageView dockImage = new ImageView(context);
			// The dock image is the provider bitmap of the marker at mMarkers position 1, the
			// origin getBikingToDock uses.
			dockImage.setImageBitmap(mMarkers.get(1).getProvider().iconBitmap);
			imageViews.add(dockImage);

			value = getWalkingToEnd();

			if (value != null) {
				value.getDuration();
			}

			//Image from (resources/ 2)walking
			final ImageView endImage = new ImageView(context);
    		endImage.setImageResource(R.drawable.ic_102_walk_icon);
			imageViews.add(endImage);	     
		}
    	
    	return imageViews;
    }

	@Override
    public String getDisplayName() {
        // A dock trip is named after the marker found by getRide.
        return isGeneric() ? "Ride your bike" : getRide().getDisplayName();
    }
    
    public void setDirections(MapMarker m1, MapMarker m2, TransportMode mode, AsyncCallback callback) {
        // Passes the request for one directed edge in one mode to the graph controller's edge
        // controller.
        mGraphController.edgeController.setEdgeDirections(m1, m2, mode, callback);
    }
}
