/*
 * Gson model of a directions response (routes made of legs made of steps), plus query helpers over
 * it. getTime and getDistance add up leg values. The list helpers walk every step and collect
 * distinct agencies, stops, headsigns or short names, or the routes that match a line.
 * Route.buildMarkers, via Leg.buildMarkers, gives each step a start and end MapMarker. This must
 * run before Route.getStep, Leg.getStep or Leg.beginsWith, which compare those markers.
 */
package com.gallavo.model.google.directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.PolyUtil;
import com.gallavo.model.Configuration;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.TransportMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Directions {

	/**
	 * getTime and getDistance accept a null or empty list; every other query method here loops
	 * over it directly and so needs it set.
	 */
	@SerializedName("routes") public List<Route> routes;
	/**
	 * Kept for callers through setPolyline and setHDistance and their getters; no method here
	 * derives or reads these values.
	 */
	public PolylineOptions polylineOptions;
	public double hDistance;
        
	/**
	 * Sums leg durations across all routes and legs, using duration_in_traffic when present and
	 * plain duration otherwise. For example, legs of 600 s (720 s in traffic) and 300 s give 1020.
	 * Alternative routes are added together, not chosen between.
	 */
	public double getTime() {
		double total = 0;

		if (routes != null && routes.size() > 0) {
			for (Route r : routes) {
				if (r.legs != null && r.legs.size() > 0) {
					for (Leg l : r.legs) {
						if (l.durationInTraffic != null)
							total += l.durationInTraffic.value;
						else
							total += l.duration.value;
					}
				}
			}
		}
		return total;
	}

	/**
	 * Same walk as getTime, adding each leg's distance value; the result is 0 when routes is null
	 * or empty.
	 */
	public double getDistance() {
		double total = 0;

		if (routes != null && routes.size() > 0) {
			for (Route r : routes) {
				if (r.legs != null && r.legs.size() > 0) {
					for (Leg l : r.legs) {
						total += l.distance.value;
					}
				}
			}
		}
		return total;
	}
	
	/**
	 * Returns the routes, in response order, that have a transit step whose headsign and line
	 * short name both match. The break ends the step loop at the first match, and the flag then
	 * ends the leg loop, so each route is added at most once.
	 */
	public ArrayList<Route> getRoutesForBus(String shortName, String headsign ){

            ArrayList<Route> result = new ArrayList<>();
            for (Route r: routes){
                boolean containsRoute = false;
                for (Leg l: r.legs){
                    for (Step stp: l.steps){
                        if (stp.transitDetails != null) {
                            if (stp.transitDetails.hasRoute(shortName, headsign)){
                                containsRoute = true;
                                result.add(r);
                                break;
                            }
                        }
                    }
                    if (containsRoute) break;
                }
            }

            return result;

	}

        /**
         * Builds one list of Transit markers per route from the steps that pass hasTransitDetails.
         * The shared map is keyed by Transit.getPositionIdForStep, so a position already turned
         * into a marker for an earlier route is skipped in later ones. A route whose positions
         * were all seen before still gets an empty list, which keeps result indexes aligned with
         * routes.
         */
        public ArrayList<ArrayList<Transit>> getTransitTrips(Configuration config)
        {
            HashMap<String, Transit> seenMarkers = new HashMap<>();
            
            ArrayList<ArrayList<Transit>> result = new ArrayList<>();

            for (Route r: routes){
                ArrayList<Transit> trips = new ArrayList<>();
                for (Leg l: r.legs){
                    for (Step stp: l.steps){
                        if (stp.hasTransitDetails()){
                            // The id is computed twice, once for this lookup and again as the key
                            // to store.
                            if (seenMarkers.get(Transit.getPositionIdForStep(stp)) == null){
                                Transit m = Transit.createMarkerFromDirectionStep(config, stp);
                                seenMarkers.put(Transit.getPositionIdForStep(stp), m);
                                trips.add(m);
                            }
                        }
                    }
                }

                result.add(trips);
            }

            return result;
        }
        
        /**
         * Distinct agency names across every transit step, in first-seen order. Assumes each step
         * with transitDetails also has a line with a non-null agencies list.
         */
        public ArrayList<String> getAgencies(){
            ArrayList<String> result = new ArrayList<>();
            for (Route r : routes) {
                for (Leg l : r.legs) {
                    for (Step stp : l.steps) {
                        if (stp.transitDetails != null) {
                            for (Agencies a : stp.transitDetails.line.agencies) {
                                // Ensure we add only uniques
                                if (!result.contains(a.name)) {
                                    result.add(a.name);
                                }
                            }
                        }
                    }
                }
            }

            return result;        
        }
        
        /**
         * Distinct departure-stop names in first-seen order; ArrayList.contains matches null, so a
         * null name is collected at most once.
         */
        public ArrayList<String> getDepartureStops(){
            ArrayList<String> result = new ArrayList<>();
            for (Route r : routes) {
                for (Leg l : r.legs) {
                    for (Step stp : l.steps) {
                        if (stp.transitDetails != null && !result.contains(stp.transitDetails.departureStop.name)) {
                            result.add(stp.transitDetails.departureStop.name);
                        }
                    }
                }
            }
            return result;
        }
        
        /**
         * Distinct headsigns in first-seen order, using the same contains-based deduplication as
         * getDepartureStops.
         */
        public ArrayList<String> getHeadsigns(){
            ArrayList<String> result = new ArrayList<>();
            for (Route r : routes) {
                for (Leg l : r.legs) {
                    for (Step stp : l.steps) {
                        if (stp.transitDetails != null && !result.contains(stp.transitDetails.headsign)) {
                            result.add(stp.transitDetails.headsign);
                        }
                    }
                }
            }
            return result;
        }
        
        /**
         * Routes with any transit step whose headsign equals the argument. The contains check runs
         * first, so a route with several matching steps is added once. Route has no equals
         * override here, so contains compares by identity.
         */
        public ArrayList<Route> getRoutesForHeadsign(String headsign){
            ArrayList<Route> result = new ArrayList<>();
            
            for (Route r : routes) {
                for (Leg l : r.legs) {
                    for (Step stp : l.steps) {
                        if (stp.transitDetails != null && 
                                !result.contains(r) && 
                                stp.transitDetails.headsign.equals(headsign)){
                            result.add(r);
                        }
                    }
                }
            }
            
            return result;
        }
        
        /**
         * Unlike its sibling helpers, this one also skips steps with a null line; a null short
         * name can still be added once.
         */
        public ArrayList<String> getShortNames(){
            ArrayList<String> result = new ArrayList<>();

            for (Route r:routes){
                for (Leg l: r.legs){
                    for (Step stp: l.steps){
                        if (stp.transitDetails != null && 
                                stp.transitDetails.line != null && 
                                !result.contains(stp.transitDetails.line.shortName)){
                            result.add(stp.transitDetails.line.shortName);
                        }
                    }
                }
            }

            return result;
        }

    @Override public String toString()
    {       
        // getTime and getDistance are recomputed on each call, and each route is printed through
        // Route.toString.
        return "Routes: " + routes + ", time: " + getTime() + ", distance: " + getDistance(); 
    }
    
    public void setPolyline(PolylineOptions polyline)
    {
        polylineOptions = polyline;
    }
    
    public void setHDistance(double distance)
    {
        hDistance = distance;
    }
    
    public PolylineOptions getPolyLineOptions()
    {
        return polylineOptions;
    }
    public double getHDistance()
    {
        return hDistance;
    }

    
    public static class Bounds {
        @SerializedName("northeast") public GeoPoint northeast;
        @SerializedName("southwest") public GeoPoint southwest;
    }
    
    /**
     * One alternative path from the response. distanceDuration caches the totals from
     * getDistanceDuration, which is filled on the first call and reused after that.
     */
    public static class Route { 
        @SerializedName("bounds") public Bounds bounds;
        @SerializedName("copyrights") public String copyrights;
        @SerializedName("legs") public List<Leg> legs;
        @SerializedName("overview_polyline") public Polyline overview_polyline;
        @SerializedName("summary") public String summary;
        @SerializedName("warnings") public List<String> warnings;
        @SerializedName("waypoint_order") public List<Integer> waypoint_order;
        
        DistanceMatrix.Value distanceDuration;
        
        @Override public String toString() 
        {
            // The summary goes on the first line. The Warnings header and its one-per-line entries
            // appear only when warnings is non-empty.
            StringBuffer buf = new StringBuffer();
            buf.append(summary); 
            buf.append("\n");
            if (warnings != null && warnings.size() > 0)
            {
                buf.append("Warnings: \n");
                for (String w: warnings)
                {
                    buf.append(w);
                    buf.append("\n");
                }
            }
            return buf.toString(); 
        }
        
        /**
         * Returns the first transitDetails in leg-then-step order, or null if no step has one.
         * Unlike getFirstStepWithTransit, it does not require the fields that hasTransitDetails
         * checks.
         */
        public TransitDetails getTransitDetails(){
            for (Leg leg: legs){
                for (Step step: leg.steps)
                    if (step.transitDetails != null)
                        return step.transitDetails;
            }
            return null;
        }
        
        /**
         * Each leg builds its own chain starting at the graph's start marker and ending at its end
         * marker.
         */
        public void buildMarkers(Configuration config, GraphController gc){
            for (Leg leg: legs){
                leg.buildMarkers(config, gc);
            }
        }
        
        /**
         * Returns the first step, across legs in order, whose start marker equals the given one
         * under MapMarker.equals; null if none matches.
         */
        public Step getStep(MapMarker start){
            for (Leg leg: legs){
                Step s = leg.getStep(start);
                if (s != null) return s;
            }
            return null;
        }
        
        public Step getFirstStepWithTransit(){
            for (Leg leg: legs){
                for (Step step: leg.steps){
                    if (step.hasTransitDetails())
                        return step;
                }
            }
            return null;
        }
        
        /**
         * Computed once and then cached. Leg distances and durations (traffic duration preferred)
         * are summed, then paired with the first leg's start and the last leg's end location. For
         * example, legs of 1200 m/300 s and 800 m/200 s (260 s in traffic) give 2000 m and 560 s.
         * The value is tagged GOOGLE_MATRIX and TRANSIT whatever the legs' travel modes. Needs at
         * least one leg for get(0).
         */
        public DistanceMatrix.Value getDistanceDuration()
        {
            if (this.distanceDuration != null) return distanceDuration;
            
            double distanceMeters = 0;
            double durationSeconds = 0;
            
            for (Leg l: legs)
            {
                distanceMeters = distanceMeters + l.distance.value;
                if (l.durationInTraffic != null)
                    durationSeconds = durationSeconds + l.durationInTraffic.value;
                else
                    durationSeconds = durationSeconds + l.duration.value;
            }
            distanceDuration = new DistanceMatrix.Value(legs.get(0).start_location.asLatLng(), 
                    legs.get(legs.size()-1).end_location.asLatLng(), distanceMeters, 
                    durationSeconds, DistanceMatrix.ComputeMethod.GOOGLE_MATRIX, TransportMode.TRANSIT);
            
            return distanceDuration;
        }
    }
    
    public static class Polyline {
        /**
         * Encoded polyline text, decoded by Step.getPoints through PolyUtil.
         */
        @SerializedName("points") public String points;
    }
 
    public static class Leg {
        @SerializedName("distance") public TextValuePair distance;
        @SerializedName("duration") public TextValuePair duration;
        @SerializedName("duration_in_traffic") public TextValuePair durationInTraffic;
        @SerializedName("end_address") public String end_address;
        @SerializedName("end_location") public GeoPoint end_location;
        @SerializedName("start_address") public String start_address;
        @SerializedName("start_location") public GeoPoint start_location;
        @SerializedName("steps") public List<Step> steps;

        @Override public String toString() { return start_address + " -> " + end_address; }
        
        /**
         * Checks only top-level steps, not nested Step.steps. Each start marker must already be
         * set by buildMarkers, since equals is called on it.
         */
        public Step getStep(MapMarker start){
            for (Step step: steps){
                if (step.getStart().equals(start))
                    return step;
            }
            return null;
        }
        
        /**
         * Chains the markers. The first step starts at its own transit marker, or at the graph's
         * start marker if it is not transit. Each later step creates a start marker that also
         * becomes the previous step's end, and the last step ends at the graph's end marker. For
         * walk, bus, walk: the walk runs from the graph start to the bus marker, the bus ends at
         * the second walk's generic marker, and that walk ends at the graph end. Needs a non-empty
         * steps list, or previous stays null.
         */
        public void buildMarkers(Configuration config, GraphController gc){
            int i = 0;
            Step previous = null;
            for (Step step: steps){
                // If we have more than one step we have diff start/endpoints
                if (i==0){
                    if (step.transitDetails != null)
                        step.createStartMarker(config, gc);
                    else
                        step.setStart(gc.getStartMarker());
                    previous = step;
                } else {
                    step.createStartMarker(config, gc);
                    // We set our previous ending to the start of the next
                    previous.setEnd(step.getStart());
                    previous = step;
                }
                i++;
            }
            // When we are done building make sure the last ended correctly
            previous.setEnd(gc.getEndMarker());
        }
        
        /**
         * True when m matches the first step's start or end marker, so a marker at either end of
         * the opening step counts. False for a null or empty steps list.
         */
        public boolean beginsWith(MapMarker m){
            if (steps != null && steps.size() > 0){
                Step s = steps.get(0);
                if (s.getStart().equals(m) || s.getEnd().equals(m))
                    return true;
            }
            return false;
        }
    }
    
    public static class Step {
        @SerializedName("distance") public TextValuePair distance;
        @SerializedName("duration") public TextValuePair duration;
        @SerializedName("end_location") public GeoPoint end_location;
        @SerializedName("start_location") public GeoPoint start_location;
        @SerializedName("html_instructions") public String html_instructions; 
        @SerializedName("polyline") public Polyline polyline;
        @SerializedName("maneuver") public String maneuver;
        /**
         * Nested sub-steps; none of the walks or marker builders in this file descend into them.
         */
        @SerializedName("steps") public List<Step> steps;
        @SerializedName("travel_mode") public String travel_mode;
        @SerializedName("transit_details") public TransitDetails transitDetails;
        
        /**
         * Set by Leg.buildMarkers and createStartMarker; decodedPoints caches the result of
         * getPoints.
         */
        private MapMarker start, end;
        private List<LatLng> decodedPoints;

        @Override public String toString(){ return html_instructions; }
        
        public void setStart(MapMarker m){ start = m; }
        public MapMarker getStart()
        { 
            return start; 
        }
        public void setEnd(MapMarker m){ end = m; }
        public MapMarker getEnd(){ return end; }
        /**
         * We add some walking steps which do not have their
         * own end markers - so we create them there when we
         * examine the route entries
         */
        public void createStartMarker(Configuration config, 
                GraphController gc){
            // A transit step gets a Transit marker built from its details; any other step gets a
            // generic marker tagged with travel_mode at start_location.
            if (transitDetails != null)
                start = Transit.createMarkerFromDirectionStep(config, this);
            else
                start = MapMarker.createGenericMarker(travel_mode, 
                        start_location.asLatLng());
        }
        
        public List<LatLng> getPoints(){
            // Decoded once and reused, so a later change to polyline.points is not reflected.
            if (decodedPoints == null)
                decodedPoints = PolyUtil.decode(polyline.points);
            return decodedPoints;
         }
        
        public boolean hasTransitDetails(){
            // Stricter than a null check: it also needs the departure-stop name, line short name,
            // headsign and agencies. It assumes departureStop and line are present whenever
            // transitDetails is. getTransitTrips and getFirstStepWithTransit use this test, while
            // the list helpers only check transitDetails.
            return transitDetails != null && 
                    transitDetails.departureStop.name != null &&
                    transitDetails.line.shortName != null &&
                    transitDetails.headsign != null &&
                    transitDetails.line.agencies != null;
        }
    }
    
    /**
     * In directions responses, value is in seconds for durations and in meters for distances; text
     * is the display form.
     */
    public static class TextValuePair {
        @SerializedName("text") public String text;
        @SerializedName("value") public long value;
    }
    
    public static class GeoPoint {
        @SerializedName("lat") public double lat;
        @SerializedName("lng") public double lng;
        
        public LatLng asLatLng(){ return new LatLng(lat, lng); }
    }
    
    public static class TransitDetails {
        @SerializedName("arrival_stop") public Stop arrivalStop;
        @SerializedName("arrival_time") public Time arrivalTime;
        @SerializedName("departure_stop") public Stop departureStop;
        @SerializedName("departure_time") public Time departureTime;
        @SerializedName("headsign") public String headsign;
        @SerializedName("line") public Line line;
        @SerializedName("num_stops") public int numStops;
        
        /**
         * Vehicle name, a space, then the first non-null of short name, line name or headsign; for
         * example, vehicle "Bus" and short name "42" give "Bus 42". The result is empty when line
         * is null. Unlike getVehicleName, this assumes line.vehicle is set.
         */
        public String getLineName(){
            StringBuffer buf = new StringBuffer();
            if (line != null){
                buf.append(line.vehicle.name);
                buf.append(" ");
                if (line.shortName != null) buf.append(line.shortName);
                else if (line.name != null) buf.append(line.name);
                else if (headsign != null) buf.append(headsign);
            }
            return buf.toString();
        }
        
        public String getVehicleName(){
            return (line != null && line.vehicle != null) ? 
                line.vehicle.name : "";
        }
        
        /**
         * Needs a non-null headsign on this object, since it is compared first. The short name
         * must then match exactly.
         */
        public boolean hasRoute(String shortName, String headSign){
            return (this.headsign.equals(headSign) && 
                    (line != null) && 
                    (line.shortName.equals(shortName)));
        } 
    }
    
    public static class Stop {
        @SerializedName("location") public GeoPoint location;
        @SerializedName("name") public String name;
    }
    
    /**
     * Departure and arrival time with display text, a numeric value and a zone id; separate from
     * the booking model's Time class.
     */
    public static class Time {
        @SerializedName("text") public String text;
        @SerializedName("value") public long value;
        @SerializedName("time_zone") public String timeZone;
    }
    
    public static class Line {
        @SerializedName("agencies") public List<Agencies> agencies;
        @SerializedName("color") public String color;
        @SerializedName("name") public String name;
        @SerializedName("short_name") public String shortName;
        @SerializedName("text_color") public String textColor;
        @SerializedName("url") public String url;
        @SerializedName("vehicle") public Vehicle vehicle;
    }
    
    public class Agencies {
        @SerializedName("name") public String name;
        @SerializedName("phone") public String phone;
        @SerializedName("url") public String url;
    }
    
    public static class Vehicle {
        @SerializedName("icon") public String icon;
        @SerializedName("name") public String name;
        @SerializedName("type") public String type;
    }
}
