/*
 * Shows the schedule of one Transit as a list, with its real-time predictions first and then its
 * next departures as returned by ProviderRideInfoWindow.sortTimes. setTransit stores the transit
 * and, once the view exists, has the inner adapter reload. The adapter's notifyDataSetChanged
 * override rebuilds both lists from the stored transit on each call, so onStart refreshes the
 * times as well. onStart puts the activity in full screen and keeps the previous mode, which
 * onStop gives back. Tapping the header dismisses the fragment.
 */
package com.gallavo.rider.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.model.Provider;
import com.gallavo.model.transit.RealTime;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.ui.widgets.ProviderRideInfoWindow;
import com.ridescoutapp.android.gallavo.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TransitScheduleFragment extends BaseFragment
{
	/**
	 * Created in onCreateView, so it is null before the view exists; setTransit and onStart both
	 * check for that.
	 */
	private TransitScheduleAdapter mAdapter;
	private Transit mTransit;
	/**
	 * Screen mode returned by setFullScreen in onStart, passed back in onStop so the activity
	 * returns to the mode it had before.
	 */
	private MainActivity.SCREENMODE mLastMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater.inflate(R.layout.fragment_transit_schedule, container, false);

		// Built here because its constructor needs the attached activity's layout inflater.
		mAdapter = new TransitScheduleAdapter();
		((ListView) v.findViewById(R.id.transit_schedule_list)).setAdapter(mAdapter);

		v.findViewById(R.id.transit_schedule_header).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		return v;
	}

	public void setTransit(Transit t)
	{
		mTransit = t;

		// Before the view exists the transit is only stored; onStart loads it later through
		// notifyDataSetChanged.
		if (mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		mLastMode = ((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);

		if (mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop()
	{
		((MainActivity) getActivity()).setFullScreen(mLastMode);
		super.onStop();
	}

	// adapter for the Transit schedule, real time entries first, then next departures
	class TransitScheduleAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ArrayList<RealTime> mRealTime;
		private ArrayList<ProviderRideInfoWindow.RouteTime> mRouteTimes;
		private NumberFormat mFormatter;

		public TransitScheduleAdapter()
		{
			super();
			mInflater = getActivity().getLayoutInflater();
			// Currency format of the default locale, used for fare prices.
			mFormatter = NumberFormat.getCurrencyInstance();
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Both lists are re-read on every call, with next departures counted from the current
			// time, so calling this again also brings the departures up to date.
			if (mTransit != null)
			{
				mRealTime = mTransit.getRealTimeSchedule();
				mRouteTimes = ProviderRideInfoWindow.sortTimes(mTransit.getNextDeparture(System.currentTimeMillis()));
			}
			else
			{
				mRealTime = null;
				mRouteTimes = null;
			}

			super.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			int count = 0;

			// Rows are the two lists joined: 2 real-time entries and 3 departures give 5 rows;
			// with no transit there are none.
			if (mTransit != null)
			{
				if (mRealTime != null)
				{
					count += mRealTime.size();
				}

				if (mRouteTimes != null)
				{
					count += mRouteTimes.size();
				}
			}

			return count;
		}

		@Override
		public Object getItem(int pos)
		{
			if (mRealTime != null)
			{
				if (mRealTime.size() > pos)
				{
					return mRealTime.get(pos);
				}
				// Shifts the position into the second list: with 2 real-time entries, position 3
				// becomes index 1 of mRouteTimes.
				pos -= mRealTime.size();
			}

			if ((mRouteTimes != null) && (mRouteTimes.size() > pos))
			{
				return mRouteTimes.get(pos);
			}

			return null;
		}

		@Override
		public long getItemId(int position)
		{
			Object o = getItem(position);
			// The item's hash code serves as its id; a position past both lists gives 0.
			return (o == null) ? 0 : o.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Object o = getItem(position);

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.transit_schedule_item, null);
			}

			ImageView image = (ImageView) convertView.findViewById(R.id.transit_icon);

			if (mTransit != null)
			{
				Provider p = mTransit.getProvider();

				// A provider bitmap wins; without one the transit's own icon resource is used if
				// it is nonzero, and with no transit a generic transit icon is shown.
				if ((p == null) || (p.iconBitmap == null))
				{
					if (mTransit.getIcon() != 0)
					{
						image.setImageResource(mTransit.getIcon());
					}
				}
				else
				{
					image.setImageBitmap(p.iconBitmap);
				}
			}
			else
			{
				image.setImageResource(R.drawable.ic_transit_icon);
			}

			TextView top = (TextView) convertView.findViewById(R.id.transit_route_name);
			TextView bottom = (TextView) convertView.findViewById(R.id.transit_time_headsign);
			TextView price = (TextView) convertView.findViewById(R.id.transit_price);
			// Rows are recycled, so the texts and price are cleared first; otherwise a reused view
			// would keep the values of its previous item.
			top.setText("");
			bottom.setText("");
			price.setText("");
			price.setVisibility(View.GONE);

			if (o != null)
			{
				if (o instanceof RealTime)
				{
					RealTime r = (RealTime) o;
					// With no prediction for this transit the row stays blank.
					RealTime.Prediction p = r.getPrediction(mTransit);

					if (p != null)
					{
						top.setText(String.format("%s: %s", p.routeId, p.summary));
						bottom.setText(String.format("%s (realtime)", p.getTime()));
					}
				}
				else if (o instanceof ProviderRideInfoWindow.RouteTime)
				{
					ProviderRideInfoWindow.RouteTime rt = (ProviderRideInfoWindow.RouteTime) o;
					top.setText(String.format("%s: %s", rt.getRoute().route.shortName, rt.getRoute().route.longName));
					bottom.setText(String.format("%s, %s", rt.getTime(), rt.getRoute().headsign));

					// The price shows only when the route has fare attributes, formatted as
					// currency.
					if (rt.getRoute().fareAttributes != null)
					{
						price.setVisibility(View.VISIBLE);
						price.setText(mFormatter.format(rt.getRoute().fareAttributes.price));
					}
				}

				// A marquee only scrolls while its view is selected, so long route names scroll
				// instead of being cut off.
				top.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				top.setSelected(true);

				bottom.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				bottom.setSelected(true);
			}

			return convertView;
		}
	}
}
