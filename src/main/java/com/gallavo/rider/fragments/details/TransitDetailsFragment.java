/*
 * Shows details for a transit ride or trip: a header coloured after the route's line, a drawer
 * list, the map route and notification switches. The drawer list is one ComplexAdapter that stacks
 * a summary row from getDisplayHashMap over either TransitRouteAdapter step rows or
 * TransitStopAdapter schedule rows; each setter clears the other slot, so at most one is attached
 * through them. populateUI casts mAdapter to ComplexAdapter, so it expects the adapter built in
 * setUpDrawer, and it re-runs setupHeader so the header can take the route's colour. Real-time
 * predictions come from the Transit object or from a GallaVoApi2 request in onViewCreated and are
 * kept in mRealtimeSchedules. onStop detaches the route and schedule sections again.
 */
package com.gallavo.rider.fragments.details;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ApiResponse;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.transit.Agency;
import com.gallavo.model.transit.RealTime;
import com.gallavo.model.transit.Route;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.data.trips.TransitTrip;
import com.gallavo.settings.AppSettings;
import com.gallavo.settings.BooleanSetting;
import com.gallavo.settings.Setting;
import com.gallavo.util.Utils;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Details screen fixed to TransportMode.TRANSIT. It reads the base class fields mRide (a single
 * ride) and trip (a planned trip), and casts trip to TransitTrip wherever transit data such as the
 * first stop or route index is needed.
 */
public class TransitDetailsFragment extends RideDetailsFragment {

    private static final String TAG = TransitDetailsFragment.class.getSimpleName();

    /**
     * Real-time entries for the stop being shown. This is null until onViewCreated copies them
     * from the Transit or the request succeeds, and both populateUI and TransitStopAdapter treat
     * null as having no predictions.
     */
    private ArrayList<RealTime> mRealtimeSchedules;

    public TransitDetailsFragment() {
        super(TransportMode.TRANSIT);
    }

    @Override
    protected void setupHeader() {
        // The background takes the route's line colour when getRouteColor finds one, and the icons
        // and title are then picked to contrast with it.
        int color = getRouteColor();
        mHeader.setBackgroundColor(color);

        // A colour whose luminosity is under 80 counts as dark and gets the white icon set and a
        // white title; any other colour gets the green set and a black title.
        if (Utils.luminosity(color) < 80) {
            mInfoButton.setImageResource(R.drawable.ic_rideinfo_white);
            mNotificationsButton.setBackgroundResource(R.drawable.notifications_button_white);
            mHeaderTitle.setTextColor(Color.WHITE);
        } else {
            mInfoButton.setImageResource(R.drawable.ic_rideinfo_green);
            mNotificationsButton.setBackgroundResource(R.drawable.notifications_button_green);
            mHeaderTitle.setTextColor(Color.BLACK);
        }

        // The title prefers the single ride, then the trip, and is cleared to empty text when
        // neither is set.
        if (mRide != null) {
            mHeaderTitle.setText(mRide.getDisplayName());
        } else if (trip != null) {
            mHeaderTitle.setText(trip.getDisplayName());
        } else {
            mHeaderTitle.setText("");
        }
    }

    /**
     * Starts from the R.color.transit_route default and overrides it only when the drawer adapter
     * holds a route and a trip exists. It looks for the step that serves the trip's first stop,
     * falls back to the route's first transit step, and parses that step's line colour.
     */
    private int getRouteColor() {
        int color = getResources().getColor(R.color.transit_route);

        // Before populateUI attaches route data, or after onStop removes it,
        // ComplexAdapter.getRoute returns null and the default colour is kept.
        Directions.Route route = mAdapter == null ? null : ((ComplexAdapter) mAdapter).getRoute();
        if (route != null && trip != null) {
            Transit transit = ((TransitTrip) trip).getFirstStop();
            Directions.Step step = route.getStep(transit);
            // A step without transit details has no line and so no colour, which is why the first
            // transit step of the route is tried instead.
            if (step == null || !step.hasTransitDetails()) {
                step = route.getFirstStepWithTransit();
            }

            if (step != null && step.hasTransitDetails()) {
                Directions.Line line = step.transitDetails.line;
                if (line != null) {
                    // Color.parseColor throws on a string it cannot parse. In that case the
                    // default colour stays, and the value is only written to the debug log.
                    try {
                        color = Color.parseColor(line.color);
                    } catch (RuntimeException rx) {
                        Log.d(TAG, "unparseable: " + line.color);
                    }
                }
            }
        }
        return color;
    }

    @Override
    protected void setupActions() {
        // The transit screen has no action buttons, so the whole button row is hidden.
        mActionButtons.setVisibility(View.GONE);
    }

    @Override
    protected void setupDetails() {
        // Inflates the transit info layout into mInfoView. Its calendar_items child is cast to
        // LinearLayout and gets one small padded text view per bus time of the trip, in list
        // order.
        Activity context = getActivity();
        View view = context.getLayoutInflater().inflate(R.layout.transit_info_layout, null);
        mInfoView.addView(view);
        view = view.findViewById(R.id.calendar_items);

        // Only a trip supplies bus times. With a single ride the calendar row stays empty.
        if (trip != null) {
            List<String> times = ((TransitTrip) trip).getBusTimes();
            for (String time : times) {
                TextView tv = new TextView(context);
                tv.setTextSize(10);
                tv.setText(time);
                tv.setPadding(2, 0, 2, 0);
                ((LinearLayout) view).addView(tv);
            }
        } else if (mRide != null) {

        }
    }

    @Override
    protected List<HashMap<String, Object>> getDrawerMenu() {
        // The drawer's top section is always a single summary row.
        List<HashMap<String, Object>> list = new ArrayList<>();
        list.add(getDisplayHashMap());
        return list;
    }

    @Override
    protected boolean hasNotifications() {
        // Only a planned trip offers notification settings; a standalone ride has none.
        return trip != null;
    }

    @Override
    protected void setNotificationSettings() {
        // Three bus notification settings are picked by key from the NOTIFICATION_PREFS group and
        // listed in the order arriving, leave, leaving. SettingsAdapter sends a separate analytics
        // event for each of these keys, so a key added here also needs its own branch there before
        // it is tracked.
        ListView view = (ListView) mNotificationsView.findViewById(R.id.notifications_list);
        ArrayList<Setting> settings = new ArrayList<>();

        HashMap<String, Setting> notificationSettings = AppSettings.getSettings(getActivity(), AppSettings.SettingKind.NOTIFICATION_PREFS);

        settings.add(notificationSettings.get("notifications.bus.arriving"));
        settings.add(notificationSettings.get("notifications.bus.leave"));
        settings.add(notificationSettings.get("notifications.bus.leaving"));
        view.setAdapter(new SettingsAdapter(settings));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stop to query is the ride itself when it is a Transit, otherwise the trip's first
        // stop. With neither of these, no real-time data is loaded.
        Transit transit = null;
        if (mRide != null && mRide instanceof Transit) {
            transit = (Transit) mRide;
        } else if (trip != null && trip instanceof TransitTrip) {
            transit = ((TransitTrip) trip).getFirstStop();
        }

        if (transit != null) {
            // Schedules already held by the Transit are used directly, and a network request is
            // made only when they are missing.
            if (transit.getRealTimeSchedule() != null) {
                mRealtimeSchedules = transit.getRealTimeSchedule();
                // The adapter may not exist yet. ComplexAdapter.setRealTimeSchedules passes data
                // on only when a stop schedule section is attached; otherwise the data waits in
                // mRealtimeSchedules for populateUI.
                if (mAdapter != null) {
                    ((ComplexAdapter) mAdapter).setRealTimeSchedules(mRealtimeSchedules);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // The request completes asynchronously, so the result is stored in the field first
                // and then pushed into the adapter only if one exists at that moment.
                GallaVoApi2.getRealtime(transit, new Callback<ApiResponse<ArrayList<RealTime>>>() {
                    @Override
                    public void success(ApiResponse<ArrayList<RealTime>> rt, Response response) {
                        // The stored list is what any later populateUI run uses, both for the
                        // real-time departure text and for a new TransitStopAdapter.
                        mRealtimeSchedules = rt.result;
                        if (mAdapter != null) {
                            ((ComplexAdapter) mAdapter).setRealTimeSchedules(mRealtimeSchedules);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        }

        // The screen-loaded analytics event is sent on every view creation, whether or not
        // real-time data was found.
        mTracker.send(MapBuilder.createEvent("Screen Loaded", "TransitDetailsScreen_Loaded", "The transit details screen has loaded.", null).build());
    }

    @Override
    public void drawPolyline() {
        // Each Directions of the trip is drawn with the route index the trip chose for it, and the
        // map is then fitted to the start and end markers. This expects trip to be set, because it
        // is used without a check.
        Directions[] directions = trip.getDirectionsArray();

        if (directions.length > 0) {
            for (Directions direction : directions) {
                mMap.showRoute(direction, ((TransitTrip) trip).getRouteIndex(direction));
            }
        }

        mMap.centerMapOnTrip(mStart.getPosition(), mEnd.getPosition(), null);
    }

    @Override
    protected int getLayout() {
        return R.layout.details_transit_drawer;
    }

    /**
     * Builds the one row bound by the drawer's SimpleAdapter. Its keys must match the from-array
     * in setUpDrawer, and a value is added only when its source data exists.
     */
    private HashMap<String, Object> getDisplayHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        // When the mode has no display name, the enum itself is stored, and its string form is
        // used for both labels.
        if (getTransportMode().getDisplayName() != null) {
            map.put("drawer_type_label", getTransportMode().getDisplayName());
            map.put("drawer_depart_label", getTransportMode().getDisplayName() + " depart:");
        } else {
            map.put("drawer_type_label", getTransportMode());
            map.put("drawer_depart_label", getTransportMode() + " depart:");
        }

        // Looks up the transit edge between mStart and mEnd in the graph controller.
        Directions route = getDirectionsToEnd();

        if (trip != null) {
            if (route != null) {
                Directions.Route r = null;
                // The trip records which alternative route of these directions it uses. An index
                // outside routes leaves r null, and then arrival, distance and departure are all
                // left unset.
                int idx = ((TransitTrip) trip).getRouteIndex(route);
                if (idx >= 0 && idx < route.routes.size()) {
                    r = route.routes.get(idx);
                }
                if (r != null) {
                    DistanceMatrix.Value dd = r.getDistanceDuration();
                    map.put("drawer_arrive_value", trip.getArrival());
                    // The distance is divided by 1609 and formatted to one decimal, so it is
                    // treated as metres; for example, 4828 becomes "3.0 mi".
                    map.put("drawer_distance_value", String.format("%.1f", dd.distance / 1609.) + " mi");

                    // The departure text comes from the step that serves the trip's first stop;
                    // without such a step the departure value stays unset.
                    Directions.Step step = r.getStep(((TransitTrip) trip).getFirstStop());
                    if (step != null) {
                        map.put("drawer_depart_value", step.transitDetails.departureTime.text);
                    }
                }
            } else {
                // Without edge directions, the trip's own route supplies only the departure time;
                // arrival and distance are not filled in.
                Directions.Route r = ((TransitTrip) trip).getRoute();
                Directions.Step step = r.getStep(((TransitTrip) trip).getFirstStop());
                if (step != null) {
                    map.put("drawer_depart_value", step.transitDetails.departureTime.text);
                }
            }
            // Cost is set whenever there is a trip, even when no route was found.
            map.put("drawer_cost_value", trip.getCost());
        }
        return map;
    }


    @Override
    protected String getScreenName() {
        return "Transit Details";
    }

    private Directions getDirectionsToRide() {
        return mGraphController.getEdgeDirections(mStart, mEnd, TransportMode.TRANSIT);
    }

    /**
     * Same graph lookup between mStart and mEnd for transit; getDisplayHashMap uses it for the
     * summary row.
     */
    private Directions getDirectionsToEnd() {
        return mGraphController.getEdgeDirections(mStart, mEnd, TransportMode.TRANSIT);
    }

    @Override
    protected Drawable getRideIcon() {
        return getResources().getDrawable(R.drawable.ic_transit_icon);
    }

    @Override
    protected TransportMode getTransportMode() {
        return TransportMode.TRANSIT;
    }

    @Override
    protected void populateUI() {
        // Runs the base population first. For a single ride it then attaches either the route
        // steps or the stop schedule to the drawer adapter and writes the departure text.
        // setupHeader runs again at the end, because the route now held by the adapter can change
        // the header colour.
        super.populateUI();
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mRide != null) {

            // These directions come from the graph nodes with ids "start" and "end", not from the
            // mStart and mEnd fields.
            Directions directions = getTransitDirections();

            String departure = "";
            // With no transit directions, a Transit ride shows its stop schedule instead of route
            // steps, combined with whatever real-time data has arrived so far. The departure text
            // then stays empty.
            if (directions == null || directions.routes == null) {

                if (mRide instanceof Transit) {
                    ((ComplexAdapter)mAdapter).setScheduleData(new TransitStopAdapter((Transit)mRide, mRealtimeSchedules));
                }

            } else {
                // Only the first route that has transit details sets the departure, and the break
                // after it ends the scan.
                for (Directions.Route route : directions.routes) {
                    Directions.TransitDetails transitDetails = route.getTransitDetails();
                    if (transitDetails != null) {

                        ArrayList<String> names = directions.getShortNames();
                        // Real-time predictions are matched against the first short name only.
                        // With no short names, shortName is "", so only a prediction with an empty
                        // routeId would match.
                        String shortName = names == null || names.size() == 0 ? "" : names.get(0);
                        // The scheduled departure is the default. It is replaced by the first
                        // matching prediction, with "(real time)" appended.
                        departure = transitDetails.departureTime.text;
                        if (mRealtimeSchedules != null) {

                            // The first prediction matching the route's short name wins
                            realtime:
                            for (RealTime rt : mRealtimeSchedules) {
                                if (rt.predictions != null) {
                                    for (RealTime.Prediction prediction : rt.predictions) {
                                        // Route ids are compared without regard to case; for
                                        // example, a prediction for "10a" matches the short name
                                        // "10A".
                                        if (prediction.routeId.equalsIgnoreCase(shortName)) {
                                            departure = prediction.getTime() + " (real time)";
                                            break realtime;
                                        }
                                    }
                                }
                            }

                        }
                        break;
                    }
                }

                ((ComplexAdapter)mAdapter).setRouteData(new TransitRouteAdapter(directions));
                // setRouteData on the line above also drops any schedule rows from the drawer.
                // mDirections gets its own collapsible view of the same directions, which shows
                // one row until it is tapped.
                mDirections.setAdapter(new CollapsibleTransitRouteAdapter(directions));
            }

            // The departure cell is looked up through the activity because it belongs to the
            // drawer's summary row. findViewById returns null when no such view is in the
            // activity's hierarchy, and then nothing is written; otherwise this overwrites the
            // value from getDisplayHashMap.
            TextView v = (TextView) mainActivity.findViewById(R.id.drawer_depart_value);
            if (v != null) {
                v.setText(departure);
            }

        }

        setupHeader();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Markers are replaced only once the trip has loaded its ancillary markers, so the
        // callback reads trip.getMarkers() at that point rather than now.
        if (trip != null) {
            trip.loadAncillaryMarkers(new Runnable() {
                @Override
                public void run() {
                    mMap.replaceAllMarkersWith(trip.getMarkers());
                }
            });
        }

    }

    @Override
    public void onStop() {
        // Removing both data sets leaves only the summary row in the drawer. Each setter notifies
        // the list separately.
        if (mAdapter != null) {
            ((ComplexAdapter)mAdapter).setRouteData(null);
            ((ComplexAdapter)mAdapter).setScheduleData(null);
        }
        super.onStop();
    }

    @Override
    protected void setUpDrawer() {
        // Finds the drawer views in the activity layout and wraps the summary SimpleAdapter in a
        // ComplexAdapter that has no route or schedule data yet; populateUI adds those. The
        // from-keys and to-ids arrays pair up by position, so their order must match, and
        // getLayout supplies the row layout.
        mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) getActivity().findViewById(R.id.right_drawer);
        List<HashMap<String, Object>> data = getDrawerMenu();

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, getLayout(),
                new String[]{"drawer_type_label", "drawer_depart_label", "drawer_depart_value", "drawer_arrive_value", "drawer_distance_value", "drawer_cost_value"},
                new int[]{R.id.drawer_type_label, R.id.drawer_depart_label, R.id.drawer_depart_value, R.id.drawer_arrive_value, R.id.drawer_distance_value, R.id.drawer_cost_value});

        mAdapter = new ComplexAdapter(adapter, null, null);
        mDrawerList.setAdapter(mAdapter);

        // For a ride without a trip, mDrawerLayout.openDrawer is called with the drawer list.
        if (trip == null && mRide != null) {
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    /**
     * Looks up the transit edge between the graph nodes named "start" and "end". populateUI treats
     * a null result, or one without routes, as having no directions.
     */
    private Directions getTransitDirections() {
        MapMarker start = mGraphController.getNodeById("start");
        MapMarker end = mGraphController.getNodeById("end");
        return mGraphController.getEdgeDirections(start, end, TransportMode.TRANSIT);
    }

    /**
     * Lists a "Schedule" title row followed by one row per route serving a Transit stop. Real-time
     * entries are grouped by the route they match, and each route row shows its first prediction,
     * or else the next scheduled departure.
     */
    class TransitStopAdapter extends BaseAdapter {
        ArrayList<Route> routes;
        ArrayList<Agency> agencies;
        /**
         * Maps each route to the real-time entries matched to it. It is rebuilt from scratch on
         * every setRealTimeSchedules, so old entries do not linger, and as a HashMap key Route
         * relies on its equals and hashCode.
         */
        HashMap<Route, ArrayList<RealTime>> rtSchedules;

        TransitStopAdapter(Transit transit, ArrayList<RealTime> realTimes) {
            this.routes = transit.routes;
            this.agencies = transit.getAgencies();

            setRealTimeSchedules(realTimes);
        }

        public void setRealTimeSchedules(ArrayList<RealTime> realTimes) {
            // A null or empty list leaves the map empty, so every route row falls back to its next
            // scheduled departure.
            rtSchedules = new HashMap<>();
            if (realTimes != null && realTimes.size() > 0) {
                for (RealTime rt : realTimes) {
                    // Entries that match no route of this stop are dropped.
                    Route route = getRoute(rt);
                    if (route != null) {
                        ArrayList<RealTime> realtimes = rtSchedules.get(route);
                        if (realtimes == null) {
                            realtimes = new ArrayList<>();
                            rtSchedules.put(route, realtimes);
                        }
                        realtimes.add(rt);
                    }
                }
            }

        }

        /**
         * A RealTime belongs to the first route, in routes order, for which any of its predictions
         * has the same route id and direction. Only the predictions are compared, and null
         * predictions give null.
         */
        Route getRoute(RealTime rt) {
            if (rt.predictions != null) {
                for (Route route : routes) {
                    for (RealTime.Prediction prediction : rt.predictions) {
                        if (route.id.equals(prediction.routeId) && route.directionId.equals(prediction.directionNum)) {
                            return route;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            // There is one extra row for the title at position 0.
            return routes.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is the title string, and later positions shift by one into routes; for
            // example, position 3 is routes.get(2).
            return position == 0 ? "Schedule" : routes.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            Object obj = getItem(position);
            // Ids come from the item's hashCode, and a null route entry gets id 0.
            return obj != null ? obj.hashCode() : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * No row is built while the fragment is hidden or the activity is finishing, and an empty
         * view is returned instead, as the list view takes no null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (!isVisible()) {
                return new View(parent.getContext());
            }

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return new View(parent.getContext());
            }
            // Position 0 uses the title layout, whose root is cast directly to TextView below;
            // route rows use the group layout.
            View view = activity.getLayoutInflater().inflate(position == 0 ? R.layout.transit_details_title : R.layout.transitrow_group, null);

            Object obj = getItem(position);
            if (position == 0) {
                ((TextView) view).setText(obj.toString());

            } else {

                ImageView scheduleIcon = (ImageView)(view.findViewById(R.id.icon));

                // This is a colour resource id, which setText resolves to an actual colour.
                int color = R.color.dark_green;

                Route route = (Route) getItem(position);
                // A null entry in routes becomes a placeholder row saying there are no stops in
                // the next 30 minutes.
                if (route == null) {
                    setText(view, R.id.route_name, "", color);
                    setText(view, R.id.route_short_name, "No stops in next 30 minutes", color);
                    setText(view, R.id.route_realtime, "", color);
                    scheduleIcon.setImageResource(R.drawable.ic_transit_icon);

                } else {
                    Agency agency = route.agency;
                    // The provider's bitmap is used first. Otherwise two agency names, matched
                    // exactly, select bundled icons, and any other agency keeps the icon from the
                    // layout.
                    Provider provider = mRide.getProvider();
                    if (provider != null && provider.iconBitmap != null) {
                        scheduleIcon.setImageBitmap(provider.iconBitmap);

                    } else if ("Capital Metro".equals(agency.name)) {
                        scheduleIcon.setImageResource(R.drawable.capmetro);

                    } else if ("MET".equals(agency.name)) {
                        scheduleIcon.setImageResource(R.drawable.wmata_icon);
                    }

                    setText(view, R.id.route_name, route.headsign, color);
                    setText(view, R.id.route_short_name, route.route.shortName, color);

                    // A route with matched real-time data shows the first prediction of its first
                    // entry, and the prediction's summary replaces the headsign.
                    ArrayList<RealTime> realtime = rtSchedules.get(route);
                    if (realtime != null && realtime.size() > 0) {
                        RealTime rt = realtime.get(0);
                        if (rt.predictions != null && rt.predictions.size() > 0) {
                            RealTime.Prediction prediction = rt.predictions.get(0);
                            setText(view, R.id.route_realtime, "Realtime!", color);
                            setText(view, R.id.route_name, prediction.summary, color);
                            setText(view, R.id.route_time, prediction.getTime(), color);
                        }
                    } else {
                        // Otherwise the route works out its next departure from the current time,
                        // and "n/a" is shown when it returns null.
                        String next = route.getNextDeparture(System.currentTimeMillis());
                        if (next == null) {
                            next = "n/a";
                        }
                        setText(view, R.id.route_realtime, "Next Departure", color);
                        setText(view, R.id.route_time, next, color);
                    }
                }

            }
            return view;
        }

        /**
         * Views missing from the row's layout are skipped. color is a resource id, so it is looked
         * up through the view's resources.
         */
        void setText(View view, int id, String txt, int color) {
            TextView t = (TextView)view.findViewById(id);
            if (t != null) {
                t.setText(txt);
                t.setTextColor(view.getResources().getColor(color));
            }
        }
    }

    /**
     * Feeds mDirections with the chosen route's steps plus an arrival row after each transit step
     * that has an arrival stop. The list is shown collapsed to one row until any row is tapped.
     */
    class CollapsibleTransitRouteAdapter extends BaseAdapter {

        /**
         * Starts collapsed; a click on any row toggles this flag.
         */
        boolean mMinimized = true;
        Directions directions;
        Directions.Route route;

        CollapsibleTransitRouteAdapter(Directions directions) {
            this.directions = directions;
            // The route index comes from the trip. With no trip, or an index out of range, route
            // stays null and the list has no rows.
            if (trip != null) {
                int idx = ((TransitTrip) trip).getRouteIndex(directions);
                if (idx >= 0 && idx < directions.routes.size()) {
                    this.route = directions.routes.get(idx);
                }
            }
        }

        /**
         * Each step is one row, and a transit step with an arrival stop adds a second "arrive"
         * row. A leg of walk, bus with an arrival stop, then walk gives 4 rows: walk, bus, arrive,
         * walk. While minimized, only the first row is shown, and none when there are no rows.
         */
        @Override
        public int getCount() {
            int n = 0;
            if (route != null) {
                for (Directions.Leg leg : route.legs) {
                    n += leg.steps.size();
                    for (Directions.Step step : leg.steps) {
                        if (step.transitDetails != null && step.transitDetails.arrivalStop != null) {
                            n += 1;
                        }
                    }
                }
            }

            return mMinimized ? Math.min(1, n) : n;
        }

        /**
         * Walks the steps in the same order that getCount counts them, so position p maps to the
         * p-th step or arrival row. For a walk, a bus with an arrival stop, then a walk, positions
         * 0 to 3 give walk, bus, ArrivalData and walk; later positions give null.
         */
        @Override
        public Object getItem(int position) {
            if (route != null) {
                int n = 0;
                for (Directions.Leg leg : route.legs) {
                    for (Directions.Step step : leg.steps) {
                        if (n == position) {
                            return step;
                        }
                        n += 1;
                        if (step.transitDetails != null && step.transitDetails.arrivalStop != null) {
                            if (n == position) {
                                // A new ArrivalData is created on each call, so its hash code,
                                // used as the item id, differs from one call to the next.
                                return new ArrivalData(step.transitDetails.arrivalStop, step.transitDetails.arrivalTime);
                            }

                            n += 1;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            Object step = getItem(position);
            return step != null ? step.hashCode() : 0;
        }

        /**
         * Returns null when there is no live activity to inflate with.
         */
        private View inflate(int id) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            return activity.getLayoutInflater().inflate(id, null, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentGroup) {
            // Builds the row text as HTML and renders it with Html.fromHtml, which is why parts
            // are joined with <br>. convertView is not reused; each call inflates a fresh row.
            Object obj = getItem(position);

            View view = inflate(R.layout.transit_route_item);

            StringBuilder buffer = new StringBuilder();

            if (obj instanceof ArrivalData) {
                // Arrival rows use the end-marker icon and show the stop name, then the arrival
                // time on the next line.
                ArrivalData stop = (ArrivalData) obj;
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_end_marker));

                buffer.append("Arrive at ");
                buffer.append(stop.stop.name);
                buffer.append("<br>");
                buffer.append(stop.time.text);

            } else {
                Directions.Step step = (Directions.Step) obj;

                ImageView imageView = ((ImageView) view.findViewById(R.id.icon));
                // The travel-mode icon is set first and is replaced by a vehicle icon when the
                // line names a vehicle.
                imageView.setImageDrawable(getDrawableFor(step.travel_mode));

                if (step.transitDetails != null) {

                    if (step.transitDetails.line.vehicle != null) {
                        imageView.setImageDrawable(getVehicleIcon(step.transitDetails.line.vehicle.type));
                    }

                    // The line's short name is preferred over its full name. With neither, the
                    // text starts with the separating space and then the headsign.
                    if (step.transitDetails.line.shortName != null) {
                        buffer.append(step.transitDetails.line.shortName);
                    } else if (step.transitDetails.line.name != null) {
                        buffer.append(step.transitDetails.line.name);
                    }
                    buffer.append(" ");
                    buffer.append(step.transitDetails.headsign);
                    buffer.append("<br>");

                    buffer.append("Departs from ");
                    buffer.append(step.transitDetails.departureStop.name);
                    buffer.append("<br>");

                    buffer.append("at ");
                    buffer.append(step.transitDetails.departureTime.text);
                    buffer.append("<br>");
                }

                // The instructions pass through Html.fromHtml with the rest of the text, so any
                // markup in them is rendered rather than shown.
                if (!TextUtils.isEmpty(step.html_instructions)) {
                    buffer.append(step.html_instructions);
                    buffer.append("<br>");
                }

                // Duration and distance appear only together, in a form such as "5 mins (0.3 mi)".
                if (step.duration != null && step.distance != null) {
                    buffer.append(step.duration.text);
                    buffer.append(" (");
                    buffer.append(step.distance.text);
                    buffer.append(")");
                }
            }
            ((TextView) view.findViewById(R.id.directions)).setText(Html.fromHtml(buffer.toString()));

            // Rows alternate backgrounds: odd positions are transparent and even positions get the
            // light green tint.
            if (position % 2 == 1) {
                view.setBackgroundColor(getResources().getColor(R.color.transparent));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.dark_green_xlight_transparent));
            }

            // Tapping any row flips the collapsed state and refreshes the list, so getCount
            // switches between at most 1 row and the full row count.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMinimized = !mMinimized;
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        /**
         * Mode names are compared without regard to case. Any other mode, including null, returns
         * null, which clears the icon.
         */
        private Drawable getDrawableFor(String mode) {
            Resources res = getResources();
            if ("WALKING".equalsIgnoreCase(mode)) {
                return res.getDrawable(R.drawable.ic_102_walk_icon);

            } else if ("TRANSIT".equalsIgnoreCase(mode)) {
                return res.getDrawable(R.drawable.ic_transit_icon);

            } else if ("DRIVING".equalsIgnoreCase(mode)) {
                return res.getDrawable(R.drawable.ic_driving_icon);
            }
            return null;
        }

        /**
         * The bus types share the transit icon, subway and tram share the subway icon, ferry has
         * its own icon, and the rail and train types share the train icon. An unknown or null type
         * falls back to the end-marker icon.
         */
        private Drawable getVehicleIcon(String type) {

            Resources res = getResources();

            return "bus".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_transit_icon) :
                    "intercity_bus".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_transit_icon) :
                            "trolleybus".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_transit_icon) :
                                    "subway".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_subway_icon) :
                                            "tram".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_subway_icon) :
                                                    "ferry".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_ferry_icon) :
                                                            "train".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                    "rail".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                            "metro_rail".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                                    "heavy_rail".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                                            "commuter_train".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                                                    "high_speed_train".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                                                            res.getDrawable(R.drawable.ic_end_marker);
        }

        /**
         * Pairs an arrival stop with its arrival time, so getView can tell an arrival row from a
         * step row by its type.
         */
        private class ArrivalData {
            Directions.Stop stop;
            Directions.Time time;

            ArrivalData(Directions.Stop stop, Directions.Time arrival) {
                this.stop = stop;
                this.time = arrival;
            }
        }
    }

    /**
     * Drawer section that lists the trip's chosen route in full: a "Route:" title row, then the
     * same step and arrival rows as CollapsibleTransitRouteAdapter, with no collapsing.
     * ComplexAdapter.getRoute reads this route for the header colour.
     */
    class TransitRouteAdapter extends BaseAdapter {

        Directions directions;
        Directions.Route route;

        TransitRouteAdapter(Directions directions) {
            this.directions = directions;
            // The route is chosen by the trip's index, as in CollapsibleTransitRouteAdapter; with
            // no trip it stays null and only the title row remains.
            if (trip != null) {
                int idx = ((TransitTrip) trip).getRouteIndex(directions);
                if (idx >= 0 && idx < directions.routes.size()) {
                    this.route = directions.routes.get(idx);
                }
            }
        }

        /**
         * Null when there is no trip or the index is out of range, in which case getRouteColor
         * keeps the default colour.
         */
        Directions.Route getRoute() {
            return route;
        }

        /**
         * Row 0 is the "Route:" title, so the count starts at 1 and the steps are counted as in
         * CollapsibleTransitRouteAdapter.
         */
        @Override
        public int getCount() {
            int n = 1;
            if (route != null) {
                for (Directions.Leg leg : route.legs) {
                    n += leg.steps.size();
                    for (Directions.Step step : leg.steps) {
                        if (step.transitDetails != null && step.transitDetails.arrivalStop != null) {
                            n += 1;
                        }
                    }
                }
            }
            return n;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is the title. The other positions shift by one, so the step walk below
            // matches CollapsibleTransitRouteAdapter.getItem; for example, position 2 here is
            // position 1 there.
            if (position == 0) {
                return "Route:";
            }
            position = position - 1;
            if (route != null) {
                int n = 0;
                for (Directions.Leg leg : route.legs) {
                    for (Directions.Step step : leg.steps) {
                        if (n == position) {
                            return step;
                        }
                        n += 1;
                        if (step.transitDetails != null && step.transitDetails.arrivalStop != null) {
                            if (n == position) {
                                return new ArrivalData(step.transitDetails.arrivalStop, step.transitDetails.arrivalTime);
                            }

                            n += 1;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            Object step = getItem(position);
            return step != null ? step.hashCode() : 0;
        }

        private View inflate(int id) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            return activity.getLayoutInflater().inflate(id, null, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentGroup) {
            Object obj = getItem(position);

            // Only the title row uses the title layout, whose root is cast to TextView.
            View view = inflate(position == 0 ? R.layout.transit_details_title : R.layout.transit_route_item);

            if (position == 0) {
                ((TextView) view).setText(obj.toString());

            } else {
                StringBuilder buffer = new StringBuilder();

                if (obj instanceof ArrivalData) {
                    ArrivalData stop = (ArrivalData) obj;
                    ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_end_marker));

                    buffer.append("Arrive at ");
                    buffer.append(stop.stop.name);
                    buffer.append("<br>");
                    buffer.append(stop.time.text);

                } else {
                    Directions.Step step = (Directions.Step) obj;

                    ImageView imageView = ((ImageView) view.findViewById(R.id.icon));
                    imageView.setImageDrawable(getDrawableFor(step.travel_mode));

                    if (step.transitDetails != null) {

                        if (step.transitDetails.line.vehicle != null) {
                            imageView.setImageDrawable(getVehicleIcon(step.transitDetails.line.vehicle.type));
                        }

                        if (step.transitDetails.line.shortName != null) {
                            buffer.append(step.transitDetails.line.shortName);
                        } else if (step.transitDetails.line.name != null) {
                            buffer.append(step.transitDetails.line.name);
                        }
                        buffer.append(" ");
                        buffer.append(step.transitDetails.headsign);
                        buffer.append("<br>");

                        buffer.append("Departs from ");
                        buffer.append(step.transitDetails.departureStop.name);
                        buffer.append("<br>");

                        buffer.append("at ");
                        buffer.append(step.transitDetails.departureTime.text);
                        buffer.append("<br>");
                    }

                    if (!TextUtils.isEmpty(step.html_instructions)) {
                        buffer.append(step.html_instructions);
                        buffer.append("<br>");
                    }
                    if (step.duration != null && step.distance != null) {
                        buffer.append(step.duration.text);
                        buffer.append(" (");
                        buffer.append(step.distance.text);
                        buffer.append(")");
                    }
                }
                ((TextView) view.findViewById(R.id.directions)).setText(Html.fromHtml(buffer.toString()));

                // The alternation counts the title row, so the first step at position 1 is
                // transparent and the second is tinted.
                if (position % 2 == 1) {
                    view.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.dark_green_xlight_transparent));
                }
            }
            return view;
        }

        /**
         * Same mode-to-icon mapping as in CollapsibleTransitRouteAdapter; a change here should be
         * made in both.
         */
        private Drawable getDrawableFor(String mode) {
            Resources res = getResources();
            if ("WALKING".equalsIgnoreCase(mode)) {
                return res.getDrawable(R.drawable.ic_102_walk_icon);

            } else if ("TRANSIT".equalsIgnoreCase(mode)) {
                return res.getDrawable(R.drawable.ic_transit_icon);

            } else if ("DRIVING".equalsIgnoreCase(mode)) {
                return res.getDrawable(R.drawable.ic_driving_icon);
            }
            return null;
        }

        /**
         * Same vehicle-type mapping as in CollapsibleTransitRouteAdapter, including the end-marker
         * fallback for unknown or null types.
         */
        private Drawable getVehicleIcon(String type) {

            Resources res = getResources();

            return "bus".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_transit_icon) :
                    "intercity_bus".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_transit_icon) :
                            "trolleybus".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_transit_icon) :
                                    "subway".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_subway_icon) :
                                            "tram".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_subway_icon) :
                                                    "ferry".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_ferry_icon) :
                                                            "train".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                    "rail".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                            "metro_rail".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                                    "heavy_rail".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                                            "commuter_train".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                                                    "high_speed_train".equalsIgnoreCase(type) ? res.getDrawable(R.drawable.ic_train_icon) :
                                                                                                            res.getDrawable(R.drawable.ic_end_marker);
        }

        /**
         * Marks an arrival row so getView picks the arrival text and icon.
         */
        private class ArrivalData {
            Directions.Stop stop;
            Directions.Time time;

            ArrivalData(Directions.Stop stop, Directions.Time arrival) {
                this.stop = stop;
                this.time = arrival;
            }
        }
    }

    // Chains the drawer header, the route steps and the stop schedule into one list
    class ComplexAdapter extends BaseAdapter {

        /**
         * The three sections are stacked in this order: summary rows, route rows, schedule rows.
         * Any of them may be null, and a null section takes no positions.
         */
        SimpleAdapter topData;
        TransitRouteAdapter routeData;
        TransitStopAdapter scheduleData;

        ComplexAdapter(SimpleAdapter top, TransitRouteAdapter route, TransitStopAdapter sched) {
            topData = top;
            routeData = route;
            scheduleData = sched;
        }

        void setTopData(SimpleAdapter adapter) {
            topData = adapter;
            notifyDataSetChanged();
        }

        /**
         * Attaching route rows removes the schedule rows, so through these setters at most one of
         * the two is shown.
         */
        void setRouteData(TransitRouteAdapter adapter) {
            routeData = adapter;
            scheduleData = null;
            notifyDataSetChanged();
        }

        /**
         * Mirror of setRouteData: attaching a schedule removes the route rows.
         */
        void setScheduleData(TransitStopAdapter sched) {
            scheduleData = sched;
            routeData = null;
            notifyDataSetChanged();
        }

        /**
         * Only the schedule section uses real-time data. With no schedule attached the call does
         * nothing, and the data is not kept here.
         */
        void setRealTimeSchedules(ArrayList<RealTime> rt) {
            if (scheduleData != null) {
                scheduleData.setRealTimeSchedules(rt);
                notifyDataSetChanged();
            }
        }

        /**
         * The header colour is read through this; it is null while schedule rows, or no rows, are
         * attached.
         */
        Directions.Route getRoute() {
            return routeData != null ? routeData.getRoute() : null;
        }

        @Override
        public int getCount() {
            int n = 0;
            if (topData != null) {
                n += topData.getCount();
            }
            if (routeData != null) {
                n += routeData.getCount();
            }
            if (scheduleData != null) {
                n += scheduleData.getCount();
            }
            return n;
        }

        @Override
        public Object getItem(int position) {
            // Each section takes the positions left after the sections before it. For example,
            // with 1 summary row and a schedule of 3 routes (4 rows), position 2 becomes schedule
            // position 1, which is the first route; positions past all sections give null.
            if (topData != null) {
                if (position < topData.getCount()) {
                    return topData.getItem(position);
                }
                position -= topData.getCount();
            }
            if (routeData != null) {
                if (position < routeData.getCount()) {
                    return routeData.getItem(position);
                }
                position -= routeData.getCount();
            }
            return scheduleData != null && position < scheduleData.getCount() ? scheduleData.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {

            if (topData != null) {
                if (position < topData.getCount()) {
                    return topData.getItemId(position);
                }
                position -= topData.getCount();
            }
            if (routeData != null) {
                if (position < routeData.getCount()) {
                    return routeData.getItemId(position);
                }
                position -= routeData.getCount();
            }
            // Positions past all sections get id 0.
            return scheduleData != null && position < scheduleData.getCount() ? scheduleData.getItemId(position) : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentGroup) {

            // No convertView is passed on to any section. The sections use different row layouts,
            // so a recycled row from one section could otherwise be handed to another.
            if (topData != null) {
                if (position < topData.getCount()) {
                    return topData.getView(position, null, parentGroup);
                }
                position -= topData.getCount();
            }
            if (routeData != null) {
                if (position < routeData.getCount()) {
                    return routeData.getView(position, null, parentGroup);
                }
                position -= routeData.getCount();
            }

            View view = null;
            if (scheduleData != null && position < scheduleData.getCount()) {
                view = scheduleData.getView(position, null, parentGroup);

            } else {
                Log.d(TAG, "NULL VIEW: " + position);
            }
            return view;
        }

    }

    /**
     * Lists notification settings. Only BooleanSetting rows get a switch, and toggling one sends
     * an analytics event for its key and saves the new value.
     */
    class SettingsAdapter extends BaseAdapter {

        ArrayList<Setting> settings;

        SettingsAdapter(ArrayList<Setting> settings) {
            this.settings = settings;
        }

        @Override
        public int getCount() {
            return settings.size();
        }

        @Override
        public Object getItem(int position) {
            return settings.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each setting's own id.
            return settings.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            // Boolean settings always get a freshly inflated row; any other kind of setting
            // returns convertView as it was passed in.
            final Setting setting = (Setting) getItem(position);
            if (setting instanceof BooleanSetting) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.settings_checkbox_item, null);

                // The separate title view is hidden because the switch carries the title text.
                convertView.findViewById(R.id.title).setVisibility(View.GONE);

                Switch s = ((Switch)convertView.findViewById(R.id.control));
                s.setText(setting.getTitle());
                // The value is cast to Boolean, so a BooleanSetting's value must be a Boolean
                // here.
                s.setChecked((Boolean) setting.getValue());
                s.setEnabled(setting.isEnabled());
                // The listener is attached after setChecked, so setting the initial state neither
                // sends an event nor saves.
                s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // s becomes "On" or "Off" and is placed into the event name; for example,
                        // switching the leave key on sends
                        // TransitDetails_UserSwitchedOnDepartureTimeNotification.
                        String s = isChecked ? "On" : "Off";
                        if (setting.getKey().equals("notifications.bus.arriving")) {
                            mTracker.send(MapBuilder.createEvent("Details Action", String.format("TransitDetails_UserSwitched%sHalfMileDestinationNotification", s),
                                    String.format("user switched half mile destination notification %s.", s), null).build());

                        }
                        if (setting.getKey().equals("notifications.bus.leave")) {
                            mTracker.send(MapBuilder.createEvent("Details Action", String.format("TransitDetails_UserSwitched%sDepartureTimeNotification", s),
                                    String.format("user switched departure time notification %s.", s), null).build());

                        }

                        if (setting.getKey().equals("notifications.bus.leaving")) {
                            mTracker.send(MapBuilder.createEvent("Details Action", String.format("TransitDetails_UserSwitched%sTransitDepartureTimeNotification", s),
                                    String.format("user switched transit departure time notification %s.", s), null).build());

                        }

                        // The value is set and saved after the events for any key, including a key
                        // that has no event.
                        setting.setValue(isChecked);
                        setting.save();
                    }
                });

            }

            return convertView;
        }
    }

}
