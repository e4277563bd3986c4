/*
 * Shows the global notification settings (active, vibrate, lights) as switches in a list and saves
 * each change as soon as it is made. onCreateView inflates a layout holding a ListView and
 * attaches the inner adapter, which looks up the three settings in AppSettings by key. Toggling
 * the "active" switch sets the enabled state of the other two rows and redraws the list. While
 * started, the fragment puts the host MainActivity into full-screen mode, and it restores all
 * buttons when it stops.
 */
package com.gallavo.rider.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.gallavo.rider.activities.MainActivity;
import com.gallavo.settings.AppSettings;
import com.gallavo.settings.BooleanSetting;
import com.gallavo.settings.Setting;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalNotificationsSettingsFragment extends Fragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.fragment_settings, container, false);

		ListView lv = (ListView) root.findViewById(R.id.settings);
		lv.setAdapter(new NotificationsSettingsAdapter());

		return root;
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

	class NotificationsSettingsAdapter extends BaseAdapter {
		ArrayList<Setting> mSettings;

		NotificationsSettingsAdapter() {
			// getItemId and getView use each entry directly, so all three keys must be present in
			// the NOTIFICATION_PREFS map. List order here is the row order.
			HashMap<String, Setting> notificationSettings = AppSettings.getSettings(getActivity(),
					AppSettings.SettingKind.NOTIFICATION_PREFS);
			mSettings = new ArrayList<>();
			mSettings.add(notificationSettings.get("notifications.global.active"));
			mSettings.add(notificationSettings.get("notifications.global.vibrate"));
			mSettings.add(notificationSettings.get("notifications.global.lights"));
		}

		@Override
		public int getCount() {
			return mSettings.size();
		}

		@Override
		public long getItemId(int position) {
			return mSettings.get(position).getId();
		}

		@Override
		public Object getItem(int position) {
			return mSettings.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Setting setting = (Setting) getItem(position);
			TextView title;
			if (setting instanceof BooleanSetting) {
				// Only BooleanSetting rows are drawn. A fresh row is inflated on every call
				// instead of reusing convertView, so a listener from another position never
				// carries over.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.settings_checkbox_item, null);

				title = (TextView) convertView.findViewById(R.id.title);
				title.setText(setting.getTitle());
				Switch cb = (Switch) convertView.findViewById(R.id.control);
				cb.setText(setting.getDescription());
				// The cast requires the value of every BooleanSetting to be a Boolean.
				cb.setChecked((Boolean) setting.getValue());
				cb.setEnabled(setting.isEnabled());
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton view, boolean isChecked) {
						setting.setValue(isChecked);
						setting.save();
						// The master switch drives the others. For example, turning "active" off
						// disables vibrate and lights, and notifyDataSetChanged rebuilds the rows
						// so the new enabled state is drawn.
						if (setting.getKey().equals("notifications.global.active")) {

							for (Setting s : mSettings) {
								if (s != setting) {
									s.setEnabled(isChecked);
								}
							}

							notifyDataSetChanged();
						}
					}
				});
			}

			return convertView;
		}
	}
}
