/*
 * Loads upcoming calendar events that have a location and pages them by day, with one
 * CalendarDayFragment per date. Loading runs in two steps. The calendar loader fetches the visible
 * calendars' ids, and onLoadFinished then starts the events loader with those ids in its
 * arguments. The resulting rows become Event objects, grouped by their "d MMM" start date in
 * CalendarPageAdapter. When no event with a location is found, the fragment dismisses itself,
 * first showing a dialog if the "user_action" argument was set. Event is Parcelable so that each
 * day's list can travel in its page fragment's arguments.
 */
package com.gallavo.rider.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.rider.activities.MainActivity;
import com.ridescoutapp.android.gallavo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CalendarEventsFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private View mRoot;
	private CalendarPageAdapter mPageAdapter;
	private SimpleDateFormat mDateFormat;
	/**
	 * The loader ids tell onCreateLoader and onLoadFinished which of the two loading steps is
	 * running.
	 */
	private static final int CALENDAR_LOADER = 0;
	private static final int EVENTS_LOADER = 1;
	/**
	 * Set in onStart from the "user_action" argument; it decides whether an empty result shows a
	 * dialog or closes silently.
	 */
	private boolean mUserActionOpenedFragment = false;
	private Handler mHandler;
	private EasyTracker mTracker;

	static final String[] CALENDAR_EVENT_PROJECTION = new String[] {
			CalendarContract.Calendars._ID, // 0
			CalendarContract.Calendars.ACCOUNT_NAME, // 1
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 2
			CalendarContract.Calendars.OWNER_ACCOUNT // 3
	};

	static final String[] EVENTS_PROJECTION = new String[] {
			CalendarContract.Events._ID, // 0
			CalendarContract.Events.ACCOUNT_NAME, // 1
			CalendarContract.Events.CALENDAR_ID, // 2
			CalendarContract.Events.DESCRIPTION, // 3
			CalendarContract.Events.DTSTART, // 4
			CalendarContract.Events.DTEND, // 5
			CalendarContract.Events.EVENT_LOCATION, // 6
			CalendarContract.Events.TITLE, // 7
	};

	// The indices for the projection array above.
	private static final int CALENDAR_EVENT_PROJECTION_ID_INDEX = 0;
	private static final int EVENTS_PROJECTION_ID_INDEX = 0;
	private static final int EVENTS_PROJECTION_ACCOUNT_NAME_INDEX = 1;
	private static final int EVENTS_PROJECTION_CALENDAR_ID_INDEX = 2;
	private static final int EVENTS_PROJECTION_DESCRIPTION_INDEX = 3;
	private static final int EVENTS_PROJECTION_DTSTART_INDEX = 4;
	private static final int EVENTS_PROJECTION_DTEND_INDEX = 5;
	private static final int EVENTS_PROJECTION_EVENT_LOCATION_INDEX = 6;
	private static final int EVENTS_PROJECTION_TITLE_INDEX = 7;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		mHandler = new Handler();

		mRoot = inflater.inflate(R.layout.fragment_calendar_view, container,
				false);

		// Serves as both the grouping key and the page title; dates with the same day and month in
		// different years share one key.
		mDateFormat = new SimpleDateFormat("d MMM");

		mPageAdapter = new CalendarPageAdapter(getFragmentManager());
		((ViewPager) mRoot.findViewById(R.id.view_pager))
				.setAdapter(mPageAdapter);

		mTracker = EasyTracker.getInstance(getActivity());
		// "&cd" is the Analytics screen-name field, so this hit and later ones from this tracker
		// carry "Calendar View".
		mTracker.set("&cd", "Calendar View");
		mTracker.send(MapBuilder.createEvent("Screen Loaded", "CalendarScreen_Loaded", "calendar events screen loaded.", null).build());	
		
		return mRoot;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// Shown when either loader is created and hidden only when the events load finishes.
		showProgress(true);
		if (id == CALENDAR_LOADER) {
			if (mPageAdapter != null) {
				// A fresh calendar load clears the pages so that days from an earlier load do not
				// remain.
				mPageAdapter.reset();
			}
			// Retrieve all enabled calendars that the user has from the device
			loader = new CursorLoader(getActivity(), CalendarContract.Calendars.CONTENT_URI,
					CALENDAR_EVENT_PROJECTION, CalendarContract.Calendars.VISIBLE
							+ " = 1", null, CalendarContract.Calendars._ID + " ASC");

		} else if (id == EVENTS_LOADER) {
			// get all events after today and after now for all calendars. We
			// want to add "upcoming" events.
			String arg = CalendarContract.Events.CALENDAR_ID + " IN (";
			// For example, ids {"1", "4"} give "calendar_id IN (1, 4) AND (dtstart > now)", where
			// now is the current time in epoch milliseconds.
			final String[] calendar_ids = args.getStringArray("account_ids");
			for (int i = 0; i < calendar_ids.length; i++) {
				arg = arg + calendar_ids[i];
				if (i < calendar_ids.length - 1) {
					arg = arg + ", ";
				}
			}
			Date now = new Date();
			arg = arg + ") AND (" + CalendarContract.Events.DTSTART + " > " + now.getTime()
					+ ")";
			loader = new CursorLoader(getActivity(), CalendarContract.Events.CONTENT_URI,
					EVENTS_PROJECTION, arg, null, CalendarContract.Events.DTSTART + " ASC");
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == CALENDAR_LOADER) {

			// The array is sized to the row count and filled in cursor order, which is ascending
			// _ID.
			String calendar_ids[] = new String[data == null ? 0 : data.getCount()];
			int i = 0;
			if (data != null && data.moveToFirst()) {
				do {
					calendar_ids[i++] = data.getString(CALENDAR_EVENT_PROJECTION_ID_INDEX);
				} while (data.moveToNext());
			}
			final Bundle args = new Bundle();
			args.putStringArray("account_ids", calendar_ids);
			// initLoader reuses an existing loader with this id and then ignores the new
			// arguments; only the first call builds the query from these ids.
			getLoaderManager().initLoader(EVENTS_LOADER, args, this);
		} else if (loader.getId() == EVENTS_LOADER) {
			showProgress(false);
			// A reload delivers every event again, so the pages are rebuilt from this cursor.
			mPageAdapter.reset();
			if (data != null && data.moveToFirst()) {
				do {
					// Rows whose location is null or empty are skipped, so only events with a
					// location get pages.
					if (!TextUtils.isEmpty(data
							.getString(EVENTS_PROJECTION_EVENT_LOCATION_INDEX))) {
						mPageAdapter.addItem(new Event(data));
					}
				} while (data.moveToNext());
			}
			mPageAdapter.notifyDataSetChanged();

			// An empty pager means no event with a location was found, so the fragment closes.
			if (mPageAdapter.getCount() == 0) {
				if (mUserActionOpenedFragment) {
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getActivity())
							.setTitle("No valid events")
							.setMessage(
									"None of your calendar events have a location attached to them.")
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											dismiss();
										}
									});
					builder.show();
				} else {
					// The dismissal is posted so that it runs after onLoadFinished has returned,
					// outside the loader callback.
					mHandler.post(new Runnable() {	
						public void run() {
							dismiss();
						}	
					});
				}
			}
		}
	}

	private void showProgress(boolean show) {
		mRoot.findViewById(R.id.progress_bar).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Fields are package-private so that CalendarDayFragment can read and edit them directly, for
	 * example when the user retypes mEventLocation.
	 */
	public static class Event implements Parcelable {
		long mId;
		String mAccountName;
		long mCalendarId;
		String mDescription;
		java.util.Date mDtStart;
		java.util.Date mDtEnd;
		String mEventLocation;
		String mTitle;

		/**
		 * Columns are read by the EVENTS_PROJECTION indices, so the cursor must come from a query
		 * that uses that projection.
		 */
		public Event(Cursor data) {
			mId = data.getLong(EVENTS_PROJECTION_ID_INDEX);
			mAccountName = data.getString(EVENTS_PROJECTION_ACCOUNT_NAME_INDEX);
			mCalendarId = data.getLong(EVENTS_PROJECTION_CALENDAR_ID_INDEX);
			mDescription = data.getString(EVENTS_PROJECTION_DESCRIPTION_INDEX);
			mDtStart = new java.util.Date(
					data.getLong(EVENTS_PROJECTION_DTSTART_INDEX));
			mDtEnd = new java.util.Date(
					data.getLong(EVENTS_PROJECTION_DTEND_INDEX));
			mEventLocation = data
					.getString(EVENTS_PROJECTION_EVENT_LOCATION_INDEX);
			mTitle = data.getString(EVENTS_PROJECTION_TITLE_INDEX);
		}

		public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {

			@Override
			public Event createFromParcel(Parcel source) {
				return new Event(source);
			}

			@Override
			public Event[] newArray(int size) {
				return new Event[size];
			}
		};

		/**
		 * Reads the fields in exactly the order writeToParcel writes them; a change to one side
		 * needs the same change on the other.
		 */
		private Event(Parcel source) {
			mId = source.readLong();
			mAccountName = source.readString();
			mCalendarId = source.readLong();
			mDescription = source.readString();
			mDtStart = new java.util.Date(source.readLong());
			mDtEnd = new java.util.Date(source.readLong());
			mEventLocation = source.readString();
			mTitle = source.readString();
		}

		public java.util.Date getStart() {
			return mDtStart;
		}

		public java.util.Date getEnd() {
			return mDtEnd;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getLocation() {
			return mEventLocation;
		}

		@Override
		public boolean equals(Object o) {
			// Two events are equal when they share a calendar row id, whatever their other fields;
			// CalendarEventsAdapter.build relies on this to drop duplicates.
			return o != null && o instanceof Event && ((Event) o).mId == mId;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mId);
			dest.writeString(mAccountName);
			dest.writeLong(mCalendarId);
			dest.writeString(mDescription);
			dest.writeLong(mDtStart.getTime());
			dest.writeLong(mDtEnd.getTime());
			dest.writeString(mEventLocation);
			dest.writeString(mTitle);
		}
	}

	/**
	 * Starts the calendar loader, which chains into the events loader. The screen mode set here is
	 * put back in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Bundle b = getArguments();
		mUserActionOpenedFragment = b != null && b.getBoolean("user_action");
		((MainActivity) getActivity())
				.setFullScreen(MainActivity.SCREENMODE.NAVIGATION_BUTTONS);
		
		getLoaderManager().initLoader(CALENDAR_LOADER, null, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		((MainActivity) getActivity())
				.setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);
	}

	/**
	 * Each resume attaches a fresh, empty page adapter and then asks again for the calendar
	 * loader; any RuntimeException from this setup is ignored.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			mPageAdapter = new CalendarPageAdapter(getFragmentManager());
			((ViewPager) mRoot.findViewById(R.id.view_pager))
					.setAdapter(mPageAdapter);

			getLoaderManager().initLoader(CALENDAR_LOADER, null, this);
		} catch (RuntimeException re) {
		}
	}
	
	private class CalendarPageAdapter extends FragmentPagerAdapter {

		/**
		 * Maps a "d MMM" key to that day's events. mDates keeps the keys in insertion order, which
		 * a HashMap does not, so pages follow the ascending DTSTART order of the query.
		 */
		HashMap<String, ArrayList<Event>> mEventsByDate = new HashMap<String, ArrayList<Event>>();
		ArrayList<String> mDates = new ArrayList<String>();

		private CalendarPageAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
		}

		/**
		 * Builds a new day fragment whose arguments hold that date's event list.
		 */
		public Fragment getItem(int position) {
			return CalendarDayFragment.newInstance(mEventsByDate.get(mDates
					.get(position)));
		}

		public int getCount() {
			return mDates.size();
		}

		void reset() {
			mEventsByDate.clear();
			mDates.clear();
		}

		public CharSequence getPageTitle(int position) {
			return mDates.get(position);
		}

		/**
		 * For example, two events on 4 Mar and one on 5 Mar give mDates ["4 Mar", "5 Mar"], with
		 * "4 Mar" mapped to two events.
		 */
		void addItem(Event event) {
			String date = mDateFormat.format(event.mDtStart);
			ArrayList<Event> events = mEventsByDate.get(date);
			if (events == null) {
				events = new ArrayList<CalendarEventsFragment.Event>();
				mEventsByDate.put(date, events);
				mDates.add(date);
			}
			events.add(event);
		}
	}
}
