/*
 * Wraps the map to react to touches while passing every event on unchanged. A touch down posts an
 * AnnotationLockedEvent with nulls. A touch up schedules, through a Handler, a snap to the marker
 * nearest the camera position within a zoom-dependent radius. The snap animates the camera to that
 * marker, posts a lock event with its ride and marker, shows its info window and sends analytics
 * events. The MapFragment arrives from the bus through setMapFragment while the view is attached,
 * and until it arrives the snap does nothing.
 */
package com.gallavo.rider.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.driving.ZipCarProvider;
import com.gallavo.rider.events.AnnotationLockedEvent;
import com.gallavo.rider.fragments.MapFragment;
import com.gallavo.util.BusProvider;
import com.gallavo.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class TouchableMapController extends FrameLayout {

	private static final String TAG = "TouchableMapController";
	private MapFragment mMap;
	private Marker mMarker;
	private Handler mHandler;
	private CameraPosition mPosition;
	private EasyTracker mTracker;	
	
	public TouchableMapController(Context context) {
		super(context);
		mTracker = EasyTracker.getInstance(context);
	}

	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		BusProvider.getInstance().register(this);
	}
	
	@Override
	public void onDetachedFromWindow() {
		BusProvider.getInstance().unregister(this);
		super.onDetachedFromWindow();
	}
	
    
	@com.squareup.otto.Subscribe
	public void setMapFragment(MapFragment map) {
		mMap = map;
	}

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Created on the first touch and bound to the looper of the thread dispatching touches.
		if(mHandler == null) {
			mHandler = new Handler();
		}
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// clear any locked annotation when the map is touched
				BusProvider.getInstance().post(new AnnotationLockedEvent(null, null));
				break;
			case MotionEvent.ACTION_UP:

				// only do this after finishing processing
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mMap != null && mMap.getMap() != null) {
							// Read after the post, so the camera position reflects the gesture the
							// map has just handled.
							mPosition = mMap.getMap().getCameraPosition();
							if(mPosition != null) {
								float oldZoomLevel = mMap.getZoomLevel();
								// Minimum zoom after a snap: at zoom 14 the camera goes to 16, and
								// at zoom 18 it stays at 18.
								float testZoom = 16;
								mMarker = getNearest(mMap.getAllMarkers(), mPosition);
								if(mMarker != null) {
									
									mTracker.send(
							                MapBuilder.createEvent("Main Map", "SnapPinTo" + mMarker.getTitle(), "map snap pin to " + mMarker.getTitle() + " marker.", null)
							                .build());
	
								    if (oldZoomLevel > testZoom) {
								        centerMapOnMarker(mMarker.getPosition(), oldZoomLevel);
								    } else {
								        centerMapOnMarker(mMarker.getPosition(), testZoom);
								    }
									
								    // also attempt to launch detail view
						            BusProvider.getInstance().post(new AnnotationLockedEvent(getRideFromMarker(mMarker), mMarker));
				            
						            // The window and the ZipCarProvider event fire only when the
						            // window is not already open.
						            if(!mMarker.isInfoWindowShown()) {
						            	mMarker.showInfoWindow();
						            	if(getRideFromMarker(mMarker) instanceof ZipCarProvider) {
						            		mTracker.send(
									                MapBuilder.createEvent("Map Action", "MainMap_ZipCarDetailBox_ZipcarInfoPopUp", "user opened pop up dialog for zipcar", null)
									                .build());
						            	}
						            }
								    
								    // Cleared so the field holds no marker between touches.
								    mMarker = null;    
								}
							}
						}
					}
				});
				break;
				
			case MotionEvent.ACTION_MOVE:
	            break;
		}
        
        // Always forwards the event, so the map still handles pans and taps; this view never
        // consumes events itself.
        return super.dispatchTouchEvent(event);
    }
	
	
    /**
     * Sorts by ascending distance, so index 0 after sorting is the closest.
     */
    public class DistanceComparator implements Comparator<Ride>
    {
        @Override
        public int compare(Ride a, Ride b) {
            return Double.compare(a.distance, b.distance);
        }
    }

    
    protected class Ride {
        public Marker mapMarker;
        public double distance;

        public Ride(Marker mapMarker, double distance) {
            this.mapMarker = mapMarker;
            this.distance = distance;
        }
    }

    public Marker getNearest(Collection<Marker> markers, CameraPosition position) {
        ArrayList<Ride> nodeList = new ArrayList<Ride>();
        Comparator<Ride> comparator = new DistanceComparator();
        Double lockDistance = 200.0; 
        // The radius shrinks with zoom squared: zoom 10 gives factor 1.0 and radius 200, and zoom
        // 20 gives 4.0 and radius 50. At zoom 0, double division by zero gives infinity, so every
        // marker qualifies.
        Double currentZoomLevel = mMap.getZoomLevel() * mMap.getZoomLevel() / 100.0;
        
        for (Marker ride : markers) {
            double d = Utils.haversine(position, ride);
            Ride r = new Ride(ride, d);
            if (r.distance < (lockDistance/currentZoomLevel)) {
                nodeList.add(r);
            }
        }
        // No marker in range returns null, and the caller then skips the snap.
        if (nodeList.isEmpty()) {
			return null;
		} else {
	        Collections.sort(nodeList, comparator);
	        return nodeList.get(0).mapMarker;
        }
    }
    

	private MapMarker getRideFromMarker(Marker marker) {
		// Looks the ride up through the fragment, so mMap must already be set.
		return mMap.getMapItem(marker);
    }
	

    public void centerMapOnMarker(LatLng position, float zoomlevel) {
        GoogleMap gmap = mMap.getMap();
        if (gmap != null) {
            // Stops any running camera animation before starting a 200 ms move to the marker.
            gmap.stopAnimation();

            gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomlevel), 200, null);
        }
    }
}
