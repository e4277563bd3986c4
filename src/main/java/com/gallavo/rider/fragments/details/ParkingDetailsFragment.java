/*
 * Shows parking trip details: a header naming the ride or trip, no action buttons, and a one-row
 * drawer summary. The summary has departure fixed to "Now", the trip's overall duration and
 * distance, the duration from the parking spot to the stop, and a price read from the marker's
 * details.
 */
package com.gallavo.rider.fragments.details;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.data.trips.ParkingTrip;
import com.ridescoutapp.android.gallavo.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParkingDetailsFragment extends RideDetailsFragment {

    public ParkingDetailsFragment(){
        super(TransportMode.PARKING);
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
        mActionButtons.setVisibility(View.GONE);
    }

    @Override
    protected void setupDetails() {

    }

    @Override
    protected TransportMode getTransportMode() {
        return TransportMode.PARKING;
    }

    @Override
    protected List<HashMap<String, Object>> getDrawerMenu() {
        List<HashMap<String, Object>> menu = new ArrayList<HashMap<String, Object>>();

        menu.add(getDisplayHashMap());

        return menu;
    }

    @Override
    protected String getScreenName() {
        return "Parking Details";
    }

    @Override
    protected int getLayout() {
        // Reuses the walking drawer layout rather than a parking-specific one.
        return R.layout.details_walking_drawer;
    }

    private HashMap<String, Object> getDisplayHashMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        if(getTransportMode().getDisplayName() != null) {
            map.put("drawer_type_label", getTransportMode().getDisplayName());
            map.put("drawer_depart_label", getTransportMode().getDisplayName() + " depart: ");
        } else {
            map.put("drawer_type_label", getTransportMode());
            map.put("drawer_depart_label", getTransportMode() + " depart: ");
        }
        // Departure is always "Now", whether or not a trip exists.
        map.put("drawer_depart_value", "Now");
        if(trip != null) {
            DistanceMatrix.Value value = trip.getDistanceDuration();
            map.put("drawer_arrive_value", value == null ? "" : value.getDuration());
            map.put("drawer_distance_value", value == null ? "" : value.getDistance());
            // The cast assumes that any trip here is a ParkingTrip, whose parking leg supplies the
            // duration to the stop.
            value = ((ParkingTrip)trip).getDistanceDurationFromParking();
            map.put("drawer_duration_to_stop_value", value == null ? "" : value.getDuration());
        }

        String price = "";
        // The price comes from the trip's ride when a trip exists, else from the ride marker. Each
        // link in the chain is null-checked, and the empty string stays when any link is missing.
        MapMarker m = trip == null ? mRide : trip.getRide();
        if(m != null && m.position != null && m.position.details != null && m.position.details.get("Price") != null) {
            // Uses the default locale's currency format, so 3.5 shows as "$3.50" under a US
            // locale. The stored Price must be a Number for the formatter to accept it.
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            price = fmt.format(m.position.details.get("Price"));
        }

        map.put("drawer_cost_value", price);

        return map;
    }

    @Override
    protected Drawable getRideIcon() {
        return getResources().getDrawable(R.drawable.ic_driving_icon);
    }
}
