/*
 * Shows every trip held by GraphController as a list row with its name, times, cost and a
 * scrollable timeline of mode icons and colored segments. Trips go from the controller through
 * addItineraries into the shared TripGroup, which supplies count, order and items. getView builds
 * a row only once per trip and caches it in mTripViews. notifyDataSetChanged discards that cache
 * and rebuilds the group, while sort and updateViews refresh the list and keep the cached rows.
 * Tapping a row opens details or the marker, or warns when there is no network.
 */
package com.gallavo.rider.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.model.MapMarker;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.model.providers.driving.ZipCarProvider;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.data.trips.RideShareTrip;
import com.gallavo.rider.data.trips.TransitTrip;
import com.gallavo.rider.events.MarkerTappedEvent;
import com.gallavo.rider.fragments.CalendarEventsFragment;
import com.gallavo.rider.fragments.TripGroup;
import com.gallavo.rider.ui.widgets.TripView;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RideListAdapter extends BaseAdapter {
	private static final String TAG = "RideListAdapter";

	public static enum SortType {NONE, COST, DEPARTURE, ARRIVAL}


	/**
	 * Each icon past this count widens the timeline by 20% of mScreenWidth.
	 */
	private final int numIconsToDisplay = 4;

	private SortType mSort = SortType.NONE;
	private static final int MAX_TRIPS_PER_MODE = 4;
	private GraphController mGraphController;
	private MainActivity mMainActivity;
	private LayoutInflater mInflater;
	/**
	 * Static, so it is shared by every adapter instance, and each new adapter replaces it in its
	 * constructor.
	 */
	private static TripGroup mGroup;
 	/**
 	 * Rows already built for fully loaded trips, keyed by trip. getView returns these rows as they
 	 * are, so anything that changes a row's look must update them directly or clear this map.
 	 */
 	private HashMap<GallaVoTrip, View> mTripViews = new HashMap<GallaVoTrip, View>();
	private CalendarEventsFragment.Event mEvent;
	private Tracker mTracker;
	/**
	 * 90% of the display width in pixels, set in the constructor. The timeline segments divide
	 * this width among themselves.
	 */
	private float mScreenWidth;
	private float mScreenDensity;
	private DisplayMetrics mDisplayMetrics;


	public RideListAdapter(Activity context) {
		mMainActivity = (MainActivity) context;
		mGraphController = GraphController.getInstance(context);
		mInflater = context.getLayoutInflater();
		mGroup = new TripGroup();
		mTracker = EasyTracker.getInstance(mMainActivity);
		mDisplayMetrics = context.getResources().getDisplayMetrics();
		mScreenWidth = mDisplayMetrics.widthPixels * 0.9f;
		mScreenDensity = mDisplayMetrics.density;
	}
	public TripGroup getTripGroup(){
		return mGroup;
	}

	public void setEvent(CalendarEventsFragment.Event event) {
		mEvent = event;
	}

	/**
	 * Cached rows are not rebuilt on refresh, so their departure, arrival and cost labels are
	 * re-bolded here to match the new sort key before the group is reordered.
	 */
	public void sort(SortType sortType) {
		Log.d(TAG, "sort by " + sortType.name());
		mSort = sortType;
		for(GallaVoTrip trip : mTripViews.keySet()) {
			View tripView = mTripViews.get(trip);
			TextView departure = (TextView) tripView.findViewById(R.id.list_item_departure);
			departure.setTypeface(departure.getTypeface(), (mSort == SortType.DEPARTURE)?Typeface.BOLD:Typeface.NORMAL );
			TextView arrival = (TextView) tripView.findViewById(R.id.list_item_arrival);
			arrival.setTypeface(arrival.getTypeface(), (mSort == SortType.ARRIVAL)? Typeface.BOLD: Typeface.NORMAL);
			TextView cost = (TextView) tripView.findViewById(R.id.list_item_cost);
			cost.setTypeface(cost.getTypeface(), (mSort == SortType.COST)? Typeface.BOLD: Typeface.NORMAL);
		}
		mGroup.sort(mSort);
		// Calls the base method directly, because the overridden notifyDataSetChanged would clear
		// the group and lose the new order and cached rows.
		super.notifyDataSetChanged();
	}

    @Override
    public void notifyDataSetChanged() {
        Log.d(TAG, "NotifyDataSetChanged");
        mGroup.clear();
        mTripViews.clear();
        addItineraries(mGraphController.getAllTrips());
        super.notifyDataSetChanged();
    }
	
	/**
	 * Refreshes the list without clearing the group or the row cache.
	 */
	public void updateViews() {
		super.notifyDataSetChanged();
	}

	/**
	 * When a calendar event is set, each trip gets its start as a deadline, which drives the row
	 * color in getView. Trips with a null mode are logged and skipped. Sorting happens once, after
	 * all trips are added.
	 */
	private void addItineraries (HashSet<GallaVoTrip> allTrips){
		TransportMode mode;
        for(GallaVoTrip trip: allTrips) {
    		if(mEvent != null) {
    			trip.setDeadline(mEvent.getStart());
    		}

            mode = trip.getMode();
            if (mode == null) {
                Log.e(TAG, "INVALID Mode: " + mode);
                continue;
            }
			mGroup.addTrips(trip);
        }
		mGroup.sort(mSort);
    }

    @Override
    public int getCount() {
        return mGroup.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mGroup.getTrips().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the trip's hashCode, with 0 for a null entry. Because hasStableIds returns
        // true, equal trips must keep the same hash across refreshes.
        Object obj = mGroup.getTrips().get(position);
        return obj == null ? 0: obj.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

	/*
	 * returns a view that contains all of the information needed to populate the a list item 
	 * consists of the summary information for a trip. (trip cost, arrival time,  etc)
	 * 
	 * Also includes the necessary click handlers that take the user to the corresponding 
	 * look at details view. 
	 */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		final GallaVoTrip trip = mGroup.getTrips().get(position);
		final MapMarker ride = trip.getRide();

		// A cached row is returned as it is, so convertView is not used for trips that were built
		// before.
		if(mTripViews.containsKey(trip)) {
			return mTripViews.get(trip);
		}

		else {
			// Recycle the view
			if (convertView != null && convertView instanceof TripView) {
				((TripView)convertView).recycle();
			}

			View row;
			float[] cDurations = trip.getTripDurations();
			float totalDurations = 0;
			for (float cDuration : cDurations) {
				totalDurations += cDuration;
			}

			// A total duration of zero means the segment durations are not loaded yet. A loading
			// row is returned and not cached, so the next getView call tries to build the row
			// again.
			Boolean linesLoaded = true;
			if (totalDurations == 0) {
				linesLoaded = false;
			}
			if (!linesLoaded) {
				row = mInflater.inflate(R.layout.listrow_loading, null);
				return row;
			}
			else {
				// inflate the view to be displayed with the information from each trip 
				row = mInflater.inflate(R.layout.listrow_details, null);
				row.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				if(trip.hasDeadline()) {
					long arrival = trip.getDestinationTime().getTime();
					long deadline = trip.getDeadline().getTime();

					// The background shows the margin before the deadline. For a 9:00 deadline,
					// arrival at 8:30 gives 30 minutes, which is more than 20, so green. Arrival
					// at 8:45 gives 15 minutes, so yellow. Arrival at 9:00 or later gives zero or
					// less, so red.
					if ((deadline - arrival) > 20 * 60 * 1000) {
						row.setBackgroundResource(R.drawable.layout_rounded_green);
					} else if ((deadline - arrival) > 0) {
						row.setBackgroundResource(R.drawable.layout_rounded_yellow);
					} else {
						row.setBackgroundResource(R.drawable.layout_rounded_red);
					}
				} else {
					row.setBackgroundResource(R.drawable.layout_rounded_white);
				}

				//Get the necessary information from the GallaVoTrip object
				ArrayList<View> imageViews = new ArrayList<View>();
				imageViews.addAll(trip.createAndGetTripIcons(mMainActivity));
				ImageView image = new ImageView(mMainActivity);
				image.setImageResource(R.drawable.ic_end_marker_trimmed);
				imageViews.add(image);
				// Every icon, the end marker included, is counted as 30dp wide. For example, 3
				// trip icons plus the end marker at density 2 give 4 × 30 × 2 = 240 px.
				int drawableWidthSum = (int) (imageViews.size()* 30 * mScreenDensity);
				ArrayList<TransportMode> cModes = trip.getTripModes();

				float lineWidth = Float.valueOf(3f) * mScreenDensity;
				float dashes = Float.valueOf(6f) * mScreenDensity;
				float dashGaps = Float.valueOf(6f) * mScreenDensity;
				// Integer division, so with all icons at 30dp this is always 30 × density, for
				// example 240 / 4 = 60.
				float averageDrawableWidth = drawableWidthSum/imageViews.size();
				// Worked case: a 1080 px screen gives 972. Six icons add 972 × 0.2 × 2 = 388.8,
				// and six icons of 60 px remove 360, which leaves 1000.8 px to share among the
				// segments.
				float scrollviewWidth = mScreenWidth;
				// Wider scrollview if there are more icons than numIconsToDisplay.
				scrollviewWidth += mScreenWidth*0.2 *Math.max(0, imageViews.size() - numIconsToDisplay);
				scrollviewWidth -= imageViews.size()*averageDrawableWidth;
				LinearLayout graphView = (LinearLayout) row.findViewById(R.id.graphical_trip_view);
				LinearLayout graphLineView = (LinearLayout) row.findViewById(R.id.graphical_line_view);
				graphView.setGravity(Gravity.CENTER_VERTICAL);
				// cDurations is read by the same index as cModes, so it must hold at least as many
				// entries as there are modes.
				for(int i = 0 ; i < cModes.size(); i++) {
					TransportMode currentMode = cModes.get(i);
					// Each segment takes its share of the total duration. For durations 5, 20 and
					// 5 (total 30), the middle segment gets 2/3 of scrollviewWidth.
					float portion = cDurations[i] / totalDurations;
					float lineLength = (portion)*scrollviewWidth;
					final int color;
					if (currentMode == null) {
						color = Color.BLACK;
					} else {
						color = mMainActivity.getResources().getColor(TransportMode.getColor(currentMode));
					}
					View graphElement = new View(mMainActivity);
					// The visible segment is one icon width longer than its share. The first
					// segment is pushed right by half an icon so the line starts under the center
					// of the first icon.
					LinearLayout.LayoutParams layoutGroup = new LinearLayout.LayoutParams((int) (lineLength + averageDrawableWidth), (int) (10 * mScreenDensity));;
					if (i == 0) {
						layoutGroup.setMargins((int)(averageDrawableWidth/2), 0, 0, 0);
					}
					graphElement.setLayoutParams(layoutGroup);
					// mutate() gives this row its own copy of the drawable state, so the color set
					// here does not change other uses of the same resource.
					if(currentMode !=null && currentMode.equals(TransportMode.WALKING)) {
						// draw dashed line for walking
						GradientDrawable background = (GradientDrawable) mMainActivity.getResources().getDrawable(
								R.drawable.dotted_black_line).mutate();
						background.setColor(color);
						background.setStroke((int)lineWidth, color, (int)dashes, (int)dashGaps);
						graphElement.setBackgroundDrawable(background);
						graphLineView.addView(graphElement);
					} else {
						//draw solid color line for other transport modes
						GradientDrawable background = (GradientDrawable) mMainActivity.getResources().getDrawable(
								R.drawable.solid_black_line).mutate();
						background.setColor(color);
						background.setStroke((int)lineWidth, color);
						graphElement.setBackgroundDrawable(background);
						graphLineView.addView(graphElement);
					}
					//draw invisible line to the right of images. This maps to length correctly.
					View invisGraphElement = new View(mMainActivity);
					LinearLayout.LayoutParams invisLayoutGroup = new LinearLayout.LayoutParams((int) lineLength, (int) (10 * mScreenDensity));
					invisGraphElement.setLayoutParams(invisLayoutGroup);
					GradientDrawable backgroundInvis = (GradientDrawable) mMainActivity.getResources().getDrawable(
							R.drawable.solid_black_line).mutate();
					backgroundInvis.setStroke((int)lineWidth, Color.TRANSPARENT);
					invisGraphElement.setBackgroundDrawable(backgroundInvis);
					graphView.addView(invisGraphElement);
				}

				// Icons go in at positions 0, 2, 4 and so on, so they alternate with the spacers.
				// With 2 modes there are 2 spacers: icons go in at 0 (count 3), 2 (count 4) and 4
				// (count 5). The next index, 6, is greater than 5, so a fourth icon is skipped.
				int insert_index = 0; //separating each element by 2 line segments each with separation of (equalWidth)/2.
				LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(
						(int) (30* mScreenDensity), (int) (30 * mScreenDensity));
				for(View iv: imageViews){
					if (insert_index <= graphView.getChildCount()) { //safety in case we over extend our capacity.
						iv.setLayoutParams(imageParam);
						graphView.addView(iv, insert_index);
						insert_index += 2;
					}
				}

				// Set name of trip
				TextView rideName = (TextView) row.findViewById(R.id.ride_name);
				rideName.setText(trip.getDisplayName());

				// populate the list item with the appropriate information.
				TextView rideDetails = (TextView)row.findViewById(R.id.ride_details);
				// Only transit trips show the ride name line and, when they have realtime data,
				// the realtime label.
				if (trip instanceof TransitTrip) {
					rideDetails.setVisibility(View.VISIBLE);
					rideDetails.setText(((TransitTrip)trip).getRideName());
					row.findViewById(R.id.realtime_label).setVisibility(((TransitTrip)trip).hasRealtime()? View.VISIBLE : View.GONE );
				}else {
					rideDetails.setVisibility(View.GONE);
					row.findViewById(R.id.realtime_label).setVisibility(View.GONE);
				}

				TextView mDepartureView = (TextView)row.findViewById(R.id.list_item_departure);
				mDepartureView.setText(trip.getDeparture());
				mDepartureView.setTypeface(mDepartureView.getTypeface(), (mSort == SortType.DEPARTURE)?Typeface.BOLD:Typeface.NORMAL );

				TextView mArrivalView = (TextView)row.findViewById(R.id.list_item_arrival);
				mArrivalView.setText(trip.getArrival());
				mArrivalView.setTypeface(mArrivalView.getTypeface(), (mSort == SortType.ARRIVAL)? Typeface.BOLD: Typeface.NORMAL);

				TextView mCostView = (TextView)row.findViewById(R.id.list_item_cost);
				mCostView.setText(trip.getCost());
				mCostView.setTypeface(mCostView.getTypeface(), (mSort == SortType.COST)? Typeface.BOLD: Typeface.NORMAL);

				// When online, the listener shows the trip name, sends an analytics event if the
				// ride has a type, and opens the marker for taxi providers or the detail view for
				// everything else. When offline, ZipCar rides and ride-share trips still open
				// details, and other trips get a dialog asking the user to connect.
				final View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ConnectivityManager connManager = (ConnectivityManager) mMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo nInfo = connManager != null ? connManager.getActiveNetworkInfo() : null;
						if(nInfo != null && nInfo.isConnectedOrConnecting()) {
							Toast.makeText(mMainActivity, trip.getDisplayName(), Toast.LENGTH_SHORT).show();

								if (ride.type != null){
									String rideName = ride.getDisplayName();
									// The event label repeats the ride's display name in both
									// placeholders.
									mTracker.send(MapBuilder.createEvent("Results Action", String.format("RideResults_%s_%sDetails",
											rideName, rideName),
											"User selected " + rideName +" from the ride list.", null)
											.build());

								}

								if(!(ride instanceof TaxiProvider)) {
									mMainActivity.displayRideDetails(trip.getTransportMode(), ride, trip);
								} else {
									mMainActivity.onMarkerTapped(new MarkerTappedEvent(ride));
								}
						} else {
                            if(trip != null && (trip.getRide()  instanceof ZipCarProvider || trip instanceof RideShareTrip)){

                                mMainActivity.displayRideDetails(trip.getTransportMode(), ride, trip);
                                Toast.makeText(mMainActivity, trip.getDisplayName(), Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(mMainActivity);
                                dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                }).setTitle("No Network connection");
                                dialog.setMessage("Connect to network to get directions...");
                                dialog.show();
                            }
						}
					}
				};

				// Show Ride Details when the item is clicked. 
				row.setOnClickListener(listener);
				// The timeline area gets the same listener so taps on the icons also open the
				// trip.
				graphView.setOnClickListener(listener);
				// The scrollview will swallow the click unless we explicitly pass it on to the parent
				row.findViewById(R.id.scroll_view).setOnTouchListener(new View.OnTouchListener() {
					// Remembers the previous touch action for this scroll view. A DOWN followed
					// directly by an UP counts as a tap, while any MOVE in between resets it so
					// scrolling does not trigger a click.
					int mLastAction = -1;
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if(mLastAction == MotionEvent.ACTION_DOWN && motionEvent.getAction() == MotionEvent.ACTION_UP) {
							listener.onClick(view);
							return true;
						} else {
							mLastAction = motionEvent.getAction();
							// Returning false lets the scroll view keep handling scroll gestures.
							return false;
						}
					}
				});

			}
			if (linesLoaded) {
				// The cached row is reused until notifyDataSetChanged clears the map.
				mTripViews.put(trip, row);
			}

			return row;
		}
    }
}
