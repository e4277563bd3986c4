/*
 * Runs a collapsible panel over the map that lists nearby rides grouped by transport mode and lets
 * the user drill into the rides of one mode. ListViewAdapter keeps one RideData bucket per mode.
 * The buckets are filled from DataLoadedEvent on the bus and from MarkerManager in onStart.
 * Tapping a row that has rides swaps the ListView to a RideDetailsAdapter and replaces the map
 * markers with that bucket. A global layout listener keeps the map's margin equal to the list
 * height. Back presses and minimize step out one level at a time: first they clear a selected
 * marker, then they restore the saved map state and the grouped adapter. mFromLocation, the origin
 * for the distance filter, follows the start marker, START_SET selections and camera moves.
 */
package com.gallavo.rider.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.gallavo.model.Configuration;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.providers.RideShareProvider;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.MarkerManager;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.events.DataLoadedEvent;
import com.gallavo.rider.events.FragmentDismissedEvent;
import com.gallavo.rider.events.MarkerGetWalkingEvent;
import com.gallavo.rider.events.StartEndSelectedEvent;
import com.gallavo.rider.ui.widgets.RSListView;
import com.gallavo.util.BusProvider;
import com.gallavo.util.Utils;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListViewFragment extends BaseFragment {

	private View mRoot;
	/**
	 * Starts at -1 so the first layout pass always pushes a margin to the map, even a margin of 0.
	 */
	private int mMargin = -1;
	private Handler mHandler;
	private EasyTracker mTracker;
	/**
	 * Set by minimize and cleared by maximize. While it is true, clear() skips the redraw.
	 */
	private boolean mMinimized;
	/**
	 * Origin for the distance filter in addItems. While it is null, only taxi and rideshare
	 * providers are kept.
	 */
	private LatLng mFromLocation;
	private ListView mListView;
	private ListViewAdapter mAdapter;


	class ListViewAdapter extends BaseAdapter {
		/**
		 * This order is the row order of the grouped list, because getItem maps a position
		 * straight to an index here.
		 */
		private final TransportMode[] mModes = {TransportMode.RIDESHARE, TransportMode.TAXI, TransportMode.DRIVING,
				TransportMode.TRANSIT, TransportMode.BIKING, TransportMode.PARKING};
		private boolean mCollapsed = false;
		private HashMap<TransportMode, RideData> mRides = new HashMap<>();
		/**
		 * When non-null, the grouped list shows only this mode's bucket as a single row. The
		 * runnable posted in onDataLoaded consumes the filter and clears it.
		 */
		private TransportMode mFilteredMode;

		ListViewAdapter() {
			for (TransportMode m : mModes) {
				mRides.put(m, new RideData(m));
			}
		}

		/**
		 * Set the list adapter to only show a single type.
		 */
		void setFilter(TransportMode m) {
			mFilteredMode = m;
			notifyDataSetChanged();
		}

		/**
		 * Each bucket is replaced with a new RideData instead of being emptied, so a
		 * RideDetailsAdapter still holding an old bucket keeps its rides.
		 */
		void clear() {
			for (TransportMode m : mModes) {
				mRides.put(m, new RideData(m));
			}
			if (!mMinimized) {
				notifyDataSetChanged();
			}
		}

		void addItems(List<MapMarker> items) {
			for (MapMarker r : items) {
				LatLng latLng = r.getPosition();
				// Taxi and rideshare providers are always kept. Any other marker is kept only when
				// its haversine distance from mFromLocation is below 5.0. The marker's transport
				// mode must be one of the six in mModes, since only those have buckets.
				if (r instanceof TaxiProvider
						|| r instanceof RideShareProvider
						|| ((mFromLocation != null && latLng != null && Utils.haversine(mFromLocation.latitude, mFromLocation.longitude, latLng.latitude, latLng.longitude) < 5.0D))) {
					mRides.get(r.getTransportMode()).addRide(r);
				}

				if (mFromLocation != null && latLng != null) {
					Log.d("ListViewFragment", r + "," + Utils.haversine(mFromLocation.latitude, mFromLocation.longitude, latLng.latitude, latLng.longitude));
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Shows one row when collapsed or filtered, and otherwise one row per mode (six).
			int size = 1;
			if (!mCollapsed && mFilteredMode == null) {
				size = mRides.size();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			Object ret;
			if (mCollapsed) {
				ret = "Back to list";
			} else if (mFilteredMode != null) {
				ret = mRides.get(mFilteredMode);
			} else {
				ret = mRides.get(mModes[position]);
			}

			return ret;
		}

		@Override
		public long getItemId(int position) {
			// The id is the hash of the RideData bucket or of the collapsed label.
			return getItem(position).hashCode();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused views are fine here because every branch below resets the icon, text and
			// drawable.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.ride_list_item, null);
			}

			final RideData data;
			TextView buttonView = (TextView) convertView.findViewById(R.id.sort_by_departure_button);
			if (mCollapsed) {
				data = null;
				((ImageView) convertView.findViewById(R.id.ride_icon)).setImageResource(R.drawable.ic_action_overflow);
				((TextView) convertView.findViewById(R.id.ride_type)).setText((CharSequence) getItem(position));
				buttonView.setText("");
				buttonView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				data = (RideData) getItem(position);
				((ImageView) convertView.findViewById(R.id.ride_icon)).setImageResource(data.getIcon());
				((TextView) convertView.findViewById(R.id.ride_type)).setText(data.getMode().getDisplayName());
				int rideCount = data.getRideCount();

				// PARKING rows read "N Options" and all other modes read "N Rides", so three taxis
				// show "3 Rides". The right arrow appears only when the count is above 0.
				String fmt = "%d Options";
				if (data.getMode() != TransportMode.PARKING) {
					fmt = "%d Rides";
				}
				buttonView.setText(String.format(fmt, rideCount));
				buttonView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						data.getRideCount() > 0 ? R.drawable.ic_green_arrow_right : 0, 0);
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity a = getActivity();
					// A click can arrive after the activity has gone or started finishing, so the
					// click does nothing in that case.
					if (a != null && !a.isFinishing()) {
						// A bucket with rides moves the map and the list into detail view. An
						// empty bucket shows a dialog instead. The collapsed row (data null) does
						// nothing.
						if ((data != null) && (data.getRideCount() > 0)) {
							showItems(data.getRides());
							mListView.setAdapter(new RideDetailsAdapter(data));
						} else if (data != null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ListViewFragment.this.getActivity())
									.setTitle("No " + data.getMode().getDisplayName() + " in area")
									.setMessage("There are no " + data.getMode().getDisplayName() + " options nearby.")
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

							builder.show();
						}
					}
				}
			});

			return convertView;
		}
	}

	void showItems(ArrayList<MapMarker> items) {
		MapFragment map = ((MainActivity) getActivity()).getMapFragment();
		// The map state is saved before the markers are replaced, so resetAdapter can restore it
		// later with restoreState.
		map.saveState();
		map.replaceAllMarkersWith(items);
		map.centerAround(items);
	}

	class RideDetailsAdapter extends BaseAdapter {

		private RideData mRideData;
		private MapMarker mSelectedMarker;


		RideDetailsAdapter(RideData rideData) {
			mRideData = rideData;
		}

		@Override
		public int getCount() {
			// Once a marker is selected, the list shrinks to that single marker.
			return mSelectedMarker == null ? mRideData.getRideCount() : 1;
		}

		@Override
		public Object getItem(int position) {
			return mSelectedMarker == null ? mRideData.getRide(position) : mSelectedMarker;
		}

		@Override
		public long getItemId(int position) {
			return mRideData.getRide(position).getId().hashCode();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.ride_list_item, null);
			}

			final MapMarker marker = (MapMarker) getItem(position);
			Provider rp = marker.getProvider();
			// A provider's own bitmap is used when one exists; otherwise the row falls back to the
			// mode icon.
			if (rp != null && rp.iconBitmap != null) {
				((ImageView) convertView.findViewById(R.id.ride_icon)).setImageBitmap(marker.getProvider().iconBitmap);
			} else {
				((ImageView) convertView.findViewById(R.id.ride_icon)).setImageResource(mRideData.getIcon());
			}

			TextView view = (TextView) convertView.findViewById(R.id.ride_type);
			view.setText(rp != null ? rp.getName() : marker.getDisplayName());
			view.setSelected(true);

			view = (TextView) convertView.findViewById(R.id.sort_by_departure_button);

			view.setTextColor(getResources().getColor(R.color.dark_green));

			// The price column shows priceOverride if it is non-empty, otherwise price, otherwise
			// blank.
			if (marker.providerData != null) {
				if (!TextUtils.isEmpty(marker.providerData.priceOverride)) {
					view.setText(marker.providerData.priceOverride);
				} else if (!TextUtils.isEmpty(marker.providerData.price)) {
					view.setText(marker.providerData.price);
				} else {
					view.setText("");
				}
			} else {
				view.setText("");
			}

			// In a multi-row list, the first tap selects the marker. A tap on a single row (a
			// selected marker, or a bucket of one) posts MarkerGetWalkingEvent instead.
			if ((mSelectedMarker == null) && (getCount() > 1)) {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTracker.send(MapBuilder.createEvent("Rides Nearby Action","RidesNearby_UserTappedCell_toMainMap","user tapped cell to main map.", null).build());
						setSelected(marker);
					}
				});
			} else {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mTracker.send(MapBuilder.createEvent("Rides Nearby Action","RidesNearby_UserTappedCell_toBounceDetails","user tapped cell to bounce details.", null).build());
						BusProvider.getInstance().post(new MarkerGetWalkingEvent(marker));
					}
				});
			}

			return convertView;
		}

		/**
		 * Passing null returns the map to the whole bucket and centers it around all of its rides.
		 */
		void setSelected(MapMarker marker) {
			mSelectedMarker = marker;
			notifyDataSetChanged();
			MapFragment map;
			if (mSelectedMarker != null) {
				map = ((MainActivity) getActivity()).getMapFragment();
				map.replaceAllMarkersWith(marker);
				map.centerMapAt(mSelectedMarker.getPosition(), null);
			} else {
				map = ((MainActivity) getActivity()).getMapFragment();
				map.replaceAllMarkersWith(mRideData.getRides());
				map.centerAround(mRideData.getRides());
			}
		}

		boolean hasSelection() {
			return mSelectedMarker != null;
		}
	}

	class RideData {

		private ArrayList<MapMarker> mRides;
		private TransportMode mMode;

		RideData(TransportMode mode) {
			mMode = mode;
			mRides = new ArrayList<>();
		}

		public TransportMode getMode() {
			return mMode;
		}

		public int getIcon() {
			int icon = 0;
			switch (mMode) {
			case TAXI:
				icon = R.drawable.ic_taxi_driver;
				break;
			case RIDESHARE:
				icon = R.drawable.ic_carshare;
				break;
			case DRIVING:
				icon = R.drawable.ic_driving_icon;
				break;
			case TRANSIT:
				icon = R.drawable.ic_transit_icon;
				break;
			case BIKING:
				icon = R.drawable.ic_transport_bicycle_icon;
				break;
			case PARKING:
				icon = R.drawable.ic_parking_icon;
				break;
			}

			return icon;
		}

		public void addRide(MapMarker r) {

			// Duplicates, judged by equals, are skipped. contains scans the list, so adding n
			// markers costs O(n²) comparisons.
			if (!mRides.contains(r)) {
				mRides.add(r);
			}
		}

		public MapMarker getRide(int position) {
			// A position out of range returns null instead of throwing.
			return position < 0 || position >= mRides.size() ? null : mRides.get(position);
		}

		public int getRideCount() {
			return mRides.size();
		}

		public ArrayList<MapMarker> getRides() {
			// Returns the live list, so callers share this bucket's contents.
			return mRides;
		}

	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mHandler = new Handler();
		mRoot = inflater.inflate(R.layout.fragment_list_view, null);
		// Runs on every layout pass but calls setMargin only when the height changes. It removes
		// itself once the fragment has no activity.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				MainActivity a = (MainActivity) getActivity();
				if (a != null) {
					// The margin is the list height while the root is visible, and 0 when it is
					// hidden or gone.
					int newMargin = mRoot.getVisibility() == View.VISIBLE ? mListView.getHeight() : 0;
					if (newMargin >= 0 && mMargin != newMargin) {
						mMargin = newMargin;
						MapFragment mapFragment = a.getMapFragment();
						mapFragment.setMargin(newMargin);
					}
				} else {
					mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		mRoot.findViewById(R.id.button_close_listview).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("Results Action","UserUnfoldedMap","user unfolded map.", null).build());
				close();
			}
		});

		mAdapter = new ListViewAdapter();
		// The click listeners use mTracker, so it must be set before any row can be tapped.
		mTracker = EasyTracker.getInstance(getActivity());
		mListView = (ListView) mRoot.findViewById(R.id.ride_list);
		mListView.setAdapter(mAdapter);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts 248 dp to pixels. For example, a density of 2.0 gives a maximum height of 496
		// px.
		int maxHeight = (int) (248 * metrics.density);
		((RSListView) mListView).setMaxHeight(maxHeight);
		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Rides Nearby Action","RidesNearbyScreen_Loaded","nearby rides screen finished loading.", null).build());
	}

	public boolean isMinimized() {
		return mMinimized;
	}

	public void close() {
		((MainActivity) getActivity()).getMapFragment().setMargin(0);
		minimize();
	}

	public boolean isOpen() {
		return isVisible();
	}

	public void minimize() {
		if (mRoot != null) {
			// resetAdapter runs first, so the list and map step back out of detail view before the
			// panel hides.
			resetAdapter();
			mMinimized = true;
			// Stretches Y from 1 to 2 over 300 ms. When the animation ends, the root becomes GONE
			// and FragmentDismissedEvent is posted.
			final ScaleAnimation minimizeAnimation = new ScaleAnimation(1, 1, 1, 2);
			minimizeAnimation.setDuration(300);
			minimizeAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(final Animation animation) {
					((MainActivity) getActivity()).getMapFragment().setMargin(0);
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					mRoot.setVisibility(View.GONE);
					BusProvider.getInstance().post(new FragmentDismissedEvent(ListViewFragment.this));
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mRoot.startAnimation(minimizeAnimation);
		}
	}

	public void maximize() {
		if (mRoot != null) {
			mMinimized = false;
			// Shrinks Y from 2 back to 1. setFillBefore applies the starting scale before the
			// first frame, and the root is made visible before the animation starts.
			ScaleAnimation showingAnimation = new ScaleAnimation(1, 1, 2, 1);
			showingAnimation.setFillBefore(true);
			showingAnimation.setDuration(300);
			showingAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
			});
			mRoot.setVisibility(View.VISIBLE);
			mRoot.startAnimation(showingAnimation);
		}
	}

	public void show(TransportMode mode) {
		if (isMinimized()) {
			maximize();
		}

		// A null mode leaves the current filter unchanged.
		if (mAdapter != null && mode != null) {
			mAdapter.setFilter(mode);
		}
	}

	@Subscribe
	public void onDataLoaded(DataLoadedEvent<MapMarker> event) {
		if (mAdapter != null) {
			// Clearing before adding makes each event replace the bucket contents instead of
			// appending to them.
			mAdapter.clear();
			mAdapter.addItems(event.getList());
		}

		if (mHandler != null) {
			// If a filter was set through show(), the posted runnable opens that mode's detail
			// list and drops the filter. That way, backing out lands on the full grouped list.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mAdapter.mFilteredMode != null) {
						mListView.setAdapter(new RideDetailsAdapter(mAdapter.mRides.get(mAdapter.mFilteredMode)));
						mAdapter.mFilteredMode = null;
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		BusProvider.getInstance().register(this);
		MainActivity a = (MainActivity) getActivity();
		if (a != null) {
			a.setFullScreen(MainActivity.SCREENMODE.NAVIGATION_BUTTONS);
		}

		MapMarker startPoint = GraphController.getInstance().getStartMarker();
		if (startPoint != null && startPoint.getPosition() != null) {
			mFromLocation = startPoint.getPosition();

			// MarkerManager is queried with a radius of 5000.0, and addItems then applies its own
			// 5.0 haversine cutoff.
			mAdapter.addItems(MarkerManager.getInstance().getMarkers(mFromLocation.latitude, mFromLocation.longitude, 5000.0));
		}

		// Falls back to the activity's last location when there is no start marker with a
		// position.
		if (mFromLocation == null) {
			mFromLocation = ((MainActivity) getActivity()).getLastLocation();
		}
	}

	@Override
	public void onStop() {
		// The fragment unregisters from the bus before super.onStop, and the map margin is zeroed
		// because the list no longer covers the map.
		BusProvider.getInstance().unregister(this);
		MainActivity a = (MainActivity) getActivity();
		if (a != null) {
			a.setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);
			a.getMapFragment().setMargin(0);
		}
		super.onStop();
	}

	@Subscribe
	public void onConfigurationUpdated(Configuration config) {
		if (mListView != null && mAdapter != null) {
			mAdapter.clear();
		}
	}

	@Subscribe
	public void onStartEndSelectedEvent(StartEndSelectedEvent event) {
		if (mListView != null && mAdapter != null) {
			mAdapter.clear();
			// Every selection empties the buckets, but only START_SET moves the origin.
			if (event.getAction() == StartEndSelectedEvent.Action.START_SET) {
				mFromLocation = event.getPosition();
			}
		}
	}

	@Subscribe
	public void onCameraPositionUpdated(CameraPosition position) {
		if (position != null) {
			// position.target becomes the origin for later distance checks.
			mFromLocation = position.target;
		}
	}

	/**
	 * Returns true when the press was consumed: either by maximizing a minimized panel, or by
	 * stepping back one level from detail view. It returns false when the grouped list is already
	 * showing.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if (mListView != null && mAdapter != null) {
			if (mMinimized) {
				maximize();
				handled = true;
			} else {
				handled = resetAdapter();
			}
		}
		return handled;
	}

	/**
	 * Return true if we had to reset the adapter; false otherwise.
	 */
	private boolean resetAdapter() {
		ListAdapter ca = mListView.getAdapter();
		boolean ret = false;
		if (ca != mAdapter) {
			ret = true;
			// This is a two-level undo: a selected marker is cleared first, and only on the next
			// call are the map state and the grouped adapter restored.
			if (ca instanceof RideDetailsAdapter && ((RideDetailsAdapter) ca).hasSelection()) {
				((RideDetailsAdapter) ca).setSelected(null);
			} else {
				MapFragment map = ((MainActivity) getActivity()).getMapFragment();
				map.restoreState();
				mListView.setAdapter(mAdapter);
			}
		}
		return ret;
	}
}
