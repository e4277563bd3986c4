/*
 * Models a ride-share trip as a single door-to-door ride from start to end. Its distance and
 * duration come from the DRIVING edge between start and end, while its directions use the
 * RIDESHARE edge. The ride is the first RIDESHARE marker, which supplies the summary, name and
 * icon. getFirstDriving and getLastDriving work like the driving-trip versions but look for
 * RIDESHARE markers.
 */
package com.gallavo.rider.data.trips;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.RideShareProvider;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.util.AsyncCallback;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RideShareTrip extends GallaVoTrip {

	public RideShareTrip(ArrayList<MapMarker> markers, GraphController controller, Context context) {
		super(markers, controller, context);
	}

	@Override
	public TransportMode getTransportMode() {
		return TransportMode.RIDESHARE;
	}

    @Override
    public DistanceMatrix.Value getDistanceDuration() {        
        return getEdgeValue(getStart(), getEnd(), TransportMode.DRIVING);
    }

	@Override
	public ArrayList<TransportMode> getTripModes() {
        ArrayList<TransportMode> transports = new ArrayList<TransportMode>();

        transports.add(TransportMode.WALKING);
        transports.add(TransportMode.RIDESHARE);
        
        return transports;
	}

	@Override
	public float[] getTripDurations() {
        // Slot 0, the walking entry, stays 0. Slot 1 starts at 1 and becomes the ride duration
        // once the edge value exists.
        float[] durations = new float[] {0, 1};
        
        DistanceMatrix.Value dm = getDistanceDuration();
        
        if (dm != null) {
            durations[1] = (float) dm.duration;
        }
        
        return durations;
	}

	@Override
	public TransportMode getMode() {
        return TransportMode.RIDESHARE;
	}

	@Override
	public MapMarker getRide() {
		return getFirstDriving();
	}

	/**
	 * A price override on the ride wins over "name @ address". The cast assumes the ride marker is
	 * a RideShareProvider.
	 */
	@Override
	public String getTripSummary() {
        String summary = "";
        
        RideShareProvider ride = (RideShareProvider) getRide();
        
        if (ride.hasPriceOverride()) {
        	summary = ride.getPriceOverride();
        } else if (ride.getAddress() != null) {
	            summary = ride.getDisplayName() + " @ " + ride.getAddress();
        } 
        
        return summary;
	        
	}
	
	/**
	 * Returns the first RIDESHARE marker, or marker 0 when none exists.
	 */
	public MapMarker getFirstDriving() {
        MapMarker driving = null;
        
        int i = 0;
        MapMarker m;
        
        for (i = 0; i < mMarkers.size(); i++) {
            m = mMarkers.get(i);
            if (m.getTransportMode() == TransportMode.RIDESHARE) {
                driving = m;
                break;
            }
        }
        
        if (driving == null) {
            driving = mMarkers.get(0);
        }
        
        return driving;
    }
    
    /**
     * Returns the last RIDESHARE marker other than the first one, falling back to the last marker;
     * with a single ride-share marker it therefore returns the last marker.
     */
    public MapMarker getLastDriving() {
        MapMarker lastDriving = null;
        MapMarker firstDriving = getFirstDriving();
        
        int i = 0;
        MapMarker m;
        
        for (i = mMarkers.size() - 1; i >= 0; i--) {
            m = mMarkers.get(i);
            if ((m != firstDriving) && 
                    (m.getTransportMode() == TransportMode.RIDESHARE)) {
                lastDriving = m;
                break;
            }
        }
        
        if (lastDriving == null) {
            lastDriving = mMarkers.get(mMarkers.size() - 1);
        }
        
        return lastDriving;
    }
    
    @Override
    public Directions[] getDirectionsArray() {
        Directions[] directions = new Directions[] {
                mGraphController.getEdgeDirections(getStart(), getEnd(), TransportMode.RIDESHARE),
        };
        
        return directions;
    }
	
	
	/**
	 * Issues one request from start to end in RIDESHARE mode, whatever mode is passed.
	 */
	@Override
	public void setDirections(final AsyncCallback callback, final TransportMode mode) {
	        setDirections(getStartMarker(), getEndMarker(), getTransportMode(), callback);
	}

    @Override
    public void setDirections(final MapMarker m1, final MapMarker m2, final TransportMode mode, final AsyncCallback callback) {
        mGraphController.edgeController.setEdgeDirections(m1,  m2, mode, callback);
    }
	
	/**
	 * Returns two views: a wait icon, then the ride icon. The ride icon is the provider bitmap,
	 * else the marker's icon resource, else the mode's default icon.
	 */
	@Override
	public ArrayList<View> createTripIcons(Context context) {
        ArrayList<View> imageViews = new ArrayList<View>();
        
        ImageView imageWait = new ImageView(context); 
        imageWait.setImageResource(R.drawable.ic_wait_icon);
        imageViews.add(imageWait);
        
        ImageView image = new ImageView(context); 
        
        Drawable icon = null;
        
        MapMarker ride = getRide();
        
        if (ride != null) {
            Resources res = context.getResources();
            Provider p = ride.getProvider();
            if (p != null && p.iconBitmap != null) {
                icon = new BitmapDrawable(res, p.iconBitmap);
            } else if (ride.getIcon() != 0){
                icon = res.getDrawable(ride.getIcon());
            } else {
                icon = res.getDrawable(TransportMode.getIcon(ride.getTransportMode()));
            }
        
            
            image.setImageDrawable(icon);
        } 

        imageViews.add(image);
        
        return imageViews;
	}

	@Override
	public String getDisplayName() {
		return this.getRide().getDisplayName();
	}

	/**
	 * Queues only the start-to-end DRIVING edge, the one getDistanceDuration reads, and only when
	 * it has no value yet.
	 */
	@Override
	public void collectDistanceMatrixPairs(
			HashMap<TransportMode, GraphController.MapMarkerListPair> pairs) {
		GraphController.MapMarkerListPair driving = pairs.get(TransportMode.DRIVING);
        DistanceMatrix.Value v1 = getEdgeValue(getStart(), getEnd(), TransportMode.DRIVING);
        
        if (v1 == null) {
            driving.addFirst(getStart());
            driving.addSecond(getEnd());
        }

	}
}
