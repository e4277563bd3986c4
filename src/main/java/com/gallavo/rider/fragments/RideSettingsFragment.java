/*
 * Shows ride settings as a single flat list of groups. Each group starts with a header row holding
 * a boolean toggle, followed by rows for that group's child settings. Toggling a header saves it
 * and refreshes the list, so children are drawn enabled or greyed out according to their parent.
 * Boolean children use a switch. String children open a spinner dialog, editSpinnerValue, which
 * stores a distance as "<n> mi." and refreshes the list through mAdapter. The fragment goes full
 * screen in onStart and back to all buttons in onStop.
 */
package com.gallavo.rider.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gallavo.rider.activities.MainActivity;
import com.gallavo.settings.AppSettings;
import com.gallavo.settings.BooleanSetting;
import com.gallavo.settings.Setting;
import com.gallavo.settings.StringSetting;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Small fragment which is used to manage the list of ride settings
 */
public class RideSettingsFragment extends BaseFragment
{
	/**
	 * Kept as a field so the dialog in editSpinnerValue can refresh the list after saving a new
	 * value.
	 */
	private RideSettingsAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mAdapter = new RideSettingsAdapter();
		
		View root = inflater.inflate(R.layout.fragment_ridesettings, container, false);
	    
		ListView list = (ListView) root.findViewById(R.id.settings);
		list.setAdapter(mAdapter);

		root.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});

		return root;
	}

	@Override
	public void onStart()
	{
	    super.onStart();
		((MainActivity)getActivity()).setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		((MainActivity)getActivity()).setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);
	}
	
	/**
	 * Pairs a parent setting with the child settings shown beneath it. The parent must be a
	 * BooleanSetting, because isEnabled and the group row in getView both cast it.
	 */
	class SettingsGroup{
		Setting mParent;
		ArrayList<Setting> mChildren;
		
		SettingsGroup(Setting parent){
			this.mParent = parent;
			this.mChildren = new ArrayList<Setting>();
		}
		void add(Setting setting){
			mChildren.add(setting);
		}
		
		int size(){
			return mChildren.size();
		}
		
		boolean isEnabled(){
			BooleanSetting setting = (BooleanSetting) mParent; 
			return setting.getValue();
		}
	}
	
	class RideSettingsAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		ArrayList<SettingsGroup> mSettings;
		
		RideSettingsAdapter() {
			mInflater = RideSettingsFragment.this.getActivity().getLayoutInflater();

			// Each group row is a parent toggle setting; its child settings are listed beneath it.
			HashMap<String, Setting> prefs = AppSettings.getSettings(getActivity(), AppSettings.SettingKind.RIDE_PREFS);
			
			mSettings = new ArrayList<SettingsGroup>();

			// prefs.get returns null for an absent key, so each key used here must exist in the
			// RIDE_PREFS settings. The order of the add calls is the order of the rows.
			SettingsGroup transitSettings = new SettingsGroup(prefs.get("ridesettings.global.transit"));
			transitSettings.add(prefs.get("ridesettings.global.transit.max_distance_to_ride"));
			transitSettings.add(prefs.get("ridesettings.global.transit.max_trip_distance"));
			transitSettings.add(prefs.get("ridesettings.global.transit.notify_arriving_stop"));
			transitSettings.add(prefs.get("ridesettings.global.transit.notify_leave_for_stop"));
			transitSettings.add(prefs.get("ridesettings.global.transit.notify_transit_leaving"));
			mSettings.add(transitSettings);
			
			SettingsGroup drivingSettings = new SettingsGroup(prefs.get("ridesettings.global.driving"));			
            drivingSettings.add(prefs.get("ridesettings.global.driving.max_distance_to_ride"));
            drivingSettings.add(prefs.get("ridesettings.global.driving.notify_ride_accepted"));
            drivingSettings.add(prefs.get("ridesettings.global.driving.notify_car2go_charged"));
			mSettings.add(drivingSettings);
		}

		@Override
		public int getCount()
		{
			// One row per group header plus one per child; with the groups built above that is 2 +
			// 5 + 3 = 10 rows.
			int n = mSettings.size();
			for(SettingsGroup group : mSettings){
				n+=group.size();
			}
			
			return n;
		}

		@Override
		public Object getItem(int position)
		{
		    // Walks the groups, with idx holding the flat position of the current group's header.
		    // For example, position 8 is not 0 (the transit header), then idx becomes 1, and 5 + 1
		    // > 8 fails, so idx becomes 6. It is not 6 (the driving header), then idx becomes 7,
		    // and 3 + 7 > 8 holds, so it returns driving child 8 - 7 = 1, notify_ride_accepted.
		    // Positions past the last row return null.
		    int idx = 0;
			for(SettingsGroup group : mSettings){
				if(idx == position){
					return group;
				}
				idx++;
				
				if(group.size() + idx > position){
					int pos = position - idx;
					return group.mChildren.get(pos);
				}
				idx+=group.size();
			}
			
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			Object x = getItem(position);
			// A header row takes its id from its parent setting, so headers and children share one
			// id space through Setting.getId().
			if (x instanceof SettingsGroup){
				return ((SettingsGroup)x).mParent.getId();
			} else {
				return ((Setting)x).getId();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Resources res = RideSettingsFragment.this.getResources();
			
			Object x = getItem(position);
			
			// convertView is ignored and a fresh layout is inflated on each call, because one list
			// mixes three row layouts. Group rows are checked first, so a parent BooleanSetting
			// never falls into the child switch branch.
			if(x instanceof SettingsGroup){
				convertView = mInflater.inflate(R.layout.ridesettings_group, null);
				
				final BooleanSetting setting = (BooleanSetting) ((SettingsGroup)x).mParent;
				
				TextView text = (TextView) convertView.findViewById(R.id.group_label);
				text.setText(setting.getTitle());
				
				final ToggleButton button = (ToggleButton) convertView.findViewById(R.id.toggle_button);
				// The state is set before the listener is attached, and the view is freshly
				// inflated with no listener yet, so showing the stored value does not trigger a
				// save.
				button.setChecked(setting.getValue());

				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
					    setting.setValue(isChecked);
					    setting.save();

						// Redraws every row so the children pick up the new enabled or greyed
						// state from isEnabled.
						notifyDataSetChanged();
					}
				});
				
				
			}
			else if(x instanceof BooleanSetting){
				convertView = mInflater.inflate(R.layout.ridesettings_switch, null);
				
				final BooleanSetting setting = (BooleanSetting) x;
				
				// Finds the owning group by searching for this child, so it relies on every child
				// row's setting being listed in some group's children.
				SettingsGroup group = getGroup(setting);
				
				TextView label = (TextView) convertView.findViewById(R.id.label);
				label.setText(setting.getTitle());
				
				Switch action = (Switch) convertView.findViewById(R.id.switch_button);
				action.setChecked(setting.getValue());
				
				action.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
					    setting.setValue(isChecked);
					    setting.save();
					}
					
				});

				// Children follow their parent toggle: they are green and usable when the parent
				// is on, and grey and disabled when it is off.
				if(group.isEnabled()){
					label.setTextColor(res.getColor(R.color.dark_green));
					action.setEnabled(true);
				}
				else{
					label.setTextColor(res.getColor(R.color.medium_gray));
					action.setEnabled(false);
				}
			}
			else if (x instanceof StringSetting){
				convertView = mInflater.inflate(R.layout.ridesettings_text, null);
				final StringSetting setting = (StringSetting) x;
				
				TextView label = (TextView) convertView.findViewById(R.id.label);
				label.setText(setting.getTitle());
				
				TextView button = (TextView) convertView.findViewById(R.id.text_button);
				button.setText(setting.getValue());

				SettingsGroup group = getGroup(setting);

                // The click listener is attached only when the group is enabled. Because each row
                // is newly inflated, a disabled row has no listener at all.
                if(group.isEnabled()){
                	label.setTextColor(res.getColor(R.color.dark_green));
                	button.setTextColor(res.getColor(R.color.dark_green));

                    button.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view)
                        {
                            // Offers 0 through 200 miles.
                            editSpinnerValue(setting, 0, 200);
                        }
                    });
                }
                else{
                	label.setTextColor(res.getColor(R.color.medium_gray));
                	button.setTextColor(res.getColor(R.color.medium_gray));
                }
                
			}

			return convertView;
		}

		/**
		 * A linear search that uses equals through contains. It returns null for a setting in no
		 * group, such as a parent setting.
		 */
		private SettingsGroup getGroup(Setting setting)
		{
			for(SettingsGroup group : mSettings){
				if(group.mChildren.contains(setting)){
					return group;
				}
			}
			
			return null;
		}
	}
	
	// Lets the user pick a distance in miles from a spinner and stores it as "<n> mi."
	private void editSpinnerValue(final StringSetting value, int start, int end)
	{
		final Activity act = getActivity();
		View popContent = act.getLayoutInflater().inflate(R.layout.spinner_editor, null);
		final Spinner spinner = (Spinner)popContent.findViewById(R.id.spinner);
		
		ArrayList<String> theValues = new ArrayList<String>();
		int  currValue = 0;
		try
		{
		    // Reads the number before the first space, so "25 mi." gives 25. A value with no space
		    // makes substring(0, -1) throw, and the same happens with a null value or a
		    // non-number; each of these falls back to 0.
		    String curr = value.getValue(); 
		    int posSpace = curr.indexOf(" ");
		    currValue = Integer.parseInt(curr.substring(0, posSpace));
		}
		catch (Exception e)
		{
		    currValue = 0;
		}
		for (int i = start; i <= end; i++)
		{
		    // Entry i - start holds "i miles"; with start 0 the entry at index k is "k miles".
		    theValues.add(String.format("%d miles", i));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (act, android.R.layout.simple_spinner_item, theValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// The parsed number is used directly as the list index. This lines up with "n miles" when
		// start is 0, as in the only call shown.
		spinner.setSelection(currValue);
        
        AlertDialog.Builder alert = new AlertDialog.Builder(act);
        alert.setView(popContent).setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int whichButton)
        	{
        	    String newvalue = (String) spinner.getSelectedItem();
        	    int spacePos = newvalue.indexOf(" ");
            	    
        	    // Converts the spinner text to the stored form by keeping the number and swapping
        	    // the unit, so "42 miles" becomes "42 mi.".
        	    newvalue = newvalue.substring(0, spacePos) + " mi.";
        	    
        	    value.setValue(newvalue);
        	    value.save();
			    dialog.dismiss();
        	    // Refreshes the list so the row shows the newly saved distance.
        	    mAdapter.notifyDataSetChanged();
        	}
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
                dialog.dismiss();
            }
        });
         
        alert.show();
	}
}
