/*
 * Models a trip that centres on a car. It is either a generic drive from start to end, or a walk
 * to a driving provider, a drive between the first and last DRIVING markers, and a walk from there
 * to the end. Measurements, direction requests and distance-matrix requests are all split along
 * the same legs, with edge values read through getEdgeValue and leg boundaries chosen by
 * getFirstDriving and getLastDriving. BIKING markers found near driving markers are fetched
 * asynchronously and then appended by getMarkers. Cost comes from a per-mile rate for generic
 * trips, otherwise from the provider's price fields or a price formula filled in with the driving
 * leg's distance and time.
 */
package com.gallavo.rider.data.trips;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import b.Expression;
import b.ExpressionParser;
import b.ParseException;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ProvidersResponse;
import com.gallavo.model.Configuration;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.DrivingProvider;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.util.AsyncCallback;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DrivingTrip extends GallaVoTrip {
    private static final String TAG = "DrivingTrip";

    /**
     * Multiplied by the driving distance in miles for generic trips; 10 miles gives about 5.6
     * before mFormat formats it.
     */
    private static final double DRIVING_COST_PER_MILE = .56;

    /**
     * Nearby BIKING markers collected by loadAncillaryMarkers. It stays null until a load
     * finishes, which lets the public loadAncillaryMarkers start only once and lets getMarkers
     * skip it until then.
     */
    private ArrayList<MapMarker> mAncillaryMarkers;

    /**
     * Provider type filter sent with each ancillary provider query.
     */
    private Integer[] mAncillaryDriveTypes = new Integer[] { 2 };

    public DrivingTrip(ArrayList<MapMarker> markers, GraphController controller, Context context) {
        super(markers, controller, context);
    }

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.DRIVING;
    }

    private boolean secondNodeIsDriving() {
        return mMarkers.get(1) instanceof DrivingProvider;
    }

    /**
     * Generic trips are one driving edge from start to end; otherwise the walking, driving and
     * walking legs are combined by getTotalValue.
     */
    @Override
    public DistanceMatrix.Value getDistanceDuration() {
        DistanceMatrix.Value dd = null;

        if (isGeneric()) {
            dd = getEdgeValue(getStart(), getEnd(), getTransportMode());
        } else {
            DistanceMatrix.Value[] values = new DistanceMatrix.Value[]{
                    getEdgeValue(getStart(), getFirstDriving(), TransportMode.WALKING),
                    getEdgeValue(getFirstDriving(), getLastDriving(), TransportMode.DRIVING),
                    getEdgeValue(getLastDriving(), getEnd(), TransportMode.WALKING)};

            dd = getTotalValue(values);
        }
            
        return dd;
    }
    
    /**
     * Driving leg only, the same edge whose distance and duration fill the price formula in
     * getCost.
     */
    public DistanceMatrix.Value getDrivingDistanceDuration() {
    	return getEdgeValue(getFirstDriving(), getLastDriving(), TransportMode.DRIVING);
    }
    
    /**
     * The array holds the two walking legs and a null third slot, and getTotalValue combines them.
     */
    public DistanceMatrix.Value getWalkingDistanceDuration() {
        DistanceMatrix.Value[] values = new DistanceMatrix.Value[] {
                getEdgeValue(getStart(), getFirstDriving(), TransportMode.WALKING),
                getEdgeValue(getLastDriving(), getEnd(), TransportMode.WALKING),
                null};

        return getTotalValue(values);
    }
    
    @Override
    public DistanceMatrix.Value getWalkingtoRide() {
        return getEdgeValue(getStart(), getFirstDriving(), TransportMode.WALKING);
    }

    @Override
    public DistanceMatrix.Value getWalkingToEnd() {
        return getEdgeValue(getLastDriving(), getEnd(), TransportMode.WALKING);
    }

    @Override
    public ArrayList<TransportMode> getTripModes() {
        ArrayList<TransportMode> transports = new ArrayList<TransportMode>();
        
        if (isGeneric()) {
            transports.add(TransportMode.DRIVING);
        } else {
            transports.add(TransportMode.WALKING);
            transports.add(TransportMode.DRIVING);
        }
        return transports;
    }

    /**
     * One duration per leg in leg order: one entry for a generic trip, otherwise three (walk,
     * drive, walk). A leg with no edge value yet reports 0.
     */
    @Override
    public float[] getTripDurations() {
    	float[] floatValues;
    	float defaultValue = 0.0f;
        
        if (isGeneric()) {
            floatValues = new float[1];
            DistanceMatrix.Value dm = getEdgeValue(getStart(), getEnd(), getTransportMode());
            floatValues[0] = (dm != null) ? (float) dm.duration : defaultValue;
        } else {
            floatValues = new float[3];
            DistanceMatrix.Value dm = getEdgeValue(getStart(), getFirstDriving(), TransportMode.WALKING);
            floatValues[0] = (dm == null) ? defaultValue : (float) dm.duration;
            
            dm = getEdgeValue(getFirstDriving(), getLastDriving(), TransportMode.DRIVING);
            floatValues[1] = (dm == null) ? defaultValue : (float)dm.duration;
            
            dm = getEdgeValue(getLastDriving(), getEnd(), TransportMode.WALKING);
            floatValues[2] = (dm != null) ? (float) dm.duration : defaultValue;
        }
        
        return floatValues;
    }
    
    /**
     * Consumes the given list recursively, removing one marker per step; getMarkers supplies a
     * fresh list, so mMarkers is untouched. Each DRIVING marker triggers a provider query around
     * its position, and the next step runs from that query's success or failure callback, so
     * queries run one after another. Other markers are skipped at once. When the list is empty,
     * mAncillaryMarkers is made non-null and onComplete runs.
     */
    private void loadAncillaryMarkers(final ArrayList<MapMarker> markers, final Runnable onComplete) {
        if (markers.size() == 0) {
            // Creating the list even when no query succeeded marks the load as done for the public
            // overload.
            if (mAncillaryMarkers == null) {
                mAncillaryMarkers = new ArrayList<MapMarker>();
            }
            
            onComplete.run();
        } else {
            MapMarker m = markers.remove(0);
            TransportMode mode = m.getTransportMode();
            
            if (mode == TransportMode.DRIVING) {
                final LatLng pos = m.getPosition();
                GallaVoApi2.getProviders(pos.latitude, pos.longitude, 
                        400, mAncillaryDriveTypes, 
                        new Callback<ProvidersResponse>() {

                            @Override
                            public void success(ProvidersResponse apiProvidersResponse, Response response) {
                                if (mAncillaryMarkers == null) {
                                    mAncillaryMarkers = new ArrayList<MapMarker>();
                                }
                                
                                // Assumes mContext is a MainActivity; otherwise the cast throws
                                // ClassCastException.
                                Configuration config = ((MainActivity)mContext).getConfig();
                                ArrayList<MapMarker> ancMarkers = apiProvidersResponse.getList(config);
                                
                                // Keeps only BIKING results and drops any result at exactly the
                                // queried driving marker's position.
                                for (MapMarker ancMapMarker : ancMarkers) {
                                    if (!ancMapMarker.getPosition().equals(pos) && 
                                            ancMapMarker.getTransportMode() == TransportMode.BIKING) {
                                        mAncillaryMarkers.add(ancMapMarker);
                                    }
                                }
                                loadAncillaryMarkers(markers, onComplete);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // A failed query still moves on to the next marker, so the chain
                                // reaches onComplete either way.
                                loadAncillaryMarkers(markers, onComplete);
                            }
                        }, 0, 4);
            } else {
                loadAncillaryMarkers(markers, onComplete);
            }
        }
    }
    
    /**
     * Starts the load only while mAncillaryMarkers is null; once it is set, later calls return
     * without running onComplete.
     */
    @Override
    public void loadAncillaryMarkers(final Runnable onComplete) {
        if (mAncillaryMarkers == null) {
            loadAncillaryMarkers(getMarkers(), onComplete);
        }
    }

    /**
     * Builds a new list on each call: every marker except those equal to the end marker, then any
     * ancillary markers.
     */
    @Override
    public ArrayList<MapMarker> getMarkers() {
        ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
        
        for (MapMarker m : mMarkers) {
            if (!m.equals(getEnd()))
                markers.add(m);
        }
        
        if (mAncillaryMarkers != null) {
            markers.addAll(mAncillaryMarkers);
        }
        
        return markers;
    }
    
    @Override
    public TransportMode getMode() {
        return TransportMode.DRIVING;
    }

    @Override
    public MapMarker getRide() {
        return getFirstDriving();
    }

    /**
     * Generic trips show "start address - end address" when both ends exist. Otherwise the first
     * driving marker, cast to DrivingProvider, gives "name @ address", and the result is empty
     * when its address is null.
     */
    @Override
    public String getTripSummary() {
        String summary = "";
        
        if (isGeneric()) {
            if (getStart() != null && getEnd() != null) {
                summary = getStart().getAddress() + " - " + getEnd().getAddress();
            }
        } else {
        
	        DrivingProvider ride = (DrivingProvider) getFirstDriving();
	        
	        if (ride.getAddress() != null) {
	            summary = ride.getDisplayName() + " @ " + ride.getAddress();
	        }
        }
        
        return summary;
    }
        
    /**
     * Generic trips price the drive at DRIVING_COST_PER_MILE and fall back to super.getCost() when
     * no distance is known yet. Other trips take the ride's priceOverride first, then price, then
     * priceFormula. The cost stays empty when none of these is set or when the driving leg has no
     * value.
     */
    @Override
    public String getCost() {
        String cost = "";
        
        if (isGeneric()) {
            DistanceMatrix.Value dm = this.getDistanceDuration();
            if (dm != null) {
                double miles = (dm.distance / 1609.0);
                cost = String.format("%s", mFormat.format(miles * DRIVING_COST_PER_MILE));
            } else {
                cost = super.getCost();
            }
        } else {
            MapMarker ride = this.getRide();
            if (ride != null && ride.providerData != null) {
                
                if (!TextUtils.isEmpty(ride.providerData.priceOverride)) {
                    cost = ride.providerData.priceOverride;                
                } else if (!TextUtils.isEmpty(ride.providerData.price)) {
                    cost = ride.providerData.price;
                } else if (!TextUtils.isEmpty(ride.providerData.priceFormula))
                {
                    DistanceMatrix.Value dm = this.getDrivingDistanceDuration();
                    if (dm != null) {
                    		// Placeholders take the driving leg in miles, meters and minutes. For
                    		// 8045 m and 900 s, [MILES] becomes 5.0 and [MINUTES] becomes 15.0, so
                    		// "[MILES]*2" evaluates to 10.
                    		String priceFormula = ride.providerData.priceFormula.replace("[MILES]", String.valueOf(dm.distance/1609.0));
                    		priceFormula = priceFormula.replace("[METERS]", String.valueOf(dm.distance));
                    		priceFormula = priceFormula.replace("[MINUTES]", String.valueOf(dm.duration/60.0));
                    		// If ParseException is thrown, cost stays "" and only the unsubstituted formula is
                    		// logged.
                    		try {
                    			Expression expression = ExpressionParser.parse(priceFormula);
                    			cost =  mFormat.format(expression.evaluate());
                    		} catch (ParseException parseError) { 
                    			Log.d(TAG, "Could not parse: " + ride.providerData.priceFormula);
                    		}
                    }
                }
            }
        }
        
        return cost;
    }
    
    /**
     * Returns the first DRIVING marker in trip order, or marker 0 when there is none.
     */
    public MapMarker getFirstDriving() {
        MapMarker driving = null;
        
        int i = 0;
        MapMarker m;
        
        for (i = 0; i < mMarkers.size(); i++) {
            m = mMarkers.get(i);
            if (m.getTransportMode() == TransportMode.DRIVING) {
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
     * Scans backwards for a DRIVING marker other than the first one, falling back to the last
     * marker. With markers [start, carA, carB, end] this gives carB. With [start, car, end] only
     * one DRIVING marker exists, so it gives end, and the final walking leg runs from end to end.
     */
    public MapMarker getLastDriving() {
        MapMarker lastDriving = null;
        MapMarker firstDriving = getFirstDriving();
        
        int i = 0;
        MapMarker m;
        
        for (i = mMarkers.size() - 1; i >= 0; i--) {
            m = mMarkers.get(i);
            if ((m != firstDriving) && 
                    (m.getTransportMode() == TransportMode.DRIVING)) {
                lastDriving = m;
                break;
            }
        }
        
        if (lastDriving == null) {
            lastDriving = mMarkers.get(mMarkers.size() - 1);
        }
        
        return lastDriving;
    }

    /**
     * A generic trip, or a generic start or end, collapses to one DRIVING leg from start to end.
     * Otherwise there is one entry per leg in walk, drive, walk order, the same split that
     * setDirections requests.
     */
    @Override
    public Directions[] getDirectionsArray() {
    	Directions[] allDirections;
    	
        if (isGeneric() || getStart().isGeneric() || getEnd().isGeneric()) {
        	allDirections = new Directions[] {mGraphController.getEdgeDirections(getStart(), getEnd(), TransportMode.DRIVING)};
        } else {
        	allDirections = new Directions[] {
		            mGraphController.getEdgeDirections(getStart(), getFirstDriving(), TransportMode.WALKING),
		            mGraphController.getEdgeDirections(getFirstDriving(), getLastDriving(), TransportMode.DRIVING),
		            mGraphController.getEdgeDirections(getLastDriving(), getEnd(), TransportMode.WALKING)
		    };
        }
        
        return allDirections;
    }
    
    @Override
    public Directions getGenericDirections() {
        return mGraphController.getEdgeDirections(getStart(), getEnd(), TransportMode.DRIVING);
    }

    /**
     * Uses the same one-leg or three-leg split as getDirectionsArray and issues one
     * edge-controller request per leg, all with the same callback. The mode argument is not used.
     */
    @Override
    public void setDirections(AsyncCallback callback, TransportMode mode) {
        if (isGeneric() || getStart().isGeneric() || getEnd().isGeneric()) {
            setDirections(getStart(), getEnd(), TransportMode.DRIVING, callback);
        } else {
            setDirections(getStart(), getFirstDriving(), TransportMode.WALKING, callback);
            setDirections(getFirstDriving(), getLastDriving(), TransportMode.DRIVING, callback);
            setDirections(getLastDriving(), getEnd(), TransportMode.WALKING, callback);
        }
    }
    
    @Override
    public void setDirections(final MapMarker m1, final MapMarker m2, final TransportMode mode, final AsyncCallback callback) {
        mGraphController.edgeController.setEdgeDirections(m1,  m2, mode, callback);
    }
    
    /**
     * Generic trips get a single car icon. Otherwise a walking icon comes first, followed by the
     * icon bitmap of the provider at marker index 1.
     */
    @Override
    public ArrayList<View> createTripIcons(Context context) {
        ArrayList<View> imageViews = new ArrayList<View>();
        
        if (isGeneric()) {
            DistanceMatrix.Value drive = getDistanceDuration();
            
            if (drive != null) {
                drive.getDuration();
            }
            
            ImageView image = new ImageView(context); 
            image.setImageResource(R.drawable.ic_driving_icon);
            imageViews.add(image);
        } else { 
	        getEdgeValue(getStart(), getFirstDriving(), TransportMode.WALKING);
	        
	        ImageView image = new ImageView(context); 
	        image.setImageResource(R.drawable.ic_102_walk_icon);
	        imageViews.add(image);
	        
	        getEdgeValue(getFirstDriving(), getLastDriving(), TransportMode.DRIVING);
	        
	        image = new ImageView(context); 
	        image.setImageBitmap(mMarkers.get(1).getProvider().iconBitmap);
	        imageViews.add(image);
        }
        
        return imageViews;
    }
    
    /**
     * Generic trips show fixed text; others use the first driving marker's name.
     */
    @Override
    public String getDisplayName() {
        return isGeneric() ? "Drive your car" : this.getRide().getDisplayName();
    }
    
    /**
     * Adds each leg that getEdgeValue has no value for yet to its mode's pair list, the origin
     * through addFirst and the destination through addSecond, so only missing distances are
     * queued. The map must hold a DRIVING entry, plus a WALKING entry for non-generic trips; the
     * legs are the same ones getDistanceDuration reads.
     */
    @Override
    public void collectDistanceMatrixPairs(HashMap<TransportMode, GraphController.MapMarkerListPair> pairs) {
        GraphController.MapMarkerListPair driving = pairs.get(TransportMode.DRIVING);
        if (isGeneric()) {
            DistanceMatrix.Value v1 = getEdgeValue(getStart(), getEnd(), TransportMode.DRIVING);
            
            if (v1 == null) {
                driving.addFirst(getStart());
                driving.addSecond(getEnd());
            }
        } else {
            DistanceMatrix.Value v1 = getEdgeValue(getFirstDriving(), getLastDriving(), TransportMode.DRIVING);
            
            if (v1 == null) {
                driving.addFirst(getFirstDriving());
                driving.addSecond(getLastDriving());
            }
            
            GraphController.MapMarkerListPair walking = pairs.get(TransportMode.WALKING);
            v1 = getEdgeValue(getStart(), getFirstDriving(), TransportMode.WALKING);
            
            if (v1 == null) {
                walking.addFirst(getStart());
                walking.addSecond(getFirstDriving());
            }
            
            v1 = getEdgeValue(getLastDriving(), getEnd(), TransportMode.WALKING);
            
            if (v1 == null) {
                walking.addFirst(getLastDriving());
                walking.addSecond(getEnd());
            }
        }
    }
}
