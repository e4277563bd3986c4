/*
 * Backs a list of payment cards. Each card, whether a card.io CreditCard or a Profile.CreditCard,
 * is converted once into a CreditCardDisplayData that holds its display strings and a logo bitmap.
 * getView then draws only the logo and the masked number. Cards stay in insertion order, and the
 * class offers no way to remove one.
 */
package com.gallavo.rider.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavo.model.Profile;
import com.gallavo.rider.activities.MainActivity;
import com.ridescoutapp.android.gallavo.R;

import io.card.payment.CreditCard;

import java.util.ArrayList;

public class CreditCardAdapter extends BaseAdapter {

	
	private MainActivity mActivity;

	
	private ArrayList<CreditCardDisplayData> mCards = new ArrayList<CreditCardDisplayData>();
	
	public CreditCardAdapter(MainActivity activity) {
		mActivity = activity;
	}
	
	@Override
	public int getCount() {
		return mCards.size();
	}

	@Override
	public Object getItem(int position) {
		return mCards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mCards.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A parentless inflate happens only when no recycled row is supplied; a recycled row is
		// simply overwritten below.
		if (convertView == null) convertView = mActivity.getLayoutInflater().inflate(R.layout.creditcard_item, null);
		CreditCardDisplayData card = mCards.get(position);
		
		// Clearing the image when there is no bitmap matters for recycled rows, which would
		// otherwise keep the previous card's logo.
		if (card.mBitmap != null) {
			((ImageView) convertView.findViewById(R.id.logo)).setImageBitmap(card.mBitmap);
		} else {
			((ImageView) convertView.findViewById(R.id.logo)).setImageResource(0);
		}
		((TextView) convertView.findViewById(R.id.card_number)).setText(card.mNumber);
		
		return convertView;
	}
	
	
	public void addCard(CreditCard card) {
		addCard(card,  true);
	}
	
	/**
	 * Passing false lets a caller add several cards and then call notifyDataSetChanged once.
	 */
	public void addCard(CreditCard card, boolean notifyChange) {
		mCards.add(new CreditCardDisplayData(card));
		if (notifyChange) {
			notifyDataSetChanged();
		}
	}
	
	
	public void addCard(Profile.CreditCard card) {
		addCard(card, true);
	}
	
	public void addCard(Profile.CreditCard card, boolean notifyChange) {
		mCards.add(new CreditCardDisplayData(card));
		if (notifyChange) {
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Not static, so both constructors can reach mActivity to resolve the logo bitmap.
	 */
	public class CreditCardDisplayData {
		String mNumber, mExpirationDate, mImage, mType;
		Bitmap mBitmap;
		
		CreditCardDisplayData(CreditCard card) {
			mNumber = card.getRedactedCardNumber();
			// Month and year are printed as plain integers, with no zero padding.
			mExpirationDate = String.format("%d/%d", card.expiryMonth, card.expiryYear);
			mType = card.getCardType().name;
			mBitmap = card.getCardType().imageBitmap(mActivity);
		}
		
		CreditCardDisplayData(Profile.CreditCard card) {
			mNumber = card.maskedNumber;
			mExpirationDate = card.expirationDate;
			mType = card.type;
			mImage = card.image;
			// The logo is looked up by the profile's image string; getView copes with a null
			// result.
			mBitmap = mActivity.getBitmapManager().getBitmap(mImage);
		}
		
		public long getId() {
			// The id comes from the masked number's hash, so two cards with the same masked number
			// report the same id.
			return mNumber.hashCode();
		}
	}
}
