/*
 * Models a taxi trip as three markers: the taxi's position at index 0, the pickup at 1 and the
 * destination at 2. Construction starts an asynchronous fare request, stores the result and posts
 * a ModelUpdatedEvent on the UI thread. Distance, duration and directions cover two driving legs,
 * taxi to pickup and pickup to destination, read from the graph controller's edge store.
 * collectDistanceMatrixPairs queues the legs that have no value yet. Cost uses the provider's
 * price override first, then the fetched fare, then the superclass value.
 */
package com.gallavo.rider.data.trips;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ApiResponse;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.fare.Taxi;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.events.ModelUpdatedEvent;
import com.gallavo.util.AsyncCallback;
import com.gallavo.util.BusProvider;
import com.ridescoutapp.android.gallavo.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

//Trip for when Taxi is a ride type
public class TaxiTrip extends GallaVoTrip {
    @SuppressWarnings("unused")
    private static final String TAG = TaxiTrip.class.getSimpleName();

    /**
     * Stays null until the fare request succeeds, and is set to null again if the response body is
     * null; getCost falls back while it is null.
     */
    private Taxi mFare;

    /**
     * The context must be a MainActivity for the cast in the success callback. mMarkers must
     * already hold at least three entries, because getStart and getEnd read indices 1 and 2 here.
     */
    public TaxiTrip(ArrayList<MapMarker> markers, GraphController graphController, final Context context) {
        super(markers, graphController,context);

        //Starts fetching the fare immediately
        GallaVoApi2.getTaxiFare(getStart().getPosition(), getEnd().getPosition(), new Callback<ApiResponse<Taxi>>() {
            @Override
            public void success(ApiResponse<Taxi> taxiApiResponse, Response response) {
                mFare=taxiApiResponse!=null?taxiApiResponse.result:null;
                //Must be run on UI thread for UI to update with new info
                ((MainActivity)context).runOnUiThread(new Runnable(){
                    public void run(){
                        BusProvider.getInstance().post(new ModelUpdatedEvent(mFare));
                    }
                });
            }

            // On failure mFare keeps its current value, so getCost keeps using the override or the
            // superclass value.
            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.TAXI;
    }

    @Override
    public TransportMode getMode() {
        return TransportMode.TAXI;
    }

    /**
     * Fetch the taxi portion of the trip
     *
     * @return MapMarker of the taxi
     */
    MapMarker getTaxi() {
        // Index 0 holds the taxi's own location, not the pickup point.
        return mMarkers.get(0);
    }


    @Override
    public MapMarker getStart() {
        return mMarkers.get(1);
    }

    @Override
    public MapMarker getEnd() {
        return mMarkers.get(2);
    }

    @Override
    public MapMarker getRide() {
        // Scans in list order and returns the first marker whose mode is TAXI, so it need not be
        // the marker at index 0. It returns null when no marker matches.
        for (MapMarker marker : mMarkers) {
            if (marker.getTransportMode() == TransportMode.TAXI) {
                return marker;
            }
        }
        return null;
    }

    @Override
    public DistanceMatrix.Value getDistanceDuration() {
        // Both legs are looked up as DRIVING edges, and the superclass's getTotalValue combines
        // them.
        DistanceMatrix.Value dv1 = mGraphController.edgeController.getEdgeValue(getTaxi(), getStart(), TransportMode.DRIVING);
        DistanceMatrix.Value dv2 = mGraphController.edgeController.getEdgeValue(getStart(), getEnd(), TransportMode.DRIVING);
        return getTotalValue(new DistanceMatrix.Value[]{dv1, dv2});
    }

    @Override
    public Directions[] getDirectionsArray() {
        // Array order matches leg order, with the approach to the pickup first and the ride to the
        // destination second.
        return new Directions[]{mGraphController.getEdgeDirections(getTaxi(), getStart(),TransportMode.DRIVING),
                mGraphController.getEdgeDirections(getStart(), getEnd(),TransportMode.DRIVING)};
    }

    @Override
    public void setDirections(AsyncCallback cb,TransportMode mode) {
        // The mode argument is not used; both legs are requested as DRIVING with the same
        // callback.
        setDirections(getTaxi(), getStart(),TransportMode.DRIVING, cb);
        setDirections(getStart(), getEnd(), TransportMode.DRIVING, cb);
    }

    @Override
    public void setDirections(final MapMarker m1, final MapMarker m2, TransportMode mode, final AsyncCallback cb) {
        mGraphController.edgeController.setEdgeDirections(m1, m2, mode, cb);
    }

    @Override
    public String getTripSummary() {
        // The cast assumes the first TAXI-mode marker is a TaxiProvider.
        TaxiProvider taxi=(TaxiProvider) getRide();
        return String.format("Taxi provided by %s",taxi.getDisplayName());
    }

    @Override
    public String getCost() {
        TaxiProvider taxi=(TaxiProvider) getRide();
        if (taxi.hasPriceOverride())
            return taxi.getPriceOverride();
        else if (mFare!=null) {
            // Formats with the default locale's currency; for example, a total of 12.5 in a US
            // locale gives "$12.50".
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            return fmt.format(mFare.total);
        }
        return super.getCost();
    }

    @Override
    public void collectDistanceMatrixPairs(HashMap<TransportMode, GraphController.MapMarkerListPair> pairs) {
        GraphController.MapMarkerListPair pair = pairs.get(TransportMode.DRIVING);
        // A generic trip queues only the pickup-to-destination leg; otherwise the taxi-to-pickup
        // leg is queued as well. A leg is added only when it has no edge value yet. The first and
        // second lists are appended together, so entries at the same index form one
        // origin–destination pair.
        if (isGeneric()) {
            if (getEdgeValue(getStart(), getEnd(),TransportMode.DRIVING) == null) {
                pair.addFirst(getStart());
                pair.addSecond(getEnd());
            }
        } else {
            if (getEdgeValue(getTaxi(), getStart(),TransportMode.DRIVING) == null) {
                pair.addFirst(getTaxi());
                pair.addSecond(getStart());
            }
            if (getEdgeValue(getStart(), getEnd(),TransportMode.DRIVING) == null) {
                pair.addFirst(getStart());
                pair.addSecond(getEnd());
            }
        }
    }

    /**
     * Fetch the markers involved in this trip
     *
     * @return List of markers
     */
    @Override
    public ArrayList<MapMarker> getMarkers() {
        ArrayList<MapMarker> markers = new ArrayList<>();
        markers.add(getTaxi());
        markers.add(getStart());
        // Inserts a generic "driving" marker at the taxi's position between start and end. The
        // returned list therefore has four entries, and its index 2 is not mMarkers index 2.
        markers.add(MapMarker.createGenericMarker("driving", mMarkers.get(0).getPosition()));
        markers.add(getEnd());
        return markers;
    }

    /**
     * Fetch the different transport modes that this route includes
     *
     * @return ArrayList of transport types
     */

    @Override
    public ArrayList<TransportMode> getTripModes() {
        ArrayList<TransportMode> modes = new ArrayList<>();
        getRide();
        // The mode list is fixed at WALKING then TAXI and does not depend on the markers.
        modes.add(TransportMode.WALKING);
        modes.add(TransportMode.TAXI);
        return modes;
    }

    @Override
    public float[] getTripDurations() {
        // Slot 0 is the wait and slot 1 is the ride, matching the two icons made by
        // createTripIcons.
        float[] transitions = new float[2];

        transitions[0] = 0f;// no wait time
        DistanceMatrix.Value dv = getDistanceDuration();
        // Falls back to 1 while no distance value is known, for example before the distance matrix
        // has been fetched; otherwise it uses the combined duration of both legs.
        transitions[1] = dv == null ? 1 : (float) dv.duration;
        return transitions;
    }

    /**
     * Create a series of Image views with their icon representation of the trip's wait and ride.
     *
     * @param context Context to use for creating the views
     * @return A list of Views with the order being creation order
     */
    @Override
    public ArrayList<View> createTripIcons(Context context) {
        // Always returns two views: the wait icon, then the mode icon.
        ArrayList<View> imageViews = new ArrayList<View>();

        // no wait time
        ImageView imageWait = new ImageView(context);
        imageWait.setImageResource(R.drawable.ic_wait_icon);
        imageViews.add(imageWait);

        // mode icon: provider bitmap, then marker icon, then the transport mode's default icon
        ImageView image = new ImageView(context);
        MapMarker taxi = getRide();
        // Without a TAXI-mode marker, the second ImageView is still added but has no image.
        if (taxi != null) {
            Resources res = context.getResources();
            Drawable drawable = null;
            Provider taxiProvider = taxi.getProvider();
            if (taxiProvider != null && taxiProvider.iconBitmap != null) {
                drawable = new BitmapDrawable(res, taxiProvider.iconBitmap);
            }
            if (drawable == null) {
                // A nonzero getIcon value is treated as a drawable resource id.
                if (taxi.getIcon() != 0) {
                    drawable = res.getDrawable(taxi.getIcon());
                } else {
                    drawable = res.getDrawable(TransportMode.getIcon(taxi.getTransportMode()));
                }
            }
            image.setImageDrawable(drawable);

        }
        imageViews.add(image);
        return imageViews;
    }

	@Override
	public String getDisplayName() {
		// Uses the first TAXI-mode marker found by getRide.
		return getRide().getDisplayName();
	}

}
