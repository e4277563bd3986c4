/*
 * Models a trip that rides transit: it fetches Google transit directions between the first and
 * last marker, caches them in mDirections, and picks the route whose leg begins at the first
 * Transit stop. Cost, departure and arrival times, leg durations, icons, display names and
 * notifications are all read from that chosen route. getRoute fills the cache lazily, and
 * setDirections refreshes it after an asynchronous fetch. loadAncillaryMarkers chains provider
 * lookups one marker at a time before running its callback. Notifications that register this trip
 * as listener come back through onNotificationFired, which turns their setting keys into analytics
 * events.
 */
package com.gallavo.rider.data.trips;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ProvidersResponse;
import com.gallavo.model.Configuration;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.notifications.Notification;
import com.gallavo.rider.notifications.NotificationListener;
import com.gallavo.rider.notifications.ProximityNotification;
import com.gallavo.rider.notifications.TimeBasedNotification;
import com.gallavo.util.AsyncCallback;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A trip that rides transit, using Google transit directions between its first and last marker.
 */
public class TransitTrip extends GallaVoTrip implements NotificationListener
{
/***************************************
 * Global Variables
 **************************************/
	private Directions mDirections;
	/**
	 * Nearby biking and driving providers found by loadAncillaryMarkers; null means the lookup
	 * chain has not yet stored anything, and getMarkers appends these after the trip's own
	 * markers.
	 */
	private ArrayList<MapMarker> mAncillaryMarkers;
	/**
	 * Passed unchanged as the type filter to every provider lookup in loadAncillaryMarkers.
	 */
	private Integer[] mAncillaryDriveTypes = {1, 2};
    /**
     * Used only by onNotificationFired to send analytics events.
     */
    private EasyTracker mTracker;
/**************************************
* Construction / Initialization Functions (including private)
***************************************/
    public TransitTrip(ArrayList<MapMarker> list, GraphController graphController, Context context)
    {
        super(list, graphController, context);

        // The tracker is fetched once per trip from the inherited context.
        mTracker = EasyTracker.getInstance(mContext);
    }


/***************************************
 * Class Overrides
 **************************************/

    @Override
    public TransportMode getTransportMode()
    {
        // Only the marker at index 1 is checked, so a trip whose first ride is not a Transit
        // yields null; a list with fewer than two markers throws IndexOutOfBoundsException.
        return  secondNodeIsTransit() ? TransportMode.TRANSIT : null;
    }

    /**
     * Returns the earliest Transit in marker order, or null when the trip has none.
     */
    public Transit getFirstStop(){
    	for(MapMarker m : mMarkers)
    		if(m instanceof Transit)
    			return (Transit)m;
    	
    	return null;
    }

    /**
     * Scans from the back so the result is the last Transit stop; null when there is none.
     */
    public Transit getLastStop() {
    	for(int i = mMarkers.size() -1; i >= 0; i--)
    		if(mMarkers.get(i) instanceof Transit)
    			return (Transit)mMarkers.get(i);
    	
    	return null;
    }

    /**
     * True as soon as any Transit stop reports realtime data; false for a trip with no Transit
     * markers.
     */
    public boolean hasRealtime() {
        for(MapMarker m : mMarkers)
            if(m instanceof Transit)
                if(((Transit) m).hasRealtime())
                    return true;

        return false;
    }

    /**
     * Starts with the chosen route's departure, then appends departures from every route that
     * getRoutesForBus matches on the same headsign and line short name; the list is empty when no
     * directions are cached or the route has no line.
     */
    public List<String> getBusTimes() {
        List<String> times = new ArrayList<>();

        if(mDirections == null){
            return times;
        }

        // mDirections is non-null here, so getRoute reuses the cache instead of fetching.
        Directions.Route route = getRoute();
        Directions.TransitDetails details = route.getTransitDetails();

        if(details == null || details.line == null)
            return times;

        times.add(details.departureTime.text);
        ArrayList<Directions.Route> routes = mDirections.getRoutesForBus(details.headsign, details.line.shortName);

        for(Directions.Route r : routes){
            details= r.getTransitDetails();

            if(details != null && details.departureTime != null)
                times.add(details.departureTime.text);
        }

        return times;
    }

	@Override
	public String getCost()
	{
		// Sums the positive per-stop costs for the chosen route index; for example, stop costs
		// 2.5, 0 and -1 give 2.5, while all zero or negative falls back to the superclass cost.
		if(mDirections == null)
			return "";
		
		double cost = 0;
		
		for(MapMarker m : mMarkers)
		{	
			if(!(m instanceof Transit))
				continue;
			
			double cur = ((Transit)m).getRouteCost(getRouteIndex(mDirections));
			if(cur > 0)
				cost += cur;
		}
		
		return cost > 0 ? mFormat.format(cost) : super.getCost();
	}

	/**
	 * Returns the index of the first route that has any leg beginning at the first Transit stop,
	 * and 0 when directions are missing or no leg matches, so callers can always index into routes
	 * with the result.
	 */
	public int getRouteIndex(Directions directions) {
        Transit firstStop = getFirstStop();

        if(directions == null ||directions.routes == null)
			return 0;
		
		for(int i = 0; i < directions.routes.size(); i++)
		{
			Directions.Route r = directions.routes.get(i);
			
			for(Directions.Leg l : r.legs)
				if(l.beginsWith(firstStop))
					return i;
		}
		
		return 0; 
	}
	
	/**
	 * Starts the chain only while mAncillaryMarkers is null; getMarkers returns a new list, so the
	 * private overload's remove(0) consumes that copy and never mMarkers.
	 */
	@Override
	public void loadAncillaryMarkers(final Runnable runnable)
	{
		if(mAncillaryMarkers == null)
			loadAncillaryMarkers(getMarkers(), runnable);
	}
	
	@Override
	public ArrayList<MapMarker> getMarkers()
	{
		// Copies every marker except the one equal to getEnd(), then adds any ancillary markers
		// found so far.
		ArrayList<MapMarker> markers = new ArrayList<>();
		
		for(MapMarker m : mMarkers)
			if(!m.equals(getEnd()))
				markers.add(m);
		
		if(mAncillaryMarkers != null)
			markers.addAll(mAncillaryMarkers);
		
		return markers;
	}
	
	/** 
	 * Calls itself until list is empty.
	 */
	private void loadAncillaryMarkers(final ArrayList<MapMarker> list, final Runnable runnable)
	{
		// At the end of the chain the field is made non-null, so the public overload will not
		// start again, and the runnable runs once.
		if(list.size() == 0)
		{
			if(mAncillaryMarkers == null)
				mAncillaryMarkers = new ArrayList<>();
				
			runnable.run();
		}
		else
		{
			// Each step handles one marker; the next step starts only from the lookup callback, so
			// lookups run one after another and never in parallel.
			MapMarker marker = list.remove(0);
			TransportMode mode = marker.getTransportMode();
			
			// Only transit markers and walking markers away from the trip's end position trigger a
			// lookup; all others recurse straight away.
			if(mode == TransportMode.TRANSIT || (mode == TransportMode.WALKING && !marker.getPosition().equals(getEnd().getPosition())))
			{
				final LatLng pos = marker.getPosition();

                GallaVoApi2.getProviders(pos.latitude, pos.longitude, 400, mAncillaryDriveTypes,
						new Callback<ProvidersResponse>() {
							@Override
							public void success(ProvidersResponse apiProvidersResponse, Response response) {
								if(mAncillaryMarkers == null)
					                mAncillaryMarkers = new ArrayList<>();

								// mContext must be a MainActivity here, or the cast throws
								// ClassCastException.
								Configuration config = ((MainActivity)mContext).getConfig();
								ArrayList<MapMarker> ancMarkers = apiProvidersResponse.getList(config);

								for(MapMarker m : ancMarkers)
								{
                                    // skip providers at the same position as the marker itself
                                    if(!m.getPosition().equals(pos))
                                    {
                                        // Only biking and driving providers are kept as ancillary
                                        // markers.
                                        if(m.getTransportMode() == TransportMode.BIKING || m.getTransportMode() == TransportMode.DRIVING)
                                        {
                                            mAncillaryMarkers.add(m);
                                        }
                                    }
								}

								loadAncillaryMarkers(list, runnable);
							}

							@Override
							public void failure(RetrofitError error) {
								// A failed lookup still continues the chain, so the runnable runs
								// even when every request fails.
								loadAncillaryMarkers(list, runnable);
							}
						},
						0, 4);
			}
			else
				loadAncillaryMarkers(list, runnable);
		}
	}
	
	/**
	 * Fetches transit directions between the first and last marker on first use and caches them;
	 * when none are available it returns null and tries again on the next call.
	 */
	public Directions.Route getRoute()
	{
		if(mDirections == null)
		{
			mDirections = mGraphController.getEdgeDirections(mMarkers.get(0), mMarkers.get(mMarkers.size() - 1), TransportMode.TRANSIT);
			
			if(mDirections == null)
				return null;
		}
		
		// The index comes from getRouteIndex, so it is 0 when no leg begins at the first stop.
		return mDirections.routes.get(getRouteIndex(mDirections));
	}
	
	@Override
	public String getTripSummary()
	{
        // Stays empty unless the first stop's step has transit details with a departure time.
        String summary = "";
        Directions.Route route = getRoute();

        if(route != null)
        {
        	Directions.Step step = route.getStep(getFirstStop());

			if(step != null)
	            if(step.transitDetails != null)
					if(step.transitDetails.departureTime !=null)
						summary = step.transitDetails.getLineName() + " departs at " + step.transitDetails.departureTime.text;
        }

        return summary;
	}
	
	@Override
	public String getDeparture()
	{
		// The departure shown is when to start walking, not when the vehicle leaves.
		return getWalkingDepartureTime();
	}
	
	/**
	 * Subtracts the walk to the station, taken from the start marker's step duration in seconds,
	 * from the first stop's departure; for example, "5:07pm" is 1027 minutes and a 600 s walk is
	 * 10 minutes, giving 1017, shown as "4:57 PM". Without both steps it falls back to the
	 * superclass departure.
	 */
	public String getWalkingDepartureTime()
	{
        Directions.Route route = getRoute();

        if(route != null)
        {
        	Directions.Step step = route.getStep(getFirstStop());
        	Directions.Step startStep = route.getStep(getStart());

            if(step != null && step.hasTransitDetails() && startStep != null && startStep.duration != null)
            {
            	//get the departing time
            	String departTime = step.transitDetails.departureTime.text;
            	
            	int militaryConversion = 0; // add 12 hours if its PM
            	if(departTime.contains("pm")|| departTime.contains("Pm")|| departTime.contains("PM")){
            		militaryConversion = 720;
            	}
            	
            	departTime = departTime.replaceAll("[a-zA-Z ]", ""); // strip the am/pm suffix and spaces
            	// Example: "5:07pm" or "5:07 pm" becomes "5:07", giving 5 % 12 * 60 + 7 + 720 = 1027.
            	// The % 12 makes "12:15pm" 735 and "12:15am" 15. Letters and spaces are stripped, so
            	// the text must be digits, a colon and digits once they are gone.
            	int parsedTime = ((Integer.parseInt(departTime.substring(0, departTime.indexOf(':'))) % 12 * 60) + Integer.parseInt(departTime.substring(departTime.indexOf(':')+1))) + militaryConversion;
            	
            	//the station walking time
            	float walkingTime = startStep.duration.value/60f;
            	
            	// departure time - walking time = time you need to leave.
            	int leaveTime = Math.round(parsedTime - walkingTime);
            	
            	//convert back to readable time
            	return time(leaveTime);
            }
        }
        return super.getDeparture();
	}

    /**
     * Same parsing as in getWalkingDepartureTime, returning minutes after midnight; the text must
     * contain a colon once letters and spaces are stripped, or substring or parseInt throws.
     */
    private float parseTimeToMinutes(String time){
        int militaryConversion = 0; // add 720 (12 hours) if its PM

        if(time.contains("pm") || time.contains("Pm") || time.contains("PM")){
            militaryConversion = 12*60;
        }

        String parsedTime = time.replaceAll("[a-zA-Z ]", ""); // strip the am/pm suffix and spaces
        return ((Integer.parseInt(parsedTime.substring(0, parsedTime.indexOf(':'))) % 12 * 60) + Integer.parseInt(parsedTime.substring((parsedTime.indexOf(':') + 1)))) + militaryConversion;
    }

	/**
	 * minuteOfDay is minutes after midnight. Example: 1027 gives hours 17 % 12 = 5 and minutes
	 * "07", so the result is "5:07 PM". The AM/PM suffix depends only on whether minuteOfDay / 60
	 * is 12 or more.
	 */
	private String time(int minuteOfDay)
	{
		int hours = (minuteOfDay/60) % 12;
		if(hours == 0) hours = 12; // zero hours turns into 12

		String minutes =  minuteOfDay % 60 + "";

		if(minuteOfDay%60 < 10)
			minutes = 0 + minutes; // fixes 3:4 to 3:04

        String readableTime = hours + ":" + minutes;
        readableTime += (((minuteOfDay / 60) >= 12) ? " PM" : " AM");

		return readableTime;
	}

    @Override
    public String getArrival() {
        // Parses the departure back into minutes and adds each leg duration in seconds divided by
        // 60; for example, "4:57 PM" is 1017, and legs of 600 s and 1200 s add 10 and 20 minutes,
        // giving "5:27 PM". The int cast drops any fractional minute.
        float minutes = parseTimeToMinutes(getDeparture());

        for(float duration : getTripDurations())
            minutes += (duration / 60f);

        return time((int) minutes);
    }
	
	private boolean secondNodeIsTransit()
	{
		// Needs at least two markers, or get(1) throws.
		return mMarkers.get(1) instanceof Transit;
	}

/***************************************
 * Implementation Functions
 **************************************/

	@Override
	public DistanceMatrix.Value getDistanceDuration()
	{
		Directions.Route route = getRoute();
		// Uses the whole chosen route's distance and duration, and the superclass value when no
		// route is available.
		return route == null ? super.getDistanceDuration() : route.getDistanceDuration();
	}

	@Override
	public DistanceMatrix.Value getDistanceDuration(MapMarker from)
	{
        // assume "to" is the marker immediately after "from"
        int leg = mMarkers.indexOf(from);
        MapMarker to = null;

		// When from is the last marker or is not in the list, to stays null and the value has no
		// end position.
		if(leg >= 0 && leg < mMarkers.size() - 1)
		    to = mMarkers.get(leg + 1);
		else if(leg > 0 && leg == mMarkers.size())
			to = mMarkers.get(leg - 1);

		Directions.Route route = getRoute();

		if(route != null && route.legs != null)
		{
			// The step is looked up by the from marker itself, not by the pair from and to.
			Directions.Step step = route.getStep(from);
			
			// A start marker without its own step counts as a zero-length, zero-time leg, so it
			// adds nothing to the trip's totals.
			if(step == null && from.isStart())
			{
				return new DistanceMatrix.Value(from.getPosition(), null, 0, 0, "0 mi", "0 min", DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, from.getTransportMode());
			}
			
			if(step != null)
				return new DistanceMatrix.Value(from.getPosition(), to == null ? null : to.getPosition(), step.distance.value, step.duration.value, step.distance.text, step.duration.text, DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, from.getTransportMode());
		}
			
		// Null when there is no route or a non-start marker has no step; callers check for this.
		return null;
	}

    @Override
    public Directions getTripDirections()
    {
        // Reads the graph's "start" and "end" nodes from the singleton controller instead of this
        // trip's own markers, and the mode may be null as getTransportMode allows.
        GraphController graphController = GraphController.getInstance();
        MapMarker start = graphController.getNodeById("start");
        MapMarker end = graphController.getNodeById("end");
        return graphController.getEdgeDirections(start, end, getTransportMode());
    }

    @Override
    public ArrayList<TransportMode> getTripModes()
    {
    	// Mirrors getAllLegInfoForRoute; a transit leg without a step duration has no
    	// "transport_mode" entry, so its slot in this list is null.
    	ArrayList<TransportMode> modes = new ArrayList<>();
    	
    	for(HashMap<String, Object> legInfoHash :  getAllLegInfoForRoute())
    	 	modes.add((TransportMode)legInfoHash.get("transport_mode"));
    		
    	return modes;
    }
    
    @Override
    public float[] getTripDurations()
    {
    	// Every leg map has a "duration" entry, since it is set to 0 before anything else, so
    	// unboxing here does not meet null.
    	ArrayList<HashMap<String, Object>> legInfo = getAllLegInfoForRoute();
    	float[] tripDurations = new float[legInfo.size()];
    	
    	int ind = 0;
    	for(HashMap<String, Object> tripInfo : legInfo)
    		tripDurations[ind++] = (Float)tripInfo.get("duration");

    	return tripDurations;
    }

	@Override
	public void setDirections(AsyncCallback callback, TransportMode mode)
	{
		// The mode argument is ignored; directions are always requested as TRANSIT between the
		// start and end markers.
		setDirections(getStartMarker(), getEndMarker(), TransportMode.TRANSIT, callback);
	}

	@Override
	public void setDirections(MapMarker m1, MapMarker m2, TransportMode mode, final AsyncCallback callback)
	{
		// Whatever pair and mode are passed, the completion callback re-reads the TRANSIT
		// directions between the first and last marker into mDirections before calling the
		// caller's callback.
		mGraphController.edgeController.setEdgeDirections(m1, m2, mode, new AsyncCallback() {
			@Override
			public void call() {
				mDirections = mGraphController.getEdgeDirections(mMarkers.get(0), mMarkers.get(mMarkers.size() - 1), TransportMode.TRANSIT);

                if(callback != null)
					callback.call();
			}
		});
	}

	@Override
	public Directions[] getDirectionsArray()
	{
		// Does a fresh lookup instead of using mDirections, so the single element can be null.
		Directions[] directions = {mGraphController.getEdgeDirections(mMarkers.get(0), mMarkers.get(mMarkers.size() - 1), TransportMode.TRANSIT)};
		return directions;
	}

	@Override
	public TransportMode getMode()
	{
		return TransportMode.TRANSIT;
	}


	@Override
	public MapMarker getRide()
	{
		// Returns the first marker in TRANSIT mode, or null; getDisplayName's fallback and
		// getRideName need such a marker, since they call getDisplayName on the result.
		for(MapMarker marker : mMarkers)
			if(marker.getTransportMode() == TransportMode.TRANSIT)
				return marker;

		return null;
	}

	@Override
	public ArrayList<Notification> getNotifications()
	{
		// Markers without a transit step only update last; each transit step can add an arrival
		// alert, an arrival proximity alert, a departure alert, and a leave-now alert when it is
		// reached on foot.
		ArrayList<Notification> notifications = new ArrayList<>();
		
        Directions.Route route = getRoute();
        
        if(route != null)
        {    
            MapMarker last = null;
        	for(MapMarker marker : mMarkers)
        	{
        		Directions.Step step = route.getStep(marker);

        		if(step == null || step.transitDetails == null)
        		{
        			last = marker;
                    continue;
        		}

                if(step.transitDetails.arrivalStop != null && step.transitDetails.arrivalTime != null)
                {
                    String title = String.format("%s arriving at %s", step.transitDetails.line.vehicle.name, step.transitDetails.arrivalTime.text);
                    String message = String.format("%s arriving at %s at %s", step.transitDetails.line.vehicle.name, step.transitDetails.arrivalStop.name, step.transitDetails.arrivalTime.text);
                    String[] lines = new String[] {String.format("%s arriving at ", step.transitDetails.line.vehicle.name), step.transitDetails.arrivalStop.name, String.format("at %s", step.transitDetails.arrivalTime.text)};
                    // The time value is in seconds, turned into milliseconds, minus one minute;
                    // for example, 3600 gives 3,600,000 − 60,000 = 3,540,000 ms.
                    long timeMillis = ((long)step.transitDetails.arrivalTime.value*1000L)-1L*60*1000L;
                    Date time = new Date(timeMillis);

                    notifications.add(new TimeBasedNotification(title, message, lines, "notifications.bus.leaving", time));

                    title = String.format("Arriving at %s", step.transitDetails.arrivalStop.name);
                    message = String.format("%s is within 1000 feet.", step.transitDetails.arrivalStop.name);
                    lines = new String[] {step.transitDetails.arrivalStop.name, "is within 1000 feet."};

                    // The proximity alert is tied to the arrival stop's location, with a radius of
                    // 304.0 passed alongside the "1000 feet" wording.
                    notifications.add(new ProximityNotification(title, message, lines, "notifications.bus.arriving", step.transitDetails.arrivalStop.location.asLatLng(), 304.0D));
                }
                
                if(step.transitDetails.departureStop != null && step.transitDetails.departureTime != null)
                {
                    String title = String.format("%s departs at %s", step.transitDetails.line.vehicle.name, step.transitDetails.departureTime.text);
                    String message = String.format("%s departing at %s", step.transitDetails.departureStop.name, step.transitDetails.departureTime.text);
                    long timeMillis = ((long)step.transitDetails.departureTime.value*1000L)-1L*60*1000L;
                    Date time = new Date(timeMillis);
                    TimeBasedNotification n = new TimeBasedNotification(title, message, "notifications.bus.leaving", time);
                    // Only this departure alert registers the trip as listener, so it is the one
                    // that reaches onNotificationFired from here.
                    n.setNotificationListener(this);
                    notifications.add(n);
                }

                // A leave-now alert is added when the marker before this ride was the start or a
                // walk.
                if(last != null && (last.isStart() || last.getTransportMode() == TransportMode.WALKING))
                {
                	DistanceMatrix.Value dd = getDistanceDuration(last);
                	if(dd != null)
                	{
                		// getDistanceDuration builds a new value each call, so adding the
                		// five-minute buffer changes no shared state; for example, a 600 s walk
                		// becomes 900 s, and the alert fires 900,000 ms before departure.
                		dd.duration += 5*60;
                		String title = String.format("%s leaves at %s", step.transitDetails.line.vehicle.name, step.transitDetails.departureTime.text);
                		String[] lines = new String[] {"You should start making your way", String.format("to the %s stop!", step.transitDetails.line.vehicle.name.toLowerCase()), String.format("%s leaves ", step.transitDetails.line.vehicle.name), step.transitDetails.departureStop.name, String.format("at %s", step.transitDetails.departureTime.text)};
                		long timeMillis = ((long)step.transitDetails.departureTime.value*1000L);
                		timeMillis -= dd.duration * 1000;
                		Date time = new Date(timeMillis);

                		notifications.add(new TimeBasedNotification(title, title, lines, "notifications.bus.leave", time));
                	}
                }

                // Remembered so the next transit step knows how it was reached.
                last = marker;
        	}
        }
        
		return notifications;
	}

    @Override
    public ArrayList<View> createTripIcons(Context context)
    {
        // Adds one view for each marker except the end: a walking icon for the start or walking
        // markers, otherwise the provider bitmap, the marker's icon or the mode icon. The mode
        // icon is also used when the route has no step with a transit line for that marker.
        ArrayList<View> imageViews = new ArrayList<>();
        Resources res = context.getResources();

        for(MapMarker marker : mMarkers)
        {    
            if(marker.isEnd())
                continue;

            DistanceMatrix.Value value = getDistanceDuration(marker);
            if(value != null)
                value.getDuration();

            if(marker.isStart() || marker.getTransportMode() == TransportMode.WALKING)
                imageViews.add(image(context, res.getDrawable(R.drawable.ic_102_walk_icon)));
            else
            {
                Drawable drawable = null;
                Directions.Route route = getRoute();

                if(route != null)
                {
                    Directions.Step step = route.getStep(marker);

                    if(step != null && step.transitDetails != null && step.transitDetails.line != null)
                    {
                        String bus = step.transitDetails.line.shortName;

                        if(bus == null && step.transitDetails.line.name == null)
                            bus = step.transitDetails.headsign;

                        Provider provider = marker.getProvider();

                        if(provider != null && provider.iconBitmap != null)
                            drawable = new BitmapDrawable(res, provider.iconBitmap);
                        else if(marker.getIcon() != 0)
                            drawable = res.getDrawable(marker.getIcon());
                        else
                            drawable = res.getDrawable(TransportMode.getIcon(marker.getTransportMode()));
                        
                        imageViews.add(image(context, drawable));
                    }
                }
                
                if(drawable == null)
                {
                	drawable = res.getDrawable(TransportMode.getIcon(marker.getTransportMode()));
                    imageViews.add(image(context, drawable));
                }
            }

        }

        return imageViews;
    }
    
    /**
     * Builds a small rounded label with the drawable at its left and the name rendered from HTML.
     */
    private TextView textview(Context ctx, Drawable drawable, String name){
    	
    	TextView textView = new TextView(ctx);
		textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		textView.setText(Html.fromHtml(name));
        textView.setTextSize(12);
		textView.setBackgroundResource(R.drawable.layout_rounded_grey);
		textView.setCompoundDrawablePadding(4);
		textView.setGravity(Gravity.CENTER);
		return textView;
    }
    
    private ImageView image(Context ctx, Drawable drawable){
    	ImageView image = new ImageView(ctx);
		image.setImageDrawable(drawable);
		return image;
    }
    
    @Override
    public String getDisplayName()
    {
    	// Prefers the line's short name, then its long name, then the headsign; for example, short
    	// name "12" gives "BUS 12: ". Without any of these it uses the ride marker's own display
    	// name.
    	Directions.Route route = getRoute();    	

    	if(route != null)
        {
            Directions.Step step = route.getStep(getRide());

            if(step != null)
                if(step.transitDetails != null)
        			if(step.transitDetails.line != null)
            		{
            			String busName = step.transitDetails.line.shortName;
        
            			if(busName == null)
            				busName = step.transitDetails.line.name;
        
            			if(busName == null)
            				busName = step.transitDetails.headsign;
        
            			if(busName != null)
            				return "BUS " + busName + ": ";
            		}
        }

    	return getRide().getDisplayName();
    }

	public String getRideName() {
		return getRide().getDisplayName();
	}
	
	
	/*
	 * Returns an ArrayList of HashMaps 
	 * for each leg in the route  
	 * 
	 * Keys: 
	 * "transport_mode" : contains transport mode (e.g. TRANSIT, WALKING)
	 * "duration" : duration, in seconds, of each leg in the route (Float) 
	 * "start_marker" : start marker of each leg in the route (MapMarker)
	 *
	 */
	public ArrayList<HashMap<String, Object>> getAllLegInfoForRoute(){
		
		// Builds one map per marker except the end, in marker order, so the result lines up with
		// getTripModes and getTripDurations.
		ArrayList<HashMap<String, Object>> routeLegInfo = new ArrayList<>();
		
    	ArrayList<MapMarker> tempMarkers = new ArrayList<>();
    	
        for(int i = 0; i < mMarkers.size(); i++)
        {
        	MapMarker marker = mMarkers.get(i);
        	HashMap<String, Object> legInfo  = new HashMap<>();

            if(marker.isEnd())
                continue;

            // Computed for every marker, but only the walking branch reads it.
            DistanceMatrix.Value value = getDistanceDuration(marker);

            legInfo.put("duration", new Float(0));
            
            // A ride leg takes its step duration in seconds; when the step or its duration is
            // missing, the map keeps only duration 0 and has no marker or mode entries.
            if(!marker.isStart() && marker.getTransportMode() != TransportMode.WALKING)
            {
                Directions.Route route = getRoute();
                
                if (route != null){
                	Directions.Step step = route.getStep(marker);

                    if(step != null)
                        if(step.duration != null) {
                        	
                            legInfo.put("duration", new Float(step.duration.value));
                            legInfo.put("start_marker", marker);
                            legInfo.put("transport_mode", marker.getTransportMode());
                        }
                }
            }

            else // walking class nodes
            {
                if(value != null)
                	legInfo.put("duration", new Float(value.duration));
                
                // A walk at index 2 or later with transit on both sides is a transfer; the index 1
                // position is excluded by the i-1 > 0 test.
                if(i-1 > 0 && i+1 < mMarkers.size()
                		&& mMarkers.get(i-1).getTransportMode() == TransportMode.TRANSIT && mMarkers.get(i+1).getTransportMode() == TransportMode.TRANSIT) // this is a transit to transit spot
		        	{
                    	Directions.Route route = getRoute();
		                	if(route != null){
		                		Directions.Step prevStep = route.getStep(mMarkers.get(i-1));
		                		Directions.Step nextStep = route.getStep(mMarkers.get(i+1));
		                	
		                		if(prevStep != null && nextStep != null && prevStep.hasTransitDetails() && nextStep.hasTransitDetails()){
                                    // The transfer time is the gap from the previous arrival to
                                    // the next departure; for example, arrival "5:20pm" (1040) and
                                    // departure "5:32pm" (1052) give 12 minutes, stored as 720
                                    // seconds.
                                    float timeBetweenStops = parseTimeToMinutes(nextStep.transitDetails.departureTime.text) - parseTimeToMinutes(prevStep.transitDetails.arrivalTime.text);
                                    legInfo.put("duration", (60f * timeBetweenStops));
		                		}
		                	}
		        	}
                
                legInfo.put("start_marker", marker);
                legInfo.put("transport_mode", marker.getTransportMode());

            }
    		routeLegInfo.add(legInfo);
		}
	
        return routeLegInfo;
	}
	
	@Override
	public void onNotificationFired(Notification n)
	{
        // Each setting key is checked on its own and sends a matching analytics event; keys not
        // listed here send nothing.
        if(n.getNotificationSettingKey().equals("notifications.bus.arriving"))  //User notified of half Mile Destination
        {
            mTracker.send(MapBuilder.createEvent("Details Event",
                    "TransitDetails_UserNotifiedOfHalfMileDestination",
                    "user notified of half mile destination.", null)
                    .build());
        }

        if(n.getNotificationSettingKey().equals("notifications.bus.leave"))  //user notified to depart for transit
        {
            mTracker.send(MapBuilder.createEvent("Details Event",
                    "TransitDetails_UserNotifiedToDepartForTransit",
                    "user notified to depart for transit.", null)
                    .build());
        }

        if(n.getNotificationSettingKey().equals("notifications.bus.leaving"))  //user notified of bus departure
        {
            mTracker.send(MapBuilder.createEvent("Details Event",
                    "TransitDetails_UserNotifiedOfBusDeparture",
                    "user notified of upcoming bus departure.", null)
                    .build());
        }
	}
	
	/**
	 * Cancelling a notification sends no analytics event.
	 */
	@Override
	public void onNotificationCancelled(Notification n){}
	
}
