/*
 * Supplies the navigation drawer rows, whose content depends on whether the activity has a
 * logged-in profile. notifyDataSetChanged re-reads the profile and swaps the first two menu
 * entries between their logged-out and logged-in versions. While a profile exists, a header row
 * with photo and name sits before the menu and shifts every menu position down by one. mUser is
 * refreshed only in notifyDataSetChanged, so that must be called after any login or logout before
 * the row count changes.
 */
package com.gallavo.rider.adapters;

import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavo.model.Profile;
import com.gallavo.rider.activities.MainActivity;
import com.ridescoutapp.android.gallavo.R;

public class LeftDrawerAdapter extends BaseAdapter {

	public static final int ACTION_LOG_IN = 0;
	public static final int ACTION_RIDE_PREFS = 1;
	public static final int ACTION_PAYMENT_INFO = 2;
	public static final int ACTION_SETTINGS = 3;
	public static final int ACTION_TUTORIAL = 4;
	public static final int ACTION_SAFETY = 5;
	public static final int ACTION_SUPPORT = 6;
	public static final int ACTION_LEGAL = 7;
	public static final int ACTION_PROFILE = 8;
	public static final int ACTION_CALENDAR = 9;
	public static final int ACTION_LISTVIEW = 10;

	private MainActivity mActivity;

	private Profile mUser;
	
	/**
	 * Slots 0 and 1 are rewritten by notifyDataSetChanged; the remaining six entries never change.
	 */
	private Item[] mMenuItems = new Item[] {
			new Item("Log In", ACTION_LOG_IN,  true),
			new Item("Ride Preferences (log in required)", ACTION_RIDE_PREFS, false),
			new Item("Calendar Events", ACTION_CALENDAR, true),
			new Item("Settings", ACTION_SETTINGS, true),
			new Item("Tutorial", ACTION_TUTORIAL, true),
			new Item("Safety", ACTION_SAFETY, true),
			new Item("Support", ACTION_SUPPORT, true),
			new Item("Legal", ACTION_LEGAL, true) };
	private Item mEditProfile = new Item("Edit Profile", ACTION_PROFILE, true);
	private Item mLogIn;

	public LeftDrawerAdapter(MainActivity activity) {
		mActivity = activity;
		// Keeps the original Log In item so it can be put back into slot 0 after logout replaced
		// it with Edit Profile.
		mLogIn = mMenuItems[0]; 
	}
	
	@Override
	public void notifyDataSetChanged() {
		mUser = mActivity.getProfile();
		if (mUser != null) {
			mMenuItems[0] = mEditProfile; 
			// While logged out this entry is marked inactive, so getView draws it gray.
			mMenuItems[1] = 	new Item("Ride Preferences", ACTION_RIDE_PREFS, true);
		} else {
			mMenuItems[0] = mLogIn; 
			mMenuItems[1] = 	new Item("Ride Preferences (log in required)", ACTION_RIDE_PREFS, false);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Example: eight menu items give 8 rows while logged out and 9 once a profile adds the
		// header.
		return mMenuItems.length + ((mUser == null) ? 0 : 1);
	}

	@Override
	public Object getItem(int position) {
		if (mUser != null) {
			if (position == 0) return mUser;
			// Skips past the header: position 1 maps to mMenuItems[0].
			position--;
		}
		return mMenuItems[position];
	}

	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		// Menu rows report their ACTION_ constant as id, and the header row reports the profile
		// id.
		return (item instanceof Item) ? ((Item) item).mAction : mUser.id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		View view;
		// The header layout is used only for position 0, and only while a profile is present.
		if ((mUser != null) && (position == 0)) {
			view = mActivity.getLayoutInflater().inflate(R.layout.leftmenu_profile, null);
			mActivity.getBitmapManager().setRoundedImage(mUser.image, (ImageView) view.findViewById(R.id.profile_image), 0, -1);
			((TextView) view.findViewById(R.id.profile_name)).setText(Html.fromHtml(mUser.firstName + "<br>" + mUser.lastName));
			
		} else {
			Resources res = mActivity.getResources();
			view = mActivity.getLayoutInflater().inflate(R.layout.leftmenu_item, null);
			TextView label = ((TextView) view.findViewById(R.id.label));
			label.setText(((Item) item).mLabel);
			// Active items are dark green and inactive ones medium gray.
			if (((Item) item).mActive) {
				label.setTextColor(res.getColor(R.color.dark_green));
			} else {
				label.setTextColor(res.getColor(R.color.medium_gray));
			}
		}
		
		return view;
	}
	
    /**
     * Label, action constant and active flag for one menu row; getItemId and getView read the
     * fields directly.
     */
    public class Item {
    	
        String mLabel;
        int mAction;
        boolean mActive;
        
        public Item(String label, int action, boolean active) {
            mLabel = label;
            mAction = action;
            mActive = active;
        }
        
        public int getAction() {
        	return mAction;
        }
        
        public boolean isActive() {
        	return mActive;
        }
    }
}
