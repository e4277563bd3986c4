/*
 * Shows ride providers grouped by transport mode in an expandable list, with a three-state
 * preference button on each provider row. The adapter is built in onCreateView from the
 * MainActivity configuration: each provider goes into the list for its transport mode. Groups
 * appear in the fixed order of the adapter's mode array. Button clicks go to preferenceChanged,
 * which sends an analytics event through the tracker obtained in onStart. onStart switches
 * MainActivity to full screen and onStop switches it back to showing all buttons.
 */
package com.gallavo.rider.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.model.Configuration;
import com.gallavo.model.Provider;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.ui.widgets.TriStateButton;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Small fragment which is used to manage the list of ride provider preferences
 */
public class RidePrefsFragment extends BaseFragment{

    /**
     * Assigned in onStart and used only by preferenceChanged, so preference clicks depend on
     * onStart having run first.
     */
    private EasyTracker mTracker;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.fragment_ridepreferences, container, false);


		v.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});
		
		ExpandableListView listView = (ExpandableListView) v.findViewById(R.id.rides);
		// The built-in expand indicator is removed because getGroupView draws its own arrow on
		// each group row.
		listView.setGroupIndicator(null);
		
		// Built here rather than in a field initializer because its constructor reads the
		// configuration through getActivity(), which needs the fragment to be attached.
		RidePreferencesAdapter adapter = new RidePreferencesAdapter();
		listView.setAdapter(adapter);
		
		return v;
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
		((MainActivity)getActivity()).setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);

        mTracker = EasyTracker.getInstance(getActivity());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		((MainActivity)getActivity()).setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);
	}
	
	
	class RidePreferencesAdapter extends BaseExpandableListAdapter{

		/**
		 * Fixes the order in which groups appear: group position n maps to mGroups[n]. It must
		 * contain exactly the same modes as the keys put into mList, since getGroupCount uses
		 * mList.size() while the other methods index this array.
		 */
		private TransportMode mGroups[] = new TransportMode[]{
	        TransportMode.TRANSIT,
	        TransportMode.DRIVING,
			TransportMode.TAXI,
			TransportMode.PARKING,
			TransportMode.BIKING,
			TransportMode.RIDESHARE,
        };
		
		/**
		 * One list per transport mode, holding providers in the order the configuration lists
		 * them. Every mode gets a list even when empty, so lookups for the six modes never return
		 * null.
		 */
		private HashMap<TransportMode, ArrayList<Provider>> mList;
		RidePreferencesAdapter(){
			Configuration config = ((MainActivity)getActivity()).getConfig();
			mList = new HashMap<TransportMode, ArrayList<Provider>>();
			
			mList.put(TransportMode.PARKING, new ArrayList<Provider>());
			mList.put(TransportMode.DRIVING, new ArrayList<Provider>());
			mList.put(TransportMode.BIKING, new ArrayList<Provider>());
			mList.put(TransportMode.TRANSIT, new ArrayList<Provider>());
			mList.put(TransportMode.TAXI, new ArrayList<Provider>());
			mList.put(TransportMode.RIDESHARE, new ArrayList<Provider>());

			if (config != null){
				for (Provider provider : config.providers){
					// A provider's transport mode must be one of the six keys put above, because
					// get returns null for any other mode and add would then throw.
					mList.get(provider.getTransportMode()).add(provider);
				}
			} else {
				// With no configuration, every group stays empty, so groups render without arrows
				// and have no children.
				Log.d("provider Prefs", "null config");
			}
		}
		
		@Override
		public int getGroupCount()
		{
			return mList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return mList.get(mGroups[groupPosition]).size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return mGroups[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return mList.get(getGroup(groupPosition)).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			// Group ids come from the mode's own value and child ids come from the provider id's
			// hash. This keeps ids tied to content rather than position, which is what
			// hasStableIds promises.
			return mGroups[groupPosition].getValue();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			Provider item = (Provider) getChild(groupPosition, childPosition);
			return item.id.hashCode();
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflator = getActivity().getLayoutInflater();
				convertView = inflator.inflate(R.layout.listrow_group, null);
			}
			
			TransportMode mode = (TransportMode) getGroup(groupPosition);
			
			((TextView) convertView.findViewById(R.id.textView1)).setText(mode.getDisplayName());
			
			CheckedTextView t = ((CheckedTextView) convertView.findViewById(R.id.textView1));
			// The child count decides whether to draw an arrow at all. An empty group gets
			// resource 0, meaning no drawable, so it looks unexpandable.
			int n = getChildrenCount(groupPosition);
			 
			t.setChecked(isExpanded);
			 
			t.setTextColor(convertView.getResources().getColor(TransportMode.getColor(mode)));
			// For a group with children, the arrow points down when expanded and right when
			// collapsed. The resource is set on every bind so a recycled row never shows a stale
			// arrow.
			t.setCompoundDrawablesWithIntrinsicBounds(0, 0, (n > 0 ? (isExpanded ? R.drawable.ic_green_arrow_down : R.drawable.ic_green_arrow_right): 0), 0);
			 
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent)
		{
			final Provider provider = (Provider) getChild(groupPosition, childPosition);

			if (convertView == null)
			{
				LayoutInflater inflator = getActivity().getLayoutInflater();
				convertView = inflator.inflate(R.layout.rideoption, null);
			}
			
			TextView view = (TextView) convertView.findViewById(R.id.label);
			view.setText(provider.getName());
			
			if (provider.iconBitmap != null)
			{
			    view.setCompoundDrawablesWithIntrinsicBounds(
			            new BitmapDrawable(getResources(), provider.iconBitmap), null, null, null);
			}
			else
			{
			    // A recycled row must not keep the previous provider's icon.
			    view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			final TriStateButton triStateButton = (TriStateButton) convertView.findViewById(R.id.button);
			
			// Setting a new listener on every bind replaces the one from a recycled row, so a
			// click always reports the provider currently shown in that row.
			triStateButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    triStateButton.clicked();
                    // clicked() runs before getState(), so the reported state is whatever
                    // clicked() left the button in.
                    preferenceChanged(provider, triStateButton.getState());
                }
			    
			});
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			// Child rows are not selectable; the only interaction on a provider row is its
			// TriStateButton.
			return false;
		}

        /**
         * Sends one analytics event for the new state, with the provider name embedded in both the
         * action and the label, for example "RidePreferences_UserSetPreferenceForXToNeutral" for a
         * provider named X. This method only sends the event; it stores nothing. A state other
         * than the three checked sends nothing.
         */
        private void preferenceChanged(Provider provider, TriStateButton.State state) {

            if (state == TriStateButton.State.UNPREFERRED){
                mTracker.send(MapBuilder.createEvent("Ride Preferences Action",
                        String.format("RidePreferences_UserSetPreferenceFor%sToUnpreferred", provider.getName()),
                        String.format("user set preference for %s to unpreferred.", provider.getName()),
                        null).build());
            }
            if (state == TriStateButton.State.NEUTRAL){
                mTracker.send(MapBuilder.createEvent("Ride Preferences Action",
                        String.format("RidePreferences_UserSetPreferenceFor%sToNeutral", provider.getName()),
                        String.format("user set preference for %s to neutral.", provider.getName()),
                        null).build());
            }
            if (state == TriStateButton.State.PREFERRED){
                mTracker.send(MapBuilder.createEvent("Ride Preferences Action",
                        String.format("RidePreferences_UserSetPreferenceFor%sToPreferred", provider.getName()),
                        String.format("user set preference for %s to preferred.", provider.getName()),
                        null).build());
            }

        }
	}

}
