/*
 * Shows one day's calendar events as a list and, when a row is tapped, turns the event's location
 * text into coordinates and posts a start and an end on the event bus. A tap starts a background
 * thread that gets place predictions for the location text. It geocodes those predictions, or the
 * raw text when none remain, and reverse geocodes the cached position, then returns to the main
 * thread through mHandler. The navigateTo overloads then wait for a single fix if no cached
 * address was found. They ask the user to pick among several places or to retype an unresolved
 * location, and finally post the bus events.
 */
package com.gallavo.rider.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.gallavo.model.google.places.Prediction;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.adapters.PlacesAutoCompleteAdapter;
import com.gallavo.rider.events.StartEndSelectedEvent;
import com.gallavo.rider.events.StartEndSelectedEvent.Action;
import com.gallavo.rider.fragments.CalendarEventsFragment.Event;
import com.gallavo.util.BusProvider;
import com.ridescoutapp.android.gallavo.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CalendarDayFragment extends Fragment {

	private View mRoot;
	/**
	 * Short time style in the default locale, built once in the constructor and used by every row
	 * to show the event's start time.
	 */
	private DateFormat mTimeFormat;
	private CalendarEventsAdapter mAdapter;
	/**
	 * Created in onCreateView, which runs on the main thread; the background threads post their
	 * results through it so that dialogs and bus posts happen on the main thread.
	 */
	private Handler mHandler;
	private EasyTracker mTracker;

	/**
	 * The list is stored in the arguments bundle under "events", the same key onCreateView reads,
	 * so the fragment can be rebuilt from its arguments.
	 */
	public static CalendarDayFragment newInstance(ArrayList<Event> events) {
		CalendarDayFragment cf = new CalendarDayFragment();
		Bundle b = new Bundle();
		b.putParcelableArrayList("events", events);
		cf.setArguments(b);
		return cf;
	}

	/**
	 * Fragments need a public no-argument constructor, so the only setup done here is the time
	 * format.
	 */
	public CalendarDayFragment() {
		mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mHandler = new Handler();
		mTracker = EasyTracker.getInstance(getActivity());
		mRoot = inflater.inflate(R.layout.fragment_calendar_events, null);
		ArrayList<Event> events = null;
		Bundle b = getArguments();
		if (b != null) {
			events = b.getParcelableArrayList("events");
		}

		// No arguments or no "events" entry gives an empty list, so the adapter never holds a null
		// list.
		if (events == null)
			events = new ArrayList<Event>();
		mAdapter = new CalendarEventsAdapter(events);
		((ListView) mRoot.findViewById(R.id.calendar_items))
				.setAdapter(mAdapter);
		return mRoot;
	}

	/**
	 * A row tap shows the bar; the navigateTo overload that takes the candidate places hides it
	 * once resolution is finished.
	 */
	private void showProgress(boolean show) {
		mRoot.findViewById(R.id.progress_bar).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter overrides notifyDataSetChanged to rebuild its de-duplicated items before the
		// list redraws.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Called on the main thread; passing a null looper to requestSingleUpdate delivers the
	 * callback on the calling thread's looper. An IllegalArgumentException from the provider
	 * lookup propagates to the caller.
	 */
	private void getCurrentLocationAsync(final Event event, final List<Address> places) {
		final Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			LocationManager locationManager = (LocationManager) activity
					.getSystemService(Context.LOCATION_SERVICE);

			locationManager.requestSingleUpdate(
					((MainActivity) activity)
							.getLocationProvider(locationManager),
					new LocationListener() {
						@Override
						public void onLocationChanged(final Location location) {
							// The fix can arrive after the fragment is detached or the activity is
							// finishing, so the check is repeated here. The geocoder blocks, so it
							// runs on a new thread and the result goes back through mHandler.
							final Activity activity = getActivity();
							if(activity != null && !activity.isFinishing()) {
								new Thread() {
									public void run() {
										Address address = getAddress(location);
										// With no address for the fix, the start is the fix itself.
										if (address == null) {
											address = new Address(Locale.getDefault());
											address.setLatitude(location.getLatitude());
											address.setLongitude(location.getLongitude());
										}
										final Address from = address;
										mHandler.post(new Runnable() {
											public void run() {
												navigateTo(from, event, places);
											}
										});
									}
								}.start();
							}
						}

						@Override
						public void onProviderDisabled(String provider) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onStatusChanged(String provider, int status,
								Bundle extras) {
						}
					}, null);
		}

	}

	/**
	 * Reads the cached fix without waiting and reverse geocodes it, so it blocks. It returns null
	 * when the activity is gone, there is no cached fix, geocoding finds nothing, or the provider
	 * is rejected with IllegalArgumentException.
	 */
	private Address getCurrentLocation() {
		final Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			LocationManager locationManager = (LocationManager) activity
					.getSystemService(Context.LOCATION_SERVICE);

			String provider = ((MainActivity) activity)
					.getLocationProvider(locationManager);

			try {
				Location lastKnown = locationManager
						.getLastKnownLocation(provider);

				return getAddress(lastKnown);
			} catch (IllegalArgumentException iae) {
			}
		}
		return null;
	}

	/**
	 * Returns the first reverse-geocoding match, or null when the activity is gone, the location
	 * is null, there are no matches, or the geocoder throws IOException.
	 */
	private Address getAddress(Location location) {
		final Activity activity = getActivity();

		if (activity == null || activity.isFinishing() || location == null)
			return null;

		try {
			Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

			List<Address> addrList = geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addrList != null && addrList.size() > 0) {
				return addrList.get(0);
			}
		} catch (IOException e) {
		}
		return null;

	}

	/**
	 * Runs one forward lookup per prediction and keeps at most its top match. Lookups that fail or
	 * find nothing are skipped, so three predictions with one IOException give two addresses. The
	 * result is empty when the activity is gone.
	 */
	private List<Address> getAddresses(ArrayList<Prediction> predictions) {
		final ArrayList<Address> addresses = new ArrayList<Address>();
		final Activity activity = getActivity();

		if (activity != null && !activity.isFinishing()) {
			Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
			for (Prediction p : predictions) {
				try {
					List<Address> addr = geocoder.getFromLocationName(
							p.description, 1);
					if (addr != null && addr.size() > 0)
						addresses.addAll(addr);
				} catch (IOException e) {
				}
			}
			return addresses;
		}
		return new ArrayList<Address>();
	}

	/**
	 * Used when no predictions remain; it takes up to three matches for the raw location text and
	 * gives an empty list on IOException.
	 */
	private List<Address> getAddresses(String eventLocation) {
		final ArrayList<Address> addresses = new ArrayList<Address>();
		final Activity activity = getActivity();

		if (activity != null && !activity.isFinishing()) {
			Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
			try {
				List<Address> addr = geocoder.getFromLocationName(eventLocation,
						3);
				if (addr != null && addr.size() > 0){
					addresses.addAll(addr);
				}
			} catch (IOException e) {
			}
			return addresses;
		}
		return new ArrayList<Address>();
	}

	/**
	 * Starts a tap's resolution chain. The network and geocoder calls block, so all of it runs on
	 * a new thread, and the results return to the main thread.
	 */
	private void navigateTo(final Event event) {
		new Thread() {
			public void run() {
				PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(
						getActivity(), 0, PlacesAutoCompleteAdapter.PREDICTIONS_TO);
				ArrayList<Prediction> predictions = adapter.autocomplete(event.mEventLocation);
				// Drops the entry returned by the adapter's getCurrentLocation, so only the
				// remaining predictions decide which lookup runs.
				predictions.remove(adapter.getCurrentLocation());

				final List<Address> places;
				// For example, two predictions lead to two geocoder lookups, one per description.
				// Zero predictions lead to a single lookup of the raw text that may return up to
				// three places.
				if(predictions.size() > 0) {
					places = getAddresses(predictions);
				} else {
					places = getAddresses(event.mEventLocation);
				}
				// The current position is reverse geocoded here too, off the main thread.
				final Address currentLocation = getCurrentLocation();
				
				// The next step can start a location request and show dialogs, so it runs on the
				// main thread.
				mHandler.post(new Runnable() {
					public void run() {
						navigateTo(event, places, currentLocation);
					}
				});
			}
		}.start();
	}

	/**
	 * Uses the address of the cached fix when there is one and otherwise waits for a single
	 * update. An IllegalArgumentException from the request is swallowed, and no navigation follows.
	 */
	private void navigateTo(final Event event, final List<Address> places, Address currentLocation) {
		if (currentLocation == null) {
			try {
				getCurrentLocationAsync(event, places);
			} catch (IllegalArgumentException iae) {
			}
		} else {
			navigateTo(currentLocation, event, places);
		}
	}

	/**
	 * Zero places opens an editable dialog. "Search Again" writes the new text into
	 * event.mEventLocation and restarts the chain from the beginning. One place navigates at once,
	 * and several places open a pick list.
	 */
	private void navigateTo(final Address from, final Event event, final List<Address> places) {
		showProgress(false);
		if (places == null || places.size() == 0) {
			AlertDialog.Builder builder;
			View layout = getActivity().getLayoutInflater().inflate(
					R.layout.event_location_dialog, null);
			
			final EditText input = (EditText) layout.findViewById(R.id.location_text);
			input.setText(event.mEventLocation);
			
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Unknown Location")
					.setView(layout)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton("Search Again",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									event.mEventLocation = input.getText().toString();
									dialog.dismiss();
									navigateTo(event);
								}
							});
			builder.show();
			
		} else if (places.size() == 1) {
			navigateTo(event, from, places.get(0));
		} else {
			// Each label joins all of an address's lines, each followed by a newline. For example,
			// "1 Main St" and "Springfield" give "1 Main St\nSpringfield\n". An address with no
			// lines gives an empty label.
			String[] locations = new String[places.size()];
			int i = 0;
			for (Address address : places) {
				StringBuilder locStr = new StringBuilder();
				for (int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
					locStr.append(address.getAddressLine(j));
					locStr.append("\n");
				}
				locations[i++] = locStr.toString();
			}

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.pick_location).setItems(locations,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mTracker.send(MapBuilder.createEvent("Calendar Event", "CalendarView_SelectedSuggestedLocation", "user selected a destination for calendar event from suggested.", null).build());
							// The labels were built in the same order as places, so which is also
							// an index into places.
							navigateTo(event, from, places.get(which));
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mTracker.send(MapBuilder.createEvent("Calendar Event", "CalendarView_SelectedCancelForLocationSuggestion", "user canceled selecting a destination for calendar event.", null).build());
							dialog.dismiss();							
						}
					});
			builder.show();
		}
	}

	/**
	 * Posts three bus events in this order: remove the end, set the start to from with its first
	 * address line, and set the end to to. The end carries the event, and its label falls back to
	 * the event's location text when the address has no first line.
	 */
	private void navigateTo(Event event, Address from, Address to) {
		BusProvider
				.getInstance()
				.post(new StartEndSelectedEvent(Action.END_REMOVED, null, null));
		
		BusProvider
		.getInstance()
		.post(new StartEndSelectedEvent(Action.START_SET, Action.START_SET, new LatLng(from
				.getLatitude(), from.getLongitude()), from.getAddressLine(0)));
		
		BusProvider
				.getInstance()
				.post(new StartEndSelectedEvent(Action.END_SET, Action.END_SET, new LatLng(to
						.getLatitude(), to.getLongitude()), TextUtils
						.isEmpty(to.getAddressLine(0)) ? event.mEventLocation : to
						.getAddressLine(0), event));

	}

	/**
	 * items holds each event once, in first-seen order. Event.equals compares mId, so events with
	 * ids 5, 7, 5 give two rows, 5 and 7.
	 */
	class CalendarEventsAdapter extends BaseAdapter {
		ArrayList<Event> events = new ArrayList<Event>();
		ArrayList<Object> items = new ArrayList<Object>();

		CalendarEventsAdapter(ArrayList<Event> events) {
			this.events = events;
			build();
		}

		@Override
		public void notifyDataSetChanged() {
			build();
			super.notifyDataSetChanged();
		}

		/**
		 * Rebuilt from events on construction and on every notifyDataSetChanged; contains is a
		 * linear scan, so the rebuild is quadratic in the number of events.
		 */
		private void build() {
			items.clear();
			for (Event event : events) {
				if (!items.contains(event))
					items.add(event);
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Events use their calendar row id; String items get their hash code, but build only ever
		 * adds Event objects.
		 */
		@Override
		public long getItemId(int position) {
			Object item = getItem(position);
			if (item instanceof String) {
				return ((String) item).hashCode();
			}
			return ((Event) item).mId;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			// A new row is inflated on each call without reusing convertView. An item that is not
			// an Event returns convertView unchanged.
			if (item instanceof Event) { // EVENT
				final Event event = (Event) item;
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.event_row, null);
				((TextView) convertView.findViewById(R.id.event_time))
						.setText(mTimeFormat.format(event.mDtStart));
				((TextView) convertView.findViewById(R.id.event_title))
						.setText(event.mTitle);

				((TextView) convertView.findViewById(R.id.event_location))
						.setText(event.mEventLocation);

				// The tap shows the progress bar first, and it stays visible until the chain
				// reaches the place-selection step.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProgress(true);
						navigateTo(event);
					}
				});
			}
			return convertView;
		}

	}
}
