/*
 * Models a trip that drives from the start to a parking provider and walks from there to the end,
 * with the parking provider taken as marker index 1. Distances, durations, directions and
 * distance-matrix requests all follow those two legs, with edge values read through getEdgeValue.
 * The first PARKING marker is the trip's ride and supplies its display name and icon. The summary
 * reads a description and price from the parking node's position details.
 */
package com.gallavo.rider.data.trips;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.ParkingProvider;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.util.AsyncCallback;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ParkingTrip extends GallaVoTrip {

	public ParkingTrip(ArrayList<MapMarker> markers, GraphController controller, Context context) {
		super(markers, controller, context);
	}

	@Override
	public TransportMode getTransportMode() {
		return TransportMode.PARKING;
	}
	
	/**
	 * Assumes at least two markers and that marker 1 is a ParkingProvider; otherwise the cast
	 * throws.
	 */
	private ParkingProvider getParkingNode() {
        return (ParkingProvider) mMarkers.get(1);
    }
	
	@Override
    public Directions[] getDirectionsArray() {
        Directions[] directions = new Directions[] {
            mGraphController.getEdgeDirections(getStart(), getParkingNode(), TransportMode.DRIVING),
            mGraphController.getEdgeDirections(getParkingNode(), getEnd(), TransportMode.WALKING)
        };
        
        return directions;
    }
	
	
    /**
     * Combines the driving leg and the walking leg with getTotalValue.
     */
    @Override
    public DistanceMatrix.Value getDistanceDuration() {
        DistanceMatrix.Value dd = null;
        
        DistanceMatrix.Value[] values = new DistanceMatrix.Value[]{
                    getEdgeValue(getStart(), getParkingNode(), TransportMode.DRIVING),
                    getEdgeValue(getParkingNode(), getEnd(), TransportMode.WALKING)};

            dd = getTotalValue(values);

        return dd;
    }
    

	@Override
	public ArrayList<TransportMode> getTripModes() {
        ArrayList<TransportMode> transports = new ArrayList<TransportMode>();

        transports.add(TransportMode.PARKING);
        
        return transports;
	}

	/**
	 * Two entries, drive then walk; each is 0 when that edge has no value yet.
	 */
	@Override
	public float[] getTripDurations() {
    	float[] floatValues;
    	float defaultValue = 0.0f;
    	
        floatValues = new float[2];
        DistanceMatrix.Value dm = getEdgeValue(getStart(), getParkingNode(), TransportMode.DRIVING);
        floatValues[0] = (dm == null) ? defaultValue : (float) dm.duration;
        
        dm = getEdgeValue(getParkingNode(), getEnd(), TransportMode.WALKING);
        floatValues[1] = (dm != null) ? (float) dm.duration : defaultValue;
        
        return floatValues;
	}
	
	/**
	 * Returns distance/time from starting point to parking node
	 */
	public DistanceMatrix.Value getDistanceDurationToParking() {
		return getEdgeValue(getStart(), getParkingNode(), TransportMode.DRIVING);
	}
	
	/**
	 * Returns distance/time from parking node to end.
	 */
	public DistanceMatrix.Value getDistanceDurationFromParking() {
		return getEdgeValue(getParkingNode(), getEnd(), TransportMode.WALKING);
	}

	@Override
	public TransportMode getMode() {
        return TransportMode.PARKING;
	}

	/**
	 * Returns the first PARKING marker, or null when there is none; getDisplayName needs a
	 * non-null result.
	 */
	@Override
	public MapMarker getRide() {
	    MapMarker ride = null;
	    
	    for (MapMarker marker : mMarkers) {
	        if (marker.getTransportMode() == TransportMode.PARKING) {
	            ride = marker;
	            break;
	        }
	    }
		return ride;
	}

	/**
	 * Builds "description (Estimated cost: price)" from the parking node's details map. Price is
	 * formatted as currency in the default locale, so 12.5 shows as $12.50 in a US locale. A Price
	 * that is not a number makes the formatter throw; that is caught and leaves the price part
	 * empty. A missing Description prints as null.
	 */
	@Override
	public String getTripSummary() {
        String summary = "";
        
        ParkingProvider ride = getParkingNode();
        
        if ((ride != null) && (ride.position != null) && (ride.position.details != null)) {

        		String priceDescription = "";
                if (ride.position.details.get("Price") != null) {
                	NumberFormat format = NumberFormat.getCurrencyInstance();
                    try {
                        priceDescription = String.format(" (Estimated cost: %s)", format.format(ride.position.details.get("Price")));
                    } catch (Exception et) { }
                }
            
        	
        		summary = String.format("%s %s", ride.position.details.get("Description"), priceDescription);
	        
        }
        return summary;
	        
	}

	/**
	 * If either endpoint is generic, one request spans the whole trip in PARKING mode. Otherwise
	 * one DRIVING request goes to the parking node and one WALKING request leaves it, both with
	 * the same callback. The mode argument is not used.
	 */
	@Override
	public void setDirections(final AsyncCallback callback, final TransportMode mode) {

		if (getStart().isGeneric() || getEnd().isGeneric()) {
            setDirections(getStartMarker(), getEndMarker(), getTransportMode(), callback);
        } else {
            setDirections(getStartMarker(), getParkingNode(), TransportMode.DRIVING, callback);
            setDirections(getParkingNode(), getEnd(), TransportMode.WALKING, callback);
        }
		
	}

    @Override
    public void setDirections(final MapMarker m1, final MapMarker m2, final TransportMode mode, final AsyncCallback callback) {
        mGraphController.edgeController.setEdgeDirections(m1,  m2, mode, callback);
    }
	
	/**
	 * When there is a ride, the icon is its provider bitmap, else its marker icon resource when
	 * that is non-zero, else no icon. The generic PARKING icon is used only when there is no
	 * PARKING marker. One ImageView is added in every case, left empty if no icon was found.
	 */
	@Override
	public ArrayList<View> createTripIcons(Context context) {
        ArrayList<View> imageViews = new ArrayList<View>();

        
        ImageView image = new ImageView(context); 
        
        Drawable icon = null;
        
        MapMarker marker = getRide();
        
        if (marker != null) {
            Provider p = marker.getProvider();
            if (p != null && p.iconBitmap != null) {
                icon = new BitmapDrawable(context.getResources(), p.iconBitmap);
            } else if (marker.getIcon() != 0){
                icon = context.getResources().getDrawable(marker.getIcon());
            }
        } else {
            icon = context.getResources().getDrawable(TransportMode.getIcon(TransportMode.PARKING));
        }

        if (icon != null)
            image.setImageDrawable(icon);

        imageViews.add(image);
        
        return imageViews;
	}

	/**
	 * Queues each of the two legs that lacks an edge value into its mode's pair list, looking up
	 * each map entry only when it is needed.
	 */
	@Override
	public void collectDistanceMatrixPairs(
			HashMap<TransportMode, GraphController.MapMarkerListPair> pairs) {
		DistanceMatrix.Value v1 = getEdgeValue(getStart(), getParkingNode(), TransportMode.DRIVING);
		
		if (v1 == null) {
			GraphController.MapMarkerListPair driving = pairs.get(TransportMode.DRIVING);
            driving.addFirst(getStart());
            driving.addSecond(getParkingNode());
		}
		
		v1 = getEdgeValue(getParkingNode(), getEnd(), TransportMode.WALKING);

		if (v1 == null) {
			GraphController.MapMarkerListPair walking = pairs.get(TransportMode.WALKING);
			walking.addFirst(getParkingNode());
            walking.addSecond(getEnd());
		}
	}

	@Override
	public String getDisplayName() {
		return getRide().getDisplayName();
	}
}
