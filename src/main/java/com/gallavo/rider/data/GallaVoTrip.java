/*
 * Represents one candidate trip as an ordered list of map markers, where marker 0 is the start and
 * the first non-start marker is the ride. The static factory reads the markers' transport modes
 * and builds the matching subclass, and subclasses supply icons, durations, names and direction
 * loading. Most lookups go through the shared GraphController: nodes by the ids "start" and "end",
 * edge values from its edge controller, and edge directions. Cost, arrival and destination time
 * all come from the distance/duration value that getDistanceDuration resolves. Inner Leg objects
 * fetch their own directions asynchronously and mark the trip loaded.
 */
package com.gallavo.rider.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.Expression;
import b.ExpressionParser;
import b.ParseException;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.ParkingProvider;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.trips.BikingTrip;
import com.gallavo.rider.data.trips.DrivingTrip;
import com.gallavo.rider.data.trips.ParkingTrip;
import com.gallavo.rider.data.trips.RideShareTrip;
import com.gallavo.rider.data.trips.TaxiTrip;
import com.gallavo.rider.data.trips.TransitTrip;
import com.gallavo.rider.data.trips.WalkingTrip;
import com.gallavo.rider.events.ModelUpdatedEvent;
import com.gallavo.rider.notifications.Notification;
import com.gallavo.util.AsyncCallback;
import com.gallavo.util.BusProvider;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class GallaVoTrip {

    private static final String TAG = "GallaVoTrip";

    /**
     * Used for building views and cast to MainActivity in onDataUpdated, so it must be that
     * activity whenever updates are posted.
     */
    protected Context mContext;
    /**
     * Ordered trip markers: index 0 is returned as the start and the last index as the end, so
     * most accessors need a non-empty list. The constructor replaces this default empty list.
     */
    protected ArrayList<MapMarker> mMarkers = new ArrayList<MapMarker>();
      protected GraphController mGraphController;

    private Date mDeadline;

    /**
     * Lazily filled by getTripIcons; null means the icons are built on the next request.
     */
    private ArrayList<View> mTripIcons;

    /**
     * Currency format in the device's default locale, used for formula-computed costs; the short
     * time format below is used for departure and arrival strings.
     */
    protected NumberFormat mFormat = NumberFormat.getCurrencyInstance();
    protected DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    public GallaVoTrip(ArrayList<MapMarker> markers, GraphController graphController, Context context) {
        // The caller's list is kept by reference, not copied, so later addMarker calls are visible
        // to the caller too.
        mMarkers = markers;
        mGraphController = graphController;
        mContext = context;
    }

    public static GallaVoTrip createTrip(ArrayList<MapMarker> trip, GraphController gc, Context context)
    {
        // Chooses the subclass from the markers' modes; the static getTransportMode sets the
        // precedence.
        return create(getTransportMode(trip), trip, gc, context);
    }

    public static GallaVoTrip create(TransportMode mode, ArrayList<MapMarker> trip, GraphController gc, Context context)
    {
        GallaVoTrip item = null;
        // Each handled mode maps to one subclass; the default branch leaves item null, so callers
        // must handle a null trip.
        switch (mode)
        {
            case WALKING:   item = new WalkingTrip(trip, gc, context);          break;
            case BIKING:    item = new BikingTrip(trip, gc, context);           break;
            case DRIVING:   item = new DrivingTrip(trip, gc, context);          break;
            case TRANSIT:   item = new TransitTrip(trip, gc, context);          break;
            case PARKING:   item = new ParkingTrip(trip, gc, context);          break;
            case TAXI:      item = new TaxiTrip(trip, gc, context);             break;
            case RIDESHARE: item = new RideShareTrip(trip, gc, context);        break;
            default:                                                            break;
        }
        return item;
    }

    public boolean hasDeadline()
    {
        return mDeadline != null;
    }

    public void setDeadline(Date deadline)
    {
        mDeadline = deadline;
    }

    public Date getDeadline()
    {
        return mDeadline;
    }

    public boolean isTransit()
    {
        TransportMode mode = getTransportMode();
        // Uses the subclass's declared mode, not the marker-derived getMode.
        return mode != null && mode == TransportMode.TRANSIT;
    }

    public abstract TransportMode getTransportMode();

    /**
     * Reads the mode of the first marker that is not a start marker; returns null if every marker
     * is a start.
     */
    public TransportMode getMode()
    {
        for(MapMarker m : mMarkers)
        {
            if(!m.isStart())
            {
                return m.getTransportMode();
            }
        }
        return null;
    }

    public abstract ArrayList<View> createTripIcons(Context c);

    public abstract float[] getTripDurations();

    /**
     * Hook for subclasses to add, keyed by mode, the marker pairs they need distance-matrix values
     * for; the base trip adds none.
     */
    public void collectDistanceMatrixPairs(HashMap<TransportMode, GraphController.MapMarkerListPair> hm)
    {
        // do nothing.
    }

    public abstract String getDisplayName();

    public String getCost()
    {
        MapMarker ride = getRide();
        if(ride != null && ride.providerData != null)
        {
            // Price resolution order is priceOverride, then price, then priceFormula evaluated
            // against the trip's distance and duration. With no ride, no provider data, no usable
            // value, or a formula that fails to parse, the result is an empty string.
            if(TextUtils.isEmpty(ride.providerData.priceOverride) == false)
            {
                return ride.providerData.priceOverride;
            }
            else if(TextUtils.isEmpty(ride.providerData.price) == false)
            {
                return ride.providerData.price;
            }
            if(TextUtils.isEmpty(ride.providerData.priceFormula) == false)
            {
                DistanceMatrix.Value value = getDistanceDuration();
                if(value != null)
                {
                    // Placeholders are filled from the metre/second value: a distance of 3218 and
                    // a duration of 600 give [MILES] 3218 / 1609.0 = 2.0 and [MINUTES] 600 / 60.0
                    // = 10.0, while [METERS] takes the raw distance.
                    String pf = ride.providerData.priceFormula.replace("[MILES]", String.valueOf(value.distance / 1609.0D));
                    pf = pf.replace("[METERS]", String.valueOf(value.distance));
                    pf = pf.replace("[MINUTES]", String.valueOf(value.duration / 60.0D));

                    try
                    {
                        Expression exp = ExpressionParser.parse(pf);
                        // The evaluated number is formatted as currency, so 12.5 prints as the
                        // locale's form of 12.50.
                        return mFormat.format(exp.evaluate());
                    }
                    catch (ParseException e) {
                        Log.d(TAG, "Could not parse: " + ride.providerData.priceFormula);
                    }
                }
            }
        }
        return "";
    }

    public String getDeparture()
    {
        // Departure is always the current time; no scheduled time is considered.
        Date date = new Date();
        return mTimeFormat.format(date);
    }

    public String getArrival()
    {
        DistanceMatrix.Value value = getDistanceDuration();
        if(value != null)
        {
            // Duration is in seconds and converted to milliseconds, so a 900 s trip requested at
            // 10:00 shows about 10:15. The result is empty when no value is known.
            long time = System.currentTimeMillis() + (long)(value.duration * 1000.0);
            Date date = new Date(time);
            return mTimeFormat.format(date);
        }
        return "";
    }

    public ArrayList<Integer>  getIcon(){
        ArrayList<Integer> ride_icons = new ArrayList<Integer>();
        // One icon per marker in list order, including the start marker.
        for (MapMarker m : mMarkers)
            ride_icons.add(m.getIcon());
        return ride_icons;
    }

    public void resetTripIcons()
    {
        mTripIcons = null;
    }

    public ArrayList<View> getTripIcons(Context context)
    {
        if(mTripIcons == null)
        {
            // Built once and cached; call resetTripIcons after the markers change to force a
            // rebuild.
            mTripIcons = createTripIcons(context);
        }
        return mTripIcons;
    }

    protected View stackedView(Context ctx, View top, String s)
    {
        TextView tv_two = new TextView(ctx);
        // The caption is parsed as HTML so markup renders; a null caption becomes empty text.
        tv_two.setText(s != null ? Html.fromHtml(s) : "");
        tv_two.setTextSize(10);
        tv_two.setGravity(Gravity.CENTER);

        // A vertical layout stacks the given view above the centred 10sp caption.
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);

        ll.addView(top);
        ll.addView(tv_two);

        return ll;
    }

    protected void onDataUpdated() {
        if(mContext != null)
        {
            ((MainActivity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(new ModelUpdatedEvent(getRide()));
                }
            });
        }
    }

    public abstract void setDirections(final MapMarker m1, final MapMarker m2, final TransportMode mode, final AsyncCallback callback);

    public String getTripSummary()
    {
        return "";
    }

    public ArrayList<TransportMode> getModes()
    {
        ArrayList<TransportMode> edge_modes = new ArrayList<TransportMode>();
        Integer len = mMarkers.size();
        Integer l = 0;
        Log.d(TAG, len.toString());
        // Walks consecutive marker pairs and stops at the first pair with no known edge mode. For
        // markers A, B, C with no B→C edge, the result is just [mode(A→B)]; it never holds more
        // than size − 1 entries.
        while(l < len - 1)
        {
            Log.d(TAG, l.toString());

            TransportMode tm = mGraphController.edgeController.getEdgeMode(mMarkers.get(l), mMarkers.get(l + 1));
            if (tm == null)
                break;
            Log.d(TAG, tm.getName());

            edge_modes.add(tm);
            l++;
        }
        return edge_modes;
    }

    public Directions getDirections(MapMarker m1, MapMarker m2)
    {
        // Looks up the edge using the subclass's declared mode.
        return mGraphController.getEdgeDirections(m1, m2, getTransportMode());
    }

    public ArrayList<MapMarker> getMarkers() {
        return mMarkers;
    }

    public ArrayList<Notification> getNotifications() {
        return null;
    }

    public Directions[] getDirectionsArray()
    {
        Directions[] directions = new Directions[1];
        // By default returns a single driving leg between the graph's "start" and "end" nodes.
        directions[0] = mGraphController.getEdgeDirections(getStartMarker(), getEndMarker(), TransportMode.DRIVING);
        return directions;
    }

    private static TransportMode getTransportMode(ArrayList<MapMarker> markers)
    {
        TransportMode mode = null;
        boolean has_walking = false;
        for(MapMarker m : markers)
        {
            if(m.isStart())
            {
                continue;
            }
            TransportMode tm = m.getTransportMode();
            switch (tm)
            {
                case WALKING:   has_walking = true;                         break;
                case BIKING:    mode = TransportMode.BIKING;    return mode;
                case DRIVING:   mode = TransportMode.DRIVING;   return mode;
                case TRANSIT:   mode = TransportMode.TRANSIT;   return mode;
                case PARKING:   mode = TransportMode.PARKING;   return mode;
                default:                                                    break;
            }
        }
        return has_walking ? TransportMode.WALKING : mode;
    }

    public MapMarker getEnd()
    {
        return mMarkers.get(mMarkers.size() - 1);
    }

    public MapMarker getRide()
    {
        // The ride is the first non-start marker; the result is null when every marker is a start.
        MapMarker trip_marker = null;
        for(MapMarker m : mMarkers)
        {
            if(!m.isStart())
            {
                trip_marker = m;
                break;
            }
        }
        return trip_marker;
    }

    public MapMarker getStartNode()
    {
        MapMarker start_node = null;
        for(MapMarker m : mMarkers)
        {
            if(!m.isStart())
            {
                // Walking, biking and driving rides begin at the ride marker itself, while transit
                // and parking rides begin at the trip's first marker. Markers with other modes are
                // passed over, and marker 0 is the fallback.
                switch (m.getTransportMode())
                {
                    case WALKING:   start_node = m;                   break;
                    case BIKING:    start_node = m;                   break;
                    case DRIVING:   start_node = m;                   break;

                    case TRANSIT:   start_node = mMarkers.get(0);     break;
                    case PARKING:   start_node = mMarkers.get(0);     break;

                    default:                                          break;
                }
            }
            if(start_node != null)
            {
                break;
            }
        }
        return start_node != null ? start_node : mMarkers.get(0);
    }

    public MapMarker getEndNode()
    {
        MapMarker end_marker = null;
        // The search ends at the first marker that sets end_marker; when none does, the last
        // marker is the end node.
        for(MapMarker m : mMarkers)
        {
            if(!m.isStart())
            {
                switch (m.getTransportMode())
                {
                    case DRIVING:   if(m instanceof ParkingProvider) end_marker = m; break;
                    case PARKING:   end_marker = m;                   break;
                    default:                                          break;
                }
            }
            if(end_marker != null)
            {
                break;
            }
        }
        return end_marker != null ? end_marker : mMarkers.get(mMarkers.size() - 1);
    }

    public MapMarker getStart()
    {
        return mMarkers.get(0);
    }

    public boolean isLoaded()
    {
        // Set to true by any Leg once its directions request finishes, whether it succeeded or
        // failed.
        return mLoaded;
    }

    public void addMarker(MapMarker marker)
    {
        mMarkers.add(marker);
    }

    public void addMarkers(ArrayList<MapMarker> m) {
        // Replaces the whole list, again by reference, rather than appending to it.
        mMarkers = m;
    }

    public boolean isGeneric()
    {
        return getRide().isGeneric();
    }

    private boolean mLoaded;

    /**
     * One segment with its provider, endpoints, cost and time. It requests directions as soon as
     * both endpoints are known, and again whenever either endpoint changes.
     */
    public class Leg
    {
        Provider mProvider;

        LatLng mStart;
        LatLng mEnd;
        double mCost;
        double mTime;

        Directions mDirections;

        boolean mLoaded;

        public Leg(Provider p, LatLng start, LatLng end, double cost, double time)
        {
            mProvider = p;
            mStart = start;
            mEnd = end;
            mCost = cost;
            mTime = time;

            build();
        }

        @Override
        public String toString()
        {
            return mProvider != null ? mProvider.type : "";
        }

        private void build()
        {
            // No request is made until both endpoints are set, so a Leg built with a null end
            // stays unloaded until setEnd.
            if(mStart != null && mEnd != null)
            {
                long departure_time = 0;
                long arrival_time = 0;

                if(mProvider != null)
                {
                    if(mProvider.isTransit())
                    {
                        // Transit legs ask for directions departing now, in epoch seconds; other
                        // legs pass 0 for both times.
                        departure_time = System.currentTimeMillis() / 1000L;
                    }
                }
                // A leg with no provider is routed as walking.
                GallaVoApi2.getDirections(mStart, mEnd, true, "metric", mProvider == null ? TransportMode.WALKING : mProvider.getTransportMode(), departure_time, arrival_time, new Callback<Directions>() {
                    @Override
                    public void success(Directions directions, Response response)
                    {
                        mDirections = directions;
                        // The directions' time replaces the estimate that was passed to the
                        // constructor.
                        setTime(directions.getTime());
                        // Both callbacks mark the leg and the enclosing trip as loaded, so loaded
                        // means the request finished, not that directions exist; getDirections can
                        // still return null.
                        mLoaded = GallaVoTrip.this.mLoaded = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mLoaded = GallaVoTrip.this.mLoaded = true;
                    }
                });
            }
        }

        public Provider getProvider()
        {
            return mProvider;
        }

        public Directions getDirections()
        {
            return mDirections;
        }

        public double getDistance()
        {
            return mDirections != null ? mDirections.getDistance() : 0;
        }

        public void setStart(LatLng l)
        {
            mStart = l;
            // Each endpoint change starts a new directions request.
            build();
        }

        public LatLng getStart()
        {
            return mStart;
        }

        public void setEnd(LatLng l)
        {
            mEnd = l;
            build();
        }

        public LatLng getEnd()
        {
            return mEnd;
        }

        public void setCost(double cost)
        {
            mCost = cost;
        }

        public double getCost()
        {
            return mCost;
        }

        public void setTime(double time)
        {
            mTime = time;
        }

        public double getTime()
        {
            return mTime;
        }
    }

    protected boolean startEndNotNull()
    {
        return getStart() != null && getEnd() != null;
    }

    protected DistanceMatrix.Value getTotalValue(DistanceMatrix.Value[] dd)
    {
        double total_distance = 0;
        double total_duration = 0;

        // Null entries are skipped, so [{1000, 120}, null, {500, 60}] sums to distance 1500 and
        // duration 180, attributed to the first and last markers. An empty array gives zeros.
        for (DistanceMatrix.Value value : dd)
        {
            if (value != null) {
                Log.d("GallaVoTrip", value.toString());
                total_distance += value.distance;
                total_duration += value.duration;
            }
        }

        return new DistanceMatrix.Value(mMarkers.get(0), mMarkers.get(mMarkers.size()-1), DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, total_distance, total_duration);
    }

    // =================================================
    // methods with default routines (specific classed may choose to override).
    // =================================================

    public ArrayList<View> createAndGetTripIcons(Context context)
    {
        // Unlike getTripIcons, this skips the cache and builds new views on every call.
        return createTripIcons(context);
    }

    protected ImageView createIconView(int icon_id)
    {
        ImageView imageView = new ImageView(mContext);
        // Uses the trip's stored context, not one supplied by the caller.
        imageView.setImageDrawable(mContext.getResources().getDrawable(icon_id));
        return imageView;
    }

    protected ImageView createBitmapView(Bitmap bitmap)
    {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    public Bitmap replaceColor(Bitmap src, int fromColor, int targetColor) {

        if(src == null) {
            return null;
        }

        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        // Only pixels exactly equal to fromColor, alpha included, are swapped. The source bitmap
        // is left as is and a new bitmap with the same config is returned; a null source gives
        // null.
        for(int x = 0; x < pixels.length; ++x) {
            pixels[x] = (pixels[x] == fromColor) ? targetColor : pixels[x];
        }
        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
        result.setPixels(pixels, 0, width, 0, 0, width, height);

        return result;
    }

    // =================================================
    // methods that each trip must create their own route methods.
    // =================================================

    public abstract void setDirections(AsyncCallback callback, TransportMode mode);

    public abstract ArrayList<TransportMode> getTripModes();

    public Directions getGenericDirections()
    {
        return mGraphController.getEdgeDirections(getStartMarker(), getEndMarker(), getTransportMode());
    }

    // value from the given marker to its next marker (or the previous one for the last marker)
    public DistanceMatrix.Value getDistanceDuration(MapMarker from)
    {
        // Pairs a marker with its successor, or with its predecessor when it is last: for [A, B,
        // C], A pairs with B and C pairs with B. A marker not in the list gives null, and a sole
        // marker falls back to the whole-trip value.
        int idx = mMarkers.indexOf(from);
        if(idx < 0)
        {
            return null;
        }
        MapMarker to;
        if(idx < mMarkers.size() - 1)
        {
            to = mMarkers.get(idx + 1);
        }
        else if(idx > 0)
        {
            to = mMarkers.get(idx - 1);
        }
        else
        {
            return getDistanceDuration();
        }
        return getDistanceDuration(from, to);
    }

    public DistanceMatrix.Value getDistanceDuration(MapMarker from, MapMarker to)
    {
        DistanceMatrix.Value value = null;
        MapMarker ride = getRide();
        if(from != null && to != null)
        {
            // When the ride is an end or generic marker, the given pair is ignored and the
            // start-to-end edge is looked up with the ride's mode. Otherwise the from→to edge uses
            // from's own mode. With no ride or a null endpoint, the result is null.
            if(ride != null && (ride.isEnd() || ride.isGeneric()))
            {
                value = mGraphController.edgeController.getEdgeValue(getStart(), getEnd(), getMode());
            }
            else if(ride != null)
            {
                value = mGraphController.edgeController.getEdgeValue(from, to, from.getTransportMode());
            }
        }
        Log.d(TAG, "EDGEVALUE: " + from + " -> " + to + ", " + value);
        return value;
    }

    public DistanceMatrix.Value getDistanceDuration()
    {
        // Without a ride, the span starts at the graph's "start" node; otherwise it starts at the
        // mode-dependent start node. It always ends at the graph's "end" node.
        MapMarker from = getRide() == null ? mGraphController.getNodeById("start") : getStartNode();
        MapMarker end = mGraphController.getNodeById("end");
        DistanceMatrix.Value value = getDistanceDuration(from, end);
        Log.d(TAG, "EDGEVALUE: " + from + " -> " + end + ", " + value);
        return value;
    }

    public Directions getTripDirections()
    {
        // Directions for the ride portion only, between the mode-specific start and end nodes.
        return getDirections(getStartNode(), getEndNode(), getMode());
    }

    public void loadAncillaryMarkers(Runnable onComplete)
    {
    }

    public long getTripId()
    {
        // The id is the hash of the first non-start marker's id, so distinct ids can share a
        // value; the result is 0 when there is no such marker.
        for(MapMarker m : mMarkers)
        {
            if(!m.isStart())
            {
                return m.getId().hashCode();
            }
        }
        return 0;
    }

    public Date getDestinationTime()
    {
        return getDestinationTime(new Date());
    }

    public Date getDestinationTime(Date date)
    {
        DistanceMatrix.Value value = getDistanceDuration();
        long time = date.getTime();
        // Duration is cast to whole seconds before scaling, so 90.7 s adds 90 000 ms; a missing
        // value adds nothing.
        time += value == null ? 0 : (long)value.duration * 1000L;
        return new Date(time);
    }

    public Directions getStartDirections() {
        MapMarker start = mGraphController.getNodeById("start");
        // Walking leg from the graph's "start" node to where the ride begins; getEndDirections
        // mirrors it, from where the ride ends to the "end" node.
        return getDirections(start, getStartNode(), TransportMode.WALKING);
    }

    public Directions getEndDirections() {
        MapMarker end = mGraphController.getNodeById("end");
        return mGraphController.getEdgeDirections(getEndNode(), end, TransportMode.WALKING);
    }

    public Directions getDirections(MapMarker m1, MapMarker m2, TransportMode mode) {
        return mGraphController.getEdgeDirections(m1, m2, mode);
    }

    public DistanceMatrix.Value getTotalBikingValue() {
        return null;
    }

    public DistanceMatrix.Value getWalkingtoRide() {
        // Both walking helpers need at least two markers: this one uses markers 0 and 1, and
        // getWalkingToEnd uses the final two.
        return getEdgeValue(mMarkers.get(0), mMarkers.get(1), TransportMode.WALKING);
    }

    public DistanceMatrix.Value getWalkingToEnd() {
        return getEdgeValue(mMarkers.get(mMarkers.size()-2), mMarkers.get(mMarkers.size()-1), TransportMode.WALKING);
    }

    protected DistanceMatrix.Value getEdgeValue(MapMarker m1, MapMarker m2, TransportMode tm) {
        return mGraphController.edgeController.getEdgeValue(m1, m2, tm);
    }

    public DistanceMatrix.Value getTotalWalkingValue() {
        // Looks up the same edge as getWalkingtoRide.
        return getEdgeValue(mMarkers.get(0), mMarkers.get(1), TransportMode.WALKING);
    }

    protected MapMarker getStartMarker()
    {
        return mGraphController.getNodeById("start");
    }

    protected MapMarker getEndMarker()
    {
        return mGraphController.getNodeById("end");
    }
}
