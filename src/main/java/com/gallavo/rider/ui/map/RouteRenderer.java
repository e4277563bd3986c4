/*
 * Turns directions routes and transit route data into polylines and markers on a Google map.
 * showRoute splits each leg of a route into runs of steps that share one travel mode and builds a
 * MapRouteLeg for each run. It then posts a task that, after 10 ms, replaces or extends
 * mCurrentRoutes while holding mRouteLock and calls render. render adds the polyline and markers
 * of every stored leg to the map. hasFocus is true while any leg is stored.
 */
package com.gallavo.rider.ui.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.maps.android.ui.IconGenerator;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.transit.RouteData;
import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;

public class RouteRenderer extends BaseRenderer {
    /**
     * showRoute's posted task changes this list while holding mRouteLock.
     */
    private ArrayList<MapRouteLeg> mCurrentRoutes = new ArrayList<>();
    private final Object mRouteLock = new Object();

    public RouteRenderer (Context context, GoogleMap map)
    {
        super (context, map);
    }

    @Override
    public void render ()
    {
        mMap.setTrafficEnabled(false);
        for (MapRouteLeg leg : mCurrentRoutes)
        {
            // Each call adds new map objects, so calling render again adds every stored leg again.
            mMap.addPolyline (leg.mPolylineOptions);
            if (leg.mMarkerOptions != null)
            {
                mMap.addMarker (leg.mMarkerOptions);
            }
            if (leg.mMarkers != null)
            {
                for (MarkerOptions opts : leg.mMarkers)
                {
                    mMap.addMarker(opts);
                }
            }
        }
    }

    @Override
    public void clear ()
    {
        mCurrentRoutes.clear();
    }

    @Override
    public boolean hasFocus()
    {
        return mCurrentRoutes.size() > 0;
    }

    /**
     * One drawable piece of a route: a polyline plus either one mode marker (Directions
     * constructor) or a route label followed by stop markers (RouteData constructor). The unused
     * marker field stays null, and render checks both.
     */
    class MapRouteLeg
    {
        PolylineOptions mPolylineOptions;
        int icon = 0;
        MarkerOptions mMarkerOptions;
        ArrayList<MarkerOptions> mMarkers;

        /**
         * steps must be non-empty, because the mode comes from the first step. showRoute only
         * passes non-empty lists.
         */
        MapRouteLeg (ArrayList<Directions.Step> steps, int width)
        {
            TransportMode mode = TransportMode.fromType(steps.get(0).travel_mode);
            ArrayList<LatLng> points = getPoints (steps);

            mPolylineOptions = new PolylineOptions();
            // A zIndex of Float.MAX_VALUE draws these lines above the transit route lines, which
            // use zIndex 9.
            mPolylineOptions.visible(true)
                    .width(width)
                    .geodesic(true)
                    .color(mContext.getResources().getColor(getColor (mode)))
                    .zIndex(Float.MAX_VALUE)
                    .addAll(points);

            mMarkerOptions = new MarkerOptions();
            mMarkerOptions.icon(getIcon (mode))
                    .position(getMidpoint (points))
                    .anchor(0.5f, 0.5f);
        }

        /**
         * data.stops must be non-empty, because the label marker reads one of its entries.
         */
        MapRouteLeg (RouteData data, int color, int width, String routeId)
        {
            mPolylineOptions = new PolylineOptions();
            mPolylineOptions.visible(true)
                    .width(width)
                    .geodesic(true)
                    .color(color)
                    .zIndex(9.0f)
                    .addAll(data.getPoints());

            com.google.maps.android.ui.IconGenerator iconGenerator = new com.google.maps.android.ui.IconGenerator(mContext);
            iconGenerator.setTextAppearance(R.style.routeNameLabel);

            mMarkers = new ArrayList<>();
            MarkerOptions mo = new MarkerOptions();
            data.getPoints();
            // The route label goes on the stop at index size/3. With 10 stops that is index 3, the
            // fourth stop.
            mo.position(data.stops.get(data.stops.size() / 3).location());
            mo.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(routeId)));
            mMarkers.add (mo);

            // One descriptor is shared by every stop marker.
            BitmapDescriptor bmd = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_toggle_radio_button_off);
            for (RouteData.Stop stop : data.stops)
            {
                mo = new MarkerOptions()
                        .position(stop.location())
                        .title(stop.name)
                        .icon(bmd);
                mMarkers.add(mo);
            }
        }

        /**
         * Joins the points of each step in step order into one line.
         */
        ArrayList<LatLng> getPoints (ArrayList<Directions.Step> steps)
        {
            ArrayList<LatLng> points = new ArrayList<>();
            for (Directions.Step step : steps)
            {
                points.addAll (step.getPoints());
            }
            return points;
        }

        /**
         * Returns a color resource id, which the caller resolves through Resources.getColor.
         * Unlisted modes get aqua_green.
         */
        int getColor (TransportMode mode)
        {
            int color;
            switch (mode)
            {
                case WALKING:
                    color = R.color.walking_route;
                    break;
                case BIKING:
                    color = R.color.biking_route;
                    break;
                case DRIVING:
                    color = R.color.driving_route;
                    break;
                case TRANSIT:
                    color = R.color.transit_route;
                    break;
                case TAXI:
                    color = R.color.taxi_route;
                    break;
                case PARKING:
                    color = R.color.parking_route;
                    break;
                case RIDESHARE:
                    color = R.color.rideshare;
                    break;
                default:
                    color = R.color.aqua_green;
            }
            return color;
        }

        /**
         * Stores the chosen id in the icon field. Modes outside these cases leave icon unchanged,
         * which is 0 for a new leg.
         */
        BitmapDescriptor getIcon (TransportMode mode)
        {
            switch (mode)
            {
                case WALKING:
                    icon = R.drawable.ic_102_walk_icon_small;
                    break;
                case BIKING:
                    icon = R.drawable.ic_transport_bicycle_icon_small;
                    break;
                case DRIVING:
                    icon = R.drawable.ic_driving_icon_small;
                    break;
                case TRANSIT:
                    icon = R.drawable.ic_transit_icon_small;
                    break;
                case TAXI:
                    icon = R.drawable.ic_taxi_driver_small;
                    break;
                case RIDESHARE:
                    icon = R.drawable.ic_carshare_small;
                    break;
                case PARKING:
                    icon = R.drawable.ic_parking_icon;
                    break;
            }
            return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(icon);
        }
    }

    public void showRoute (Directions.Route route, int width, final boolean clearBefore)
    {
        final ArrayList<MapRouteLeg> routeToAdd = new ArrayList<>();

        TransportMode lastMode = null;
        for (Directions.Leg leg : route.legs)
        {
            if ((leg.steps == null) ||  (leg.steps.size() == 0))
            {
                continue;
            }

            ArrayList<Directions.Step> steps = new ArrayList<>();

            TransportMode mode = TransportMode.fromType(leg.steps.get(0).travel_mode);
            // The loop below never splits before the first step is added, so this substitution
            // only changes the mode that lastMode carries to the next leg.
            if ((mode == TransportMode.WALKING) && (lastMode != null))
            {
                mode = lastMode;
            }
            lastMode = mode;

            for (Directions.Step step : leg.steps)
            {
                TransportMode m = TransportMode.fromType(step.travel_mode);
                // Starts a new run whenever the mode changes. For example, steps WALKING, WALKING,
                // TRANSIT, WALKING produce three legs: [W, W], [T] and [W].
                if ((m != mode) && (steps.size() > 0))
                {
                    routeToAdd.add(new MapRouteLeg(steps, width));
                    steps = new ArrayList<>();
                }
                steps.add(step);
                mode = m;
            }

            // Adds the last run, which the loop does not close itself.
            if (steps.size() > 0)
            {
                routeToAdd.add(new MapRouteLeg(steps, width));
            }
        }

        // Legs are built on the calling thread. The changes to mCurrentRoutes and the map happen
        // in the posted task after 10 ms.
        mHandler.postDelayed (new Runnable()
        {
            @Override
            public void run()
            {
                if (mMap != null)
                {
                    // With clearBefore the new legs replace the stored ones. Without it they are
                    // added after them.
                    if (clearBefore)
                    {
                        synchronized (mRouteLock)
                        {
                            mCurrentRoutes.clear();
                        }
                    }
                    synchronized (mRouteLock)
                    {
                        for (MapRouteLeg leg : routeToAdd)
                        {
                            mCurrentRoutes.add (leg);
                        }
                    }
                    // render adds every stored leg, not only the ones added by this call.
                    render();
                }
            }
        }, 10);
    }
}
