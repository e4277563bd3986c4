/*
 * Shows the fare, a tip and the total for a finished ride, and offers the saved cards in a payment
 * spinner. Taxi events delivered through the Otto bus to onTaxiEvent store the latest event and
 * compute the tip. updateUI writes them to the views once onCreateView has created them.
 */
package com.gallavo.rider.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.gallavo.model.taxi.TaxiStatus;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.adapters.CreditCardAdapter;
import com.gallavo.rider.events.TaxiEvent;
import com.ridescoutapp.android.gallavo.R;

import java.text.NumberFormat;

public class RideCompletedFragment extends BaseFragment implements View.OnClickListener {

    private NumberFormat mFormatter;
    private TextView mMeter;
    private TextView mTip;
    private TextView mTotal;
    private TaxiEvent mLastEvent;
    private double mTipAmount;
    private CreditCardAdapter mPaymentsAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_ride_completed, null);
      // Amounts are formatted in the currency format of the device's default locale.
      mFormatter = NumberFormat.getCurrencyInstance();
      mMeter = (TextView) view.findViewById(R.id.meter);
      mTip = (TextView) view.findViewById(R.id.tip);
      mTotal = (TextView) view.findViewById(R.id.total);
      mPaymentsAdapter = new CreditCardAdapter((MainActivity) getActivity());
      ((Spinner) view.findViewById(R.id.payment_spinner)).setAdapter(mPaymentsAdapter);
      return view;
  }

  @Override
  public void onStart() {
      super.onStart();
      updateUI();
  }

  @Override
  public void onClick(View v) {
  }

  @Subscribe
  public void onTaxiEvent(TaxiEvent event) {
    // The event is stored, and the views are refreshed at once when they exist; otherwise onStart
    // refreshes them.
    mLastEvent = event;
    if (event != null && event.getStatus() != null) {
        // The tip is fixed at ten percent of the final fare: a fare of 20.0 gives a tip of 2.0 and
        // a total of 22.0 in updateUI. An event without a status keeps the previous tip.
        mTipAmount = event.getStatus().finalFare * 0.1;
    }
    if (mMeter != null) {
        updateUI();
    }
  }

    /**
     * Shows the fare, tip and total of the last taxi event.
     */
  private void updateUI() {
      // Nothing is written until an event with a status has arrived, so until then the views keep
      // their layout text.
      if (mLastEvent != null && mLastEvent.getStatus() != null) {
          TaxiStatus status = mLastEvent.getStatus();
          mMeter.setText(mFormatter.format(status.finalFare));
          mTip.setText(mFormatter.format(mTipAmount));
          mTotal.setText(mFormatter.format(status.finalFare + mTipAmount));
          mPaymentsAdapter.notifyDataSetChanged();
      }
  }
}
