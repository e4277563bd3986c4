/*
 * A map marker for a transit stop that holds the stop, its routes, and lazily fetched route shapes
 * and real-time predictions. Instances come either from Gson, after which postProcess reformats
 * departure times and derives positionId, or from a directions step via
 * createMarkerFromDirectionStep, which builds one route, derives the id, matches providers and
 * asks the API for route details. Network callbacks fill mRouteMap, realTimeSchedule and routes
 * later, so getters can return null or older data until replies arrive. Identity goes by
 * positionId, falling back to the stop.
 */
package com.gallavo.model.transit;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ApiResponse;
import com.gallavo.model.Configuration;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.util.Callback;
import com.gallavo.util.Utils;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Transit extends MapMarker {

    private static final String TAG="TransitClass";
    /**
     * Providers matched from agency urls by setProviders; null until it runs with a non-null
     * configuration.
     */
    private ArrayList<Provider> providers;

    // transit stop
    @SerializedName("stop")
    public Stop stop;

    // all routes
    @SerializedName("routes")
    public ArrayList<Route> routes;

    // stop id
    @SerializedName("stop_id")
    public String stopId;
    /**
     * Set when a real-time request is sent and never cleared, so hasRealtime sends at most one
     * request per instance.
     */
    private boolean mLoadingRealtime;

    /**
     * Route shapes keyed by route number, cached after the first successful getRoutes reply.
     */
    HashMap<String,RouteData> mRouteMap;
    /**
     * Holds only RealTime entries with at least one prediction; null until setRealTimeSchedule
     * runs.
     */
    private ArrayList<RealTime> realTimeSchedule;

    public Transit() {
        super();
        this.type = "transit";
        if (this.position == null)
            this.position = new Position();
        this.position.radius = 1000;
    }

    @Override
    public int getIcon() {
        // Two provider ids have their own icon; any other id gets the generic transit icon.
        if ("capmetro".equals(this.provider_id)) {
            return R.drawable.capmetro;
        }
        if ("wmata".equals(this.provider_id)) {
            return R.drawable.wmata_icon;
        }
        return R.drawable.ic_transit_icon;
    }

    public Route getRoute(String routeId) {
        for (Route r  : routes) {
            // Returns the first route whose id matches, or null when none does.
            if (r.id.equals(routeId)) return r;
        }
        return null;
    }

    /**
     * Answers at once from the cached map when present. Otherwise all route ids are joined with
     * commas, e.g. ids 7 and 12 give "7,12", and sent with one agency name. When routes is null or
     * empty, onComplete is not called at all.
     */
    public void getRoutes(final Callback<HashMap<String,RouteData>> onComplete) {
        if (mRouteMap != null) {
            onComplete.onSuccess(mRouteMap);
            return;
        }
        if (routes != null && routes.size() > 0) {
            StringBuilder builder = new StringBuilder();
            String agency = null;
            for (Route r : routes) {
                builder.append(r.id).append(",");
                // Only the first route with an agency decides which agency name is sent.
                if (agency == null && r.agency != null) agency = r.agency.name;
            }
            // Ends through onError when no route carries an agency.
            if (agency == null || builder.length() == 0) {
                // not enough information, abort
                onComplete.onError(new RuntimeException("invalid/incomplete transit object"));
                return;
            }
            // The substring drops the trailing comma.
            GallaVoApi2.getRouteData(agency, builder.substring(0, builder.length()-1),
                    new retrofit.Callback<ApiResponse<ArrayList<TransitRoute>>>() {
                        @Override
                        public void success(ApiResponse<ArrayList<TransitRoute>> result, Response response) {
                            // A route number that appears twice keeps its last RouteData.
                            mRouteMap = new HashMap<String,RouteData>();
                            for (TransitRoute tr : result.result) {
                                mRouteMap.put(tr.routeNumber, tr.routeData);
                            }
                            onComplete.onSuccess(mRouteMap);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            onComplete.onError(error);
                        }
                    });
        }
    }

    /**
     * Route does not override equals, so each route object is its own key; routes with no
     * departure later today are left out.
     */
    public HashMap<Route,String> getNextDeparture(long atTime) {
        HashMap<Route, String> map = new HashMap<Route, String>();
        for (Route route : routes) {
            String t = route.getNextDeparture(atTime);
            if (t != null) map.put(route, t);
        }
        return map;
    }

    /**
     * Returns -1.0 as a no-price marker when there are no routes or the first route has no fare
     * attributes; routeIndex is not read.
     */
    public double getRouteCost(int routeIndex) {
        // for now, only return the first route
        if (routes != null && routes.size() > 0) {
            final Route r = routes.get(0);
            if (r != null && r.fareAttributes != null) {
                return r.fareAttributes.price;
            }
        }
        return -1.0;
    }

    /**
     * Rebuilds the provider list on each call, without duplicates, from each agency that has a
     * url. mProvider takes the first provider found only when it is still null, so an earlier
     * value is kept; a null configuration leaves everything unchanged.
     */
    public void setProviders(Configuration config) {
        if (config == null) return;
        ArrayList<Agency> agencies = getAgencies();
        providers = new ArrayList<Provider>();
        for (Agency agency : agencies) {
            if (agency.url == null) continue;
            Provider p = config.getProviderByAgencyUrl(agency.url);
            if (p != null && !providers.contains(p)) providers.add(p);
            if (mProvider == null && p != null) mProvider = p;
        }
    }

    @Override
    public boolean hasAction() {
        return true;
    }

    public ArrayList<Provider> getProviders() {
        return providers;
    }

    @Override
    public String getId() {
        // A set positionId wins; otherwise the stop id is used.
        return positionId != null ? positionId : stop.id;
    }

    /**
     * Meant to run after Gson fills the object: each route's departure times are reformatted and a
     * positionId is derived when none came in. Exceptions in either step are swallowed, so one
     * route that fails to parse does not stop the loop.
     */
    public void postProcess() {
        if (routes != null && routes.size() > 0) {
            for (Route r : routes) {
                try {
                    r.fixTimes();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        if (positionId == null) {
            try {
                setPositionId();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public String getDisplayName() {
        // Falls back from the stop name to the provider name, then to the parent's string form.
        if(stop != null){
            return stop.name;
        }

        if(mProvider != null){
            return mProvider.name;
        }

        return super.toString();
    }

    @Override
    public String toString() {
        return super.toString() + routes + stop;
    }

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.TRANSIT;
    }

    /**
     * Drops entries whose predictions are null or empty, so the kept list can be empty but is
     * never null.
     */
    public void setRealTimeSchedule(ArrayList<RealTime> times) {
        this.realTimeSchedule = new ArrayList<RealTime>();
        for (RealTime rt : times) {

            if (rt.predictions != null && rt.predictions.size() > 0) {
                realTimeSchedule.add(rt);
            }
        }
    }

    public ArrayList<RealTime> getRealTimeSchedule() {
        return realTimeSchedule;
    }

    private boolean mLoadedRealtime;
    /**
     * The first call starts one background fetch and returns whether data has arrived, so callers
     * see false until the callback stores a schedule. After a failed fetch this stays false; a
     * successful reply with no predictions still gives true, since the stored list is then empty
     * but not null.
     */
    public synchronized boolean hasRealtime() {
        if (!mLoadedRealtime && !mLoadingRealtime) {
            mLoadingRealtime = true;
            GallaVoApi2.getRealtime(this, new retrofit.Callback<ApiResponse<ArrayList<RealTime>>>() {
                @Override
                public void success(ApiResponse<ArrayList<RealTime>> response, Response httpResponse) {
                    setRealTimeSchedule(response.result);
                    mLoadedRealtime = true;
                }

                @Override
                public void failure(RetrofitError error) {
                    mLoadedRealtime = true;
                }
            });
        }
        return realTimeSchedule == null ? false : true;
    }

    public ArrayList<Agency> getAgencies() {
        ArrayList<Agency> list = new ArrayList<Agency>();
        for (Route route : routes) {
            // Routes without an agency are skipped. Duplicates are removed with Agency.equals,
            // that is, by agency id.
            if (route.agency != null && !list.contains(route.agency)) {
                list.add(route.agency);
            }
        }
        return list;
    }

    /**
     * Matches ignoring case; a route with a null headsign never matches.
     */
    public ArrayList<Route> getRoutesByHeadsign(String headsign) {
        ArrayList<Route> list = new ArrayList<Route>();
        for (Route route : routes) {
            if (headsign.equalsIgnoreCase(route.headsign)) {
                list.add(route);
            }
        }
        return list;
    }

    @Override
    public int compareTo(MapMarker obj) {
        // Returns -1 for non-Transit objects, placing this marker before them.
        if (obj == null || !(obj instanceof Transit)) {
            return -1;
        }

        Transit r = (Transit)obj;

        // if the positionId exists in both objects
        if ((positionId != null) && (r.positionId != null)) {
            return positionId.compareTo(r.positionId);
        }

        // Otherwise order falls to the stops' ids.
        return stop.compareTo(r.stop);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Transit)) {
            return false;
        }

        // When this marker has a positionId, only the ids are compared, so the result is false
        // when the other's positionId is null.
        if (positionId != null) {
            return positionId.equals(((Transit) obj).positionId);
        }

        // Without a positionId, equality needs a non-null stop equal by id.
        return stop != null && stop.equals(((Transit) obj).stop);
    }

    /**
     * The first route's stopKeyName is used as is when present. Otherwise the slug joins, with no
     * separator, the trimmed stop name, the route's trip short name or else its route short or
     * long name, the headsign and the agency name. For example, stop "Main St", trip "10",
     * headsign "Downtown" and agency "Metro" give the slug of "Main St10DowntownMetro".
     */
    private void setPositionId() {
        if (routes != null && routes.size() > 0) {
            Route route = routes.get(0);
            if (route.stopKeyName != null && route.stopKeyName.length() > 0) {
                positionId = route.stopKeyName;
                return;
            }
        }
        // no stop key name, build the id from stop, route and agency names
        StringBuffer buf = new StringBuffer();
        if (stop.name != null && stop.name.length() > 0) buf.append(stop.name.trim());
        if (routes != null && routes.size() > 0) {
            Route route = routes.get(0);
            if (route.tripShortName != null && route.tripShortName.length() > 0) {
                buf.append(route.tripShortName.trim());
            } else if (route.route != null && !TextUtils.isEmpty(route.route.shortName)) {
                buf.append(route.route.shortName);
            } else if (route.route != null && !TextUtils.isEmpty(route.route.longName)) {
                buf.append(route.route.longName);
            }
            if (route.headsign != null && route.headsign.length() > 0) buf.append(route.headsign.trim());
            if (route.agency != null && route.agency.name != null) buf.append(route.agency.name.trim());
        }
        positionId =  Utils.toSlug(buf.toString());
    }

    public static String getPositionIdForStep(Directions.Step step) {
        // Empty string when the step has no transit details. The step's line must list at least
        // one agency. Like setPositionId, the line's full name stands in for a missing short name,
        // and a missing headsign is left out.
        return (step == null || step.transitDetails == null) ? "" :
                Utils.toSlug(step.transitDetails.departureStop.name
                        + (step.transitDetails.line.shortName != null ? step.transitDetails.line.shortName
                                : step.transitDetails.line.name != null ? step.transitDetails.line.name : "")
                        + (step.transitDetails.headsign != null ? step.transitDetails.headsign : "")
                        + step.transitDetails.line.agencies.get(0).name);
    }

    /**
     * Builds one route from the step: tripShortName takes the line's short name, else its full
     * name, which matches getPositionIdForStep, and RouteDetails keeps both names as given.
     */
    private void addRoute(Directions.Step step) {
        if (this.routes == null) this.routes = new ArrayList<Route>();
        Route route = new Route();
        route.headsign = step.transitDetails.headsign;
        if (step.transitDetails.line.shortName != null) {
            route.tripShortName = step.transitDetails.line.shortName;
        } else if (step.transitDetails.line.name != null) {
            route.tripShortName = step.transitDetails.line.name;
        }
        route.route = new RouteDetails();
        route.route.shortName = step.transitDetails.line.shortName;
        route.route.longName = step.transitDetails.line.name;
        setAgency(step, route);
        this.routes.add(route);
    }

    private void setAgency(Directions.Step step, Route route) {
        if (route.agency == null) route.agency = new Agency();
        // Only the line's first agency is copied, and only its name and url.
        Directions.Agencies gagency = step.transitDetails.line.agencies.get(0);
        route.agency.name = gagency.name;
        route.agency.url = gagency.url;
    }

    private void setLatLng(Directions.Step step) {
        position.lat = step.transitDetails.departureStop.location.lat;
        position.lng = step.transitDetails.departureStop.location.lng;
    }

    private void setStopName(Directions.Step step) {
        if (stop == null) stop = new Stop();
        stop.name = step.transitDetails.departureStop.name;
    }

    /**
     * Swaps in t's route for each route whose stopKeyName matches one in t, keeping this marker's
     * order and count. Routes without a match stay, and routes of t with keys not found here are
     * not added. Nothing changes when t has no routes.
     */
    private synchronized void updateRoutes(Transit t) {
        HashMap<String,Route> routeMap = new HashMap<String,Route>();
        if (t.routes != null) {
            for (Route r : t.routes) {
                routeMap.put(r.stopKeyName, r);
            }
            ArrayList<Route> newRoutes = new ArrayList<Route>();
            for (Route r : routes) {
                if (routeMap.get(r.stopKeyName) == null) newRoutes.add(r);
                else newRoutes.add(routeMap.get(r.stopKeyName));
            }
            routes = newRoutes;
        }
    }

    /**
     * Returns positionId for any index inside routes and null past the end, which is what stops
     * the loop in createMarkerFromDirectionStep.
     */
    String getRouteKeyName(int idx) {
        return idx < 0 || idx >= routes.size() ? null : positionId;
    }

    /**
     * Order matters: setPositionId reads the stop name and the route set by the calls before it,
     * and setProviders reads the agency that addRoute filled in. Each route gets positionId as its
     * stopKeyName, and with the single route addRoute makes, the loop sends one route-details
     * request. Its reply later swaps routes via updateRoutes, so the returned marker can change
     * after this method returns.
     */
    public static Transit createMarkerFromDirectionStep(Configuration config, Directions.Step step) {
        final Transit transit = new Transit();
        transit.setStopName(step);
        transit.setLatLng(step);
        transit.addRoute(step);
        transit.setPositionId();
        transit.setProviders(config);
        String keyName;
        for (int i = 0; (keyName = transit.getRouteKeyName(i)) != null; i++) {
            transit.routes.get(i).stopKeyName = keyName;
            try {
                final String key = keyName;
                GallaVoApi2.getRouteDetails(keyName, new retrofit.Callback<ApiResponse<Transit>>() {
                    @Override
                    public void success(ApiResponse<Transit> result, Response response) {
                        transit.updateRoutes(result.result);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, "unexpected: key=" + key + ", position=" + transit.positionId, error);
                    }
                });
            } catch (Exception e) {
                // If sending a request throws, the loop ends, and the marker is still returned.
                break;
            }
        }

        return transit;
    }

}
