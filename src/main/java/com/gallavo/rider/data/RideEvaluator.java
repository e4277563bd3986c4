/*
 * Decides whether a ride marker can actually be used and reports one Result to a listener.
 * getEvaluator picks bike-dock checking for biking providers and an always-successful default for
 * every other marker. setResult stores the outcome and notifies the listener, and hasResult stays
 * false until that first call. The dock check can finish asynchronously: if the destination has no
 * inbound nodes, it loads nearby markers once and then runs again without loading.
 */
package com.gallavo.rider.data;

import android.util.Log;

import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.BikingProvider;
import com.gallavo.util.AsyncCallback;
import com.gallavo.util.Utils;

import java.util.ArrayList;
import java.util.Set;

public abstract class RideEvaluator
{
    private final static String TAG = RideEvaluator.class.getSimpleName();

    public enum Result
    {
        NOT_EVALUATED,
        UNKNOWN_ERROR,
        SUCCESS,
        NO_START_END,
        NOT_AVAILABLE,
        START_TOO_FAR,
        END_TOO_FAR,
        OUTSIDE_SERVICE_AREA
    }

    protected MapMarker mMarker;
    protected GraphController mGraphController;
    /**
     * Null means not yet evaluated; only setResult assigns it.
     */
    protected Result mResult = null;

    RideEvaluator(GraphController graph, MapMarker marker)
    {
        mMarker = marker;
        mGraphController = graph;
    }

    public static RideEvaluator getEvaluator(GraphController graph, MapMarker marker)
    {
        if(marker instanceof BikingProvider)
        {
            return new BikeRentalWithDocks(graph, marker);
        }
        return new DefaultEvaluator(graph, marker);
    }

    public interface Listener
    {
        public void onResult(RideEvaluator evaluator, Result result);
    }

    public abstract void evaluate(Listener listener);

    /**
     * The listener may be null; the result is still recorded.
     */
    protected void setResult(Result result, Listener listener)
    {
        Log.d(TAG, "evaluator.setResult: " + mMarker + ", " + result);
        mResult = result;
        if(listener != null)
        {
            listener.onResult(this, result);
        }
    }

    public boolean hasResult()
    {
        return mResult != null;
    }

    public Result getResult()
    {
        return mResult;
    }

    static class DefaultEvaluator extends RideEvaluator
    {
        DefaultEvaluator(GraphController graph, MapMarker marker)
        {
            super(graph, marker);
        }

        public void evaluate(Listener listener)
        {
            setResult(Result.SUCCESS, listener);
        }
    }

    static class BikeRentalWithDocks extends RideEvaluator
    {
        /**
         * 0.5 * 1.609 = 0.8045; a destination dock qualifies only if end.distanceFrom(dock) is at
         * or below this value.
         */
        static final double MAX_WALKING_DISTANCE = 0.5 * 1.609;

        BikeRentalWithDocks(GraphController graph, MapMarker marker)
        {
            super(graph, marker);
        }

        public void evaluate(Listener listener)
        {
            evaluate(listener, true);
        }

        void evaluate(final Listener listener, boolean geocode)
        {
            MapMarker start_marker = mGraphController.getStartMarker();
            MapMarker end_marker = mGraphController.getEndMarker();
            if(start_marker == null || end_marker == null)
            {
                setResult(Result.NO_START_END, listener);
            }
            else
            {
                ArrayList<MapMarker> end_racks = new ArrayList<MapMarker>();
                Set<MapMarker> inbound = mGraphController.getInboundNodes(end_marker);
                // A null or empty inbound set triggers one load of markers near the destination.
                // The retry passes geocode as false, so an area that is still empty ends as
                // NOT_AVAILABLE instead of loading again.
                if(inbound == null || inbound.size() <= 0)
                {
                    // load the markers near the destination once, then evaluate again
                    if(geocode == true)
                    {
                        Utils.getMarkersNearTarget(end_marker.getPosition(), null, new AsyncCallback()
                                {
                                    @Override
                                    public void call()
                                    {
                                        BikeRentalWithDocks.this.evaluate(listener, false);
                                    }
                                });
                        // Returns with no result set; the listener is called from the retry.
                        return;
                    }
                }
                else
                {
                    for(MapMarker marker : inbound)
                    {
                        // Candidate docks are inbound nodes of the same type as the marker being
                        // evaluated.
                        if(marker.type.equals(mMarker.type) == true)
                        {
                            end_racks.add(marker);
                        }
                    }
                }
                if(end_racks.size() == 0)
                {
                    setResult(Result.NOT_AVAILABLE, listener);
                }
                else
                {
                    evaluate(end_marker, end_racks, listener);
                }
            }
        }

        void evaluate(MapMarker end, ArrayList<MapMarker> docks, Listener listener)
        {
            // Success needs at least one bike at the pickup marker and at least one candidate dock
            // with a free slot within walking distance of the destination; the first such dock
            // ends the search.
            if(((BikingProvider)mMarker).getBikesAvailable() > 0)
            {
                for(MapMarker dock : docks)
                {
                    if(((BikingProvider)dock).getDocksAvailable() > 0 && end.distanceFrom(dock) <= MAX_WALKING_DISTANCE)
                    {
                        setResult(Result.SUCCESS, listener);
                        return;
                    }
                }
            }
            setResult(Result.NOT_AVAILABLE, listener);
        }
    }
}
