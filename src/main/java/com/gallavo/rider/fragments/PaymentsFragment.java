/*
 * Lists the signed-in user's saved credit cards and lets the user add one by scanning. The adapter
 * is filled from the host MainActivity's profile in onCreateView, and the add button opens a
 * chooser whose credit card option asks the activity to start a scan. The scanned CreditCard comes
 * back as an Otto bus event to onCardScanned; the fragment receives it because it registers on the
 * bus in onCreate and stays registered until onDestroy. Confirming the card sends it to the API
 * with the entered name, and the card joins the list once the call succeeds.
 */
package com.gallavo.rider.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ApiResponse;
import com.gallavo.model.Profile;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.adapters.CreditCardAdapter;
import com.gallavo.util.BusProvider;
import com.ridescoutapp.android.gallavo.R;

import io.card.payment.CreditCard;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentsFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = PaymentsFragment.class.getSimpleName();

	private View mRoot;

	private CreditCardAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRoot = inflater.inflate(R.layout.fragment_payments, container, false);
		mRoot.findViewById(R.id.button_add).setOnClickListener(this);

		// The adapter is created along with the view and is filled just below by loadCreditCards.
		mAdapter = new CreditCardAdapter((MainActivity) getActivity());
		((ListView) mRoot.findViewById(R.id.payments)).setAdapter(mAdapter);

		loadCreditCards();

		return mRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);
	}

	@Override
	public void onStop() {
		super.onStop();
		((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_add:
			addCard();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is paired with unregister(this) in onDestroy. Keep both in matching lifecycle callbacks so
		// the two calls stay balanced.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
	}

	private void addCard() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.pick_payment)
			.setItems(new String[] {
				"Credit Card", "PayPal"
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity activity = (MainActivity)getActivity();
					// Only index 0, Credit Card, starts anything; the scan result arrives later
					// through onCardScanned.
					if (which == 0) {
						activity.onScanPress(mRoot);
					}

				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mAdapter.notifyDataSetChanged();
				}
			});
		adb.show();
	}

	/**
	 * Receives credit card after scanning
	 */
	@Subscribe
	public void onCardScanned(final CreditCard card) {
		Log.d(TAG, "CREDIT CARD: " + card);

		MainActivity activity = (MainActivity)getActivity();
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		Profile user = activity.getProfile();
		final View view = getActivity().getLayoutInflater().inflate(R.layout.card_confirmation, null);
		// The name field starts with the profile's name when there is a profile, and the user can
		// edit it before saving.
		if(user != null) {
			((TextView)view.findViewById(R.id.card_name)).setText(user.getName());
		}

		((TextView)view.findViewById(R.id.card_info)).setText(Html.fromHtml(
				"<strong>" + card.getRedactedCardNumber() + "</strong><br>" +
				String.format("%d/%d", card.expiryMonth, card.expiryYear) + "<br>" +
				card.cardholderName));

		adb.setView(view)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The name is read when Save is tapped, so any edits made in the dialog are
					// used.
					final String name = ((EditText)view.findViewById(R.id.card_name)).getText().toString();
					GallaVoApi2.addCC(name, card, new Callback<ApiResponse<Profile.CreditCard>>() {

						@Override
						public void success(ApiResponse<Profile.CreditCard> result, Response response) {
							// The card joins the list only after the server accepts it; on failure
							// the error is only logged and the list stays unchanged.
							mAdapter.addCard(card);
						}

						@Override
						public void failure(RetrofitError error) {
							Log.d(TAG, error.toString());
						}
					});
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		adb.show();
	}

	private void loadCreditCards() {
		Profile profile = ((MainActivity)getActivity()).getProfile();
		// Any level of the profile may be missing; a null at any level leaves the list empty,
		// though the adapter is still notified.
		if(profile != null && profile.braintreeProfile != null && profile.braintreeProfile.creditCards != null) {
			for(Profile.CreditCard card : profile.braintreeProfile.creditCards) {
				// Cards are added with the two-argument overload, and the list is refreshed once,
				// after the loop.
				mAdapter.addCard(card, false);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
}
