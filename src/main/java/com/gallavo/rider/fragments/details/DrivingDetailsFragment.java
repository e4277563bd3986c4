/*
 * Shows driving trip details. When the selected ride is a Car2GoProvider, taken from the ride
 * marker or else from the trip's ride, it also adds vehicle details and a booking button. The
 * button books or cancels through Car2GoController and stays disabled until a BookingEvent arrives
 * on the bus. onBookingEvent then re-enables it and sets its label from the vehicle's booked
 * state. The drawer summary and directions come from graph edges between the start, ride and end
 * markers, preferring the ride-to-end drive leg and falling back to a direct start-to-end drive.
 */
package com.gallavo.rider.fragments.details;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.car2go.Account;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.rider.controllers.Car2GoController;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.events.rental.BookingEvent;
import com.ridescoutapp.android.gallavo.R;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DrivingDetailsFragment extends RideDetailsFragment {


    public DrivingDetailsFragment(){
        super(TransportMode.DRIVING);
    }

    @Override
    protected void setupHeader() {
        Resources res = getResources();
        mHeader.setBackgroundColor(res.getColor(R.color.medium_gray));
        mHeaderTitle.setTextColor(res.getColor(R.color.dark_green_text));
        if(mRide != null)
            mHeaderTitle.setText(mRide.getDisplayName());
        else if(trip != null)
            mHeaderTitle.setText(trip.getDisplayName());
        else
            mHeaderTitle.setText("");
    }

    @Override
    protected void setupActions() {
        // Car2Go vehicles get a visible booking button; for other rides the button container is
        // left as the layout or parent set it.
        if ((mRide != null && mRide instanceof Car2GoProvider) || (trip != null && trip.getRide() instanceof Car2GoProvider)) {
            mActionButtons.setVisibility(View.VISIBLE);
            mActionButton.setText("Book it");
        }
    }

    @Override
    protected void setupDetails() {
        // Uses the same Car2Go test as setupActions, and the ride marker wins over the trip's ride
        // when both exist.
        if ((mRide != null && mRide instanceof Car2GoProvider) || (trip != null && trip.getRide() instanceof Car2GoProvider)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated with no parent and added to mInfoView by hand.
            View details = inflater.inflate(R.layout.car2go_details, null);
            mInfoView.addView(details);
            Car2GoProvider c2g = null;
            if (mRide != null) {
                c2g = (Car2GoProvider) mRide;
            } else {
                c2g = (Car2GoProvider) trip.getRide();
            }
            TextView license = (TextView) details.findViewById(R.id.license_plate);
            license.setText(c2g.getLicense());
            TextView fuel = (TextView) details.findViewById(R.id.fuel_level);
            // The fuel level is cut to a whole number and "%%" prints a literal percent sign, so
            // 73.6 shows as "73%".
            fuel.setText(String.format("%d%%", (int) c2g.getFuelLevel()));
            String status = c2g.getInterior();
            TextView interior = (TextView) details.findViewById(R.id.state_interior);
            // Only a status equal to GOOD, ignoring case, shows the happy icon; any other value,
            // including null, shows the sad one.
            interior.setCompoundDrawablesWithIntrinsicBounds("GOOD".equalsIgnoreCase(status) ? R.drawable.smiley_happy_darkgreen : R.drawable.smiley_sad_darkgreen, 0, 0, 0);
            status = c2g.getExterior();
            TextView exterior = (TextView) details.findViewById(R.id.state_exterior);
            exterior.setCompoundDrawablesWithIntrinsicBounds("GOOD".equalsIgnoreCase(status) ? R.drawable.smiley_happy_darkgreen : R.drawable.smiley_sad_darkgreen, 0, 0, 0);
        }
    }

    @Override
    protected TransportMode getTransportMode() {
        return TransportMode.DRIVING;
    }

    @Override
    protected List<HashMap<String, Object>> getDrawerMenu() {
        List<HashMap<String, Object>> menu = new ArrayList<HashMap<String, Object>>();

        menu.add(getDisplayHashMap());

        return menu;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mTracker.send(MapBuilder.createEvent("Screen Loaded",
                "DrivingDetailsScreen_Loaded",
                "Screen loaded for driving details",
                null).build());
    }

    @Override
    protected String getScreenName() {
        return "Driving Details";
    }

    @Override
    protected int getLayout() {
        return R.layout.details_driving_drawer;
    }

    @Override
    public void onStart() {
        super.onStart();

        if ((mRide != null && mRide instanceof Car2GoProvider) || (trip != null && trip.getRide() instanceof Car2GoProvider)) {
            // mRide takes precedence over the trip's ride, matching setupDetails.
            final Car2GoProvider c2g = mRide == null ? (Car2GoProvider) trip.getRide() : (Car2GoProvider) mRide;
            // The controller is fetched for the vehicle's location name, and the click listener
            // below captures it.
            final Car2GoController controller = Car2GoController.getInstance(getActivity(), c2g.getLocationName());
            if (controller.isLoggedIn()) {
                ArrayList<Account> accounts = controller.getAccounts();
                if (accounts != null && accounts.size() > 0) {
                    String description =accounts.get(0).description;
                }
            }

            final Button button = mActionButton;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                        // A booked vehicle is cancelled, otherwise it is booked. The button is
                        // then disabled so it cannot be pressed again before the outcome arrives
                        // as a BookingEvent.
                        if (controller.isBooked(c2g)) {
                            controller.cancelBooking(c2g);
                        } else {
                            controller.book(c2g);
                        }
                        button.setEnabled(false);
                    }
                });
        }
    }

    @Subscribe
    public void onBookingEvent(BookingEvent event) {
        final Button button = mActionButton;
        // Re-enables the button on every booking event, whatever the ride type.
        button.setEnabled(true);
        if ((mRide != null && mRide instanceof Car2GoProvider) || (trip != null && trip.getRide() instanceof Car2GoProvider)) {
            final Car2GoProvider c2g = mRide == null ?  (Car2GoProvider) trip.getRide() : (Car2GoProvider) mRide;
            // The label and colour follow the vehicle's own booked flag: orange "Cancel Booking"
            // when booked, green "Book It" otherwise.
            if (c2g.isBooked()) {
                button.setText("Cancel Booking");
                button.setBackgroundResource(R.drawable.orange_button);
            } else {
                button.setText("Book It");
                button.setBackgroundResource(R.drawable.green_button);
            }
        }
    }

    private HashMap<String, Object> getDisplayHashMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        // Uses the mode's display name when it has one, otherwise the enum's own string form, in
        // both labels.
        if(getTransportMode().getDisplayName() != null) {
            map.put("drawer_type_label", getTransportMode().getDisplayName());
            map.put("drawer_depart_label", getTransportMode().getDisplayName() + " depart:");
        } else {
            map.put("drawer_type_label", getTransportMode());
            map.put("drawer_depart_label", getTransportMode() + " depart:");
        }
        Directions w2d = getDirectionsToRide();
        Directions r2e = getDirectionsToEnd();
        Directions startToEnd = getDirectionsStartToEnd();
        // With no ride marker the header shows the trip's ride, and these two keys stay unset.
        if (mRide != null) {
            map.put("drawer_time_value", mRide.getId());
            map.put("drawer_distance_value", mRide.getId());
        }

        // Departure data needs the walking edge from start to ride. With only a start-to-end
        // drive, the departure is "Now"; with neither, both fields are "N/A".
        if (w2d != null) {
            // Time is divided by 60 for formatTime, so 600 gives 10 and shows "10.0 mins".
            map.put("drawer_duration_to_stop_value", formatTime(w2d.getTime()/60));
            map.put("drawer_depart_value", trip.getDeparture());

        } else if (startToEnd != null) {
            map.put("drawer_duration_to_stop_value", "N/A");
            map.put("drawer_depart_value", "Now");
        } else {
            map.put("drawer_duration_to_stop_value", "N/A");
            map.put("drawer_depart_value", "N/A");
        }
        // Arrival and distance come from the ride-to-end drive when present, else from the
        // start-to-end drive, whose time shows as a duration rather than a clock value. Distance
        // divided by 1609 gives miles, so 8045 shows as "5.0 mi".
        if (r2e != null) {
            map.put("drawer_arrive_value", trip.getArrival());
            map.put("drawer_distance_value", String.format("%.1f", r2e.getDistance()/1609) + " mi");
        } else if (startToEnd != null) {
            map.put("drawer_arrive_value", formatTime(startToEnd.getTime()/60));
            map.put("drawer_distance_value", String.format("%.1f", startToEnd.getDistance()/1609) + " mi");
        } else {
            map.put("drawer_arrive_value", "");
            map.put("drawer_distance_value", "");
        }

        // Cost is set only when a trip exists.
        if(trip != null)
            map.put("drawer_cost_value", trip.getCost());
        return map;
    }

    @Override
    protected void setUpDrawer() {
        // The parent builds the drawer first. The cast needs it to have left a SimpleAdapter in
        // mAdapter, which is then wrapped together with the direction legs.
        super.setUpDrawer();
        ArrayList<Directions> directions = new ArrayList<Directions>();
        Directions d = getDirectionsToEnd();
        // Holds at most one leg: the ride-to-end drive, or the start-to-end drive when that is
        // missing. With neither, the list is empty.
        if (d != null) {
            directions.add(d);
        } else {
            d = getDirectionsStartToEnd();
            if (d != null) {
                directions.add(d);
            }
        }
        mAdapter = new CompoundAdapter((SimpleAdapter)mAdapter, new DirectionsAdapter(directions));
        mDrawerList.setAdapter(mAdapter);
        mDirections.setAdapter(new CollapsibleDirectionsAdapter(directions));
    }

    private DistanceMatrix.Value getMatrixToRide() {
        return trip.getWalkingtoRide();
    }

    private DistanceMatrix.Value getMatrixToEnd() {
        return trip.getDistanceDuration(mRide);
    }

    /**
     * Each helper asks the graph controller for the edge between two markers in one mode, and
     * callers null-check the result.
     */
    private Directions getDirectionsToRide() { return mGraphController.getEdgeDirections(mStart, mRide, TransportMode.WALKING); }

    private Directions getDirectionsToEnd() { return mGraphController.getEdgeDirections(mRide, mEnd, TransportMode.DRIVING); }

    private Directions getDirectionsStartToEnd() { return mGraphController.getEdgeDirections(mStart, mEnd, TransportMode.DRIVING); }

    @Override
    protected Drawable getRideIcon() {
        return getResources().getDrawable(R.drawable.ic_driving_icon);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(trip != null) {
            // Loads the trip's extra markers and, once they are loaded, replaces every map marker
            // with the trip's full marker set. With no trip the map is left alone.
            trip.loadAncillaryMarkers(new Runnable() {
                @Override
                public void run() {
                    mMap.replaceAllMarkersWith(trip.getMarkers());
                }
            });
        }
    }


}
