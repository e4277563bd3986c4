/*
 * Shows the live status of a booked taxi: driver or dispatch name, driver image, and arrival
 * estimate or arrival notice. It also offers cancel and call-dispatch actions. Updates arrive as
 * TaxiEvents on the Otto bus, which the fragment is subscribed to from onCreate to onDestroy. The
 * arrival estimate is a driving time requested from the vehicle's location to the pickup point and
 * reused for up to 60 seconds. Cancelling posts a cancellation event built from the booking and
 * location of the last event received, then dismisses the fragment.
 */
package com.gallavo.rider.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.google.android.gms.maps.model.LatLng;
import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.taxi.TaxiBooking;
import com.gallavo.model.taxi.TaxiStatus;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.events.TaxiEvent;
import com.gallavo.util.BusProvider;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;

public class TaxiFragment extends BaseFragment implements View.OnClickListener
{
    private TextView mTaxiName;
    private ImageView mTaxiIcon;
    private TextView mTaxiStatus;
    private TextView mCancelBooking;

    /**
     * Taken from the most recent status that included dispatch details. It stays null until then,
     * and callDispatch does nothing while it is empty.
     */
    private String mDispatchPhone;
    /**
     * The last driving-time estimate, reused until 60 seconds after mLastUpdate.
     */
    private DistanceMatrix.Value mTimeEstimate;
    /**
     * The latest event received; cancelBooking takes the booking and location from it.
     */
    private TaxiEvent mLastEvent;
    /**
     * Latches true once the driver is on site, and is never reset here. After that the status text
     * is frozen and cancelling is refused.
     */
    boolean mHasArrived;
    /**
     * Time in milliseconds when mTimeEstimate was last received. It is 0 until the first estimate
     * arrives.
     */
    long mLastUpdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_taxi, null);
        mTaxiName = (TextView) view.findViewById(R.id.taxi_name);
        mTaxiIcon = (ImageView) view.findViewById(R.id.taxi_icon);
        mTaxiStatus = (TextView) view.findViewById(R.id.taxi_arrival_time);
        mCancelBooking = (TextView) view.findViewById(R.id.taxi_cancel_booking);
        mCancelBooking.setOnClickListener(this);
        
        view.findViewById(R.id.taxi_call_dispatch).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ((MainActivity)getActivity()).setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with the unregister(this) call in onDestroy, so both span the fragment's whole life rather
        // than only its visible part.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy()
    {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }
    
    @Subscribe
    public void onTaxiEvent(TaxiEvent e)
    {
        TaxiStatus status = e.getStatus();
        mLastEvent = e;
        
        if (status != null)
        {
            // Prefers the driver's name and otherwise uses the dispatch name. If neither is
            // present, the previously shown name stays.
            if (!TextUtils.isEmpty(status.driverName))
            {
                mTaxiName.setText(status.driverName);
            }
            else if (status.dispatch != null && !TextUtils.isEmpty(status.dispatch.name))
            {
                mTaxiName.setText(status.dispatch.name);
            }
            if (!TextUtils.isEmpty(status.image))
            {
                ((MainActivity) getActivity())
                    .getBitmapManager()
                    .setImage(status.image, mTaxiIcon, R.drawable.ic_taxi_driver);
            }
            
            if (status.dispatch != null)
            {
                mDispatchPhone = status.dispatch.telephone;
            }
            long now = System.currentTimeMillis();
            
            // status.status must be non-null here, since equalsIgnoreCase is called on it. The
            // match ignores case, so "driveronsite" also counts as arrival.
            if (status.status.equalsIgnoreCase("DriverOnSite"))
            {
                mTaxiStatus.setText("Taxi has arrived");
                mCancelBooking.setVisibility(View.GONE);
                mHasArrived = true;
            }
            else if (mHasArrived)
            {
                // once the taxi has arrived the status text is no longer updated
            }
            else if (mTimeEstimate != null && (now - mLastUpdate) < 60000)
            {
                mTaxiStatus.setText(mTimeEstimate.getDuration());
            }
            else if (status.vehicle != null && status.pickupLocation != null)
            {
                // mTimeEstimate and mLastUpdate are set only when a request succeeds, so until
                // then each qualifying event starts another request.
                ArrayList<LatLng> from = new ArrayList<LatLng>();
                from.add(status.vehicle.getLocation());
                ArrayList<LatLng> to = new ArrayList<LatLng>();      
                to.add(status.pickupLocation.asLatLng());
                
                DistanceMatrix.getDistanceMatrix(getActivity(), from, to,
                        true, "metric", TransportMode.DRIVING, new DistanceMatrix.Listener()
                {
                    @Override
                    public void onReady(DistanceMatrix matrix)
                    {
                        mLastUpdate = System.currentTimeMillis();
                        // Looks up the result with the same origin and destination points that
                        // were sent, which are the single entries of from and to.
                        mTimeEstimate = matrix.getResult(from.get(0), to.get(0));
                        mTaxiStatus.setText(mTimeEstimate.getDuration());
                    }

                    @Override
                    public void onError(DistanceMatrix matrix, Exception e)
                    {
                        
                    }
                });
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.taxi_cancel_booking:
            // After arrival the cancel button is also hidden; this check covers clicks that still
            // reach it.
            if (!mHasArrived)
                cancelBooking();
            break;
        case R.id.taxi_call_dispatch:
            callDispatch();
            break;
        }
    }

    private void callDispatch()
    {
        if (!TextUtils.isEmpty(mDispatchPhone))
        {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mDispatchPhone, null));
            startActivity(callIntent);
        }        
    }
    
    private void cancelBooking()
    {
        new AlertDialog.Builder(getActivity()).setTitle("Cancel Booking")
            .setMessage("Are you sure you want to cancel this taxi?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    LatLng location = getLocation();
                    // Booking and location come from mLastEvent and are null if no event has
                    // arrived yet. This fragment is itself a TaxiEvent subscriber, so Otto
                    // delivers this event to onTaxiEvent as well, which makes it mLastEvent before
                    // dismiss runs.
                    BusProvider.getInstance().post(TaxiEvent.taxiBookingCancelled(
                            getBooking(), location));
                    dismiss();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            }).show();
    }
    
    private LatLng getLocation()
    {
        return mLastEvent != null ? mLastEvent.getLocation() : null;
    }

    private TaxiBooking getBooking()
    {
        return mLastEvent != null ? mLastEvent.getBooking() : null;
    }
}
