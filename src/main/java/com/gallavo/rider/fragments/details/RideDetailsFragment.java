/*
 * Shows one ride's details full screen over the map. onCreateView inflates a shared layout, binds
 * its views and lets subclass hooks fill the header, actions and details. showDetails stores the
 * trip and loads it through the inherited overload; when loading finishes, a task posted to
 * mHandler finds the start and end nodes, builds the right-hand drawer and draws the route.
 * onStart and onStop bracket the visible period: they switch MainActivity to full screen and back,
 * hide and restore the action bar, toggle map traffic, and unlock or lock the drawer. Nested
 * adapters turn Directions steps into list rows.
 */
package com.gallavo.rider.fragments.details;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.notifications.NotificationService;
import com.gallavo.util.AsyncCallback;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class RideDetailsFragment extends BaseDetailsFragment implements View.OnClickListener {

	/**
	 * Drawer list adapter. setUpDrawer builds it from getDrawerMenu, and onStart attaches it again
	 * because onStop clears the drawer list's adapter.
	 */
	protected BaseAdapter mAdapter;

	private static final String TAG = RideDetailsFragment.class.getName();

	protected Button mActionButton;
	protected LinearLayout mInfoView, mActionButtons;
	protected View mHeader, mNotificationsView;
	protected TextView mHeaderTitle;
	/**
	 * True from a showDetails call with a non-null trip until the loaded callback runs; onStart
	 * shows the loading dialog only while it is true.
	 */
	private boolean mIsRidescouting;

	private ProgressDialog mProgressDialog;
	/**
	 * Screen mode that setFullScreen returned in onStart; onStop passes it back so the activity
	 * regains the mode it had before.
	 */
	private MainActivity.SCREENMODE mLastMode;

	/**
	 * Provider or transport mode name with all whitespace removed, set in onViewCreated and used
	 * in analytics labels, e.g. "City Taxi" becomes "CityTaxi".
	 */
	private String mProviderName;

	protected ToggleButton mNotificationsButton;

	protected ImageView mInfoButton, mNotificationSettingsButton;

	protected View mRideDetailsView;
	/**
	 * Set to false in onCreateView and to true once the loaded callback has drawn the route;
	 * onResume redraws only when it is true.
	 */
	private Boolean mRouteShown;

	protected DrawerLayout mDrawerLayout;
	protected ListView mDirections, mDrawerList;

	private ArrayList<View> mImageViews;

	public RideDetailsFragment(TransportMode mode, ArrayList<View> imageViews) {
		super(mode);
		mImageViews = imageViews;
	}

    public RideDetailsFragment(TransportMode mode) {
        super(mode);
    	mImageViews = new ArrayList<View>();
    }

	/**
	 * Sets the loading flag and stores the trip before delegating, so onStart can show the dialog
	 * while the load runs. The callback's UI work is posted to mHandler rather than run where the
	 * callback fires.
	 */
	public void showDetails(MapMarker m, GallaVoTrip trip) {
		mIsRidescouting = (trip != null);

		this.trip = trip;
		
		showDetails(m, trip, new AsyncCallback() {
			@Override
			public void call() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							mIsRidescouting = false;
							// drawPolyline centres the map on these two nodes, so they must be
							// looked up before populateUI runs.
							mStart = mGraphController.getNodeById("start");
							mEnd = mGraphController.getNodeById("end");

							setUpDrawer();
							populateUI();

							mRouteShown = true;
						} catch (Exception e) {
							Log.d(TAG, "EXCEPTION: ", e);
						} finally {
			   				 // Runs whether or not the UI work threw, so the dialog never stays up
			   				 // after a failed load; any error from hiding it is swallowed.
			   				 try {
				    	            if (mProgressDialog != null && mProgressDialog.isShowing()) {
				    	            	mProgressDialog.hide();
				    	            }
			   				 } catch (Exception ex) {
			   				 }
				         }

					}
				});

			}
		});
	}

	/**
	 * The subclass hook runs first, then both notification buttons are shown together only when
	 * hasNotifications is true; with the default false both are GONE.
	 */
	protected void setupNotifications() {
		setNotificationSettings();
		mRideDetailsView
				.findViewById(R.id.notifications_button).setVisibility(hasNotifications() ? View.VISIBLE: View.GONE);
		mRideDetailsView
		.findViewById(R.id.notification_settings_button).setVisibility(!hasNotifications() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Redraws the route on return only after a load has completed since the view was created;
	 * failures are only logged.
	 */
	public void onResume() {
		Log.d(TAG, "OnResume");
		super.onResume();

		if (mRouteShown) {
			try {
				populateUI();
			} catch (Exception e) {
				Log.d(TAG, "EXCEPTION", e);
			}
		}
	}

	public void onStart() {
		super.onStart();

        if (mIsRidescouting) {
            // The dialog has an empty title, and its message is built from the transport mode's
            // string form.
            mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading "
                    + getTransportMode() + " details... ");
        }

		setupNotifications();

		// The host must be a MainActivity, or this cast throws.
		MainActivity activity = (MainActivity) getActivity();
		mLastMode = activity.setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);
		activity.getActionBar().hide();
		// The drawer is only present once setUpDrawer has run. onStop detached its adapter, so it
		// is attached again here.
		if (mDrawerLayout != null) {
			// onStop detached the adapter and locked the drawer closed; both are reversed here.
			mDrawerList.setAdapter(mAdapter);
			mDrawerLayout.setDrawerLockMode(
					DrawerLayout.LOCK_MODE_UNLOCKED, mDrawerList);
		}

		// Traffic stays off while details are shown; onStop turns it back on.
		activity.getMapFragment().setTrafficEnabled(false);
		// Both format slots take the provider name, so "CityTaxi" gives the action
		// "RideResults_CityTaxi_CityTaxiDetails"; mProviderName comes from onViewCreated, which
		// runs before onStart.
		mTracker.send(MapBuilder.createEvent(
				"Results Action",
				String.format("RideResults_%s_%sDetails", mProviderName,
						mProviderName),
				String.format("%s details fragment opened.", mProviderName),
				null).build());
	}

	@Override
	public void onStop() {

        // Hidden here so the dialog does not stay up over the screen shown after this one.
        if (mProgressDialog != null) {
            mProgressDialog.hide();
        }

		// While stopped the drawer cannot be opened and holds no adapter; onStart restores both.
		if (mDrawerLayout != null && mDrawerList != null) {
			mDrawerLayout.setDrawerLockMode(
					DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerList);
			mDrawerList.setAdapter(null);
		}

		// Undoes onStart's changes to the action bar, screen mode and map traffic.
		if (activity != null) {
			MainActivity activity = (MainActivity) getActivity();
			if (activity.getActionBar() != null)
				activity.getActionBar().show();

			activity.setFullScreen(mLastMode);
			activity.getMapFragment().setTrafficEnabled(true);
		}

		super.onStop();
    }

    /**
     * The shared views are bound before setupHeader, setupActions and setupDetails run, so the
     * subclass hooks can fill them. mRouteShown is reset at the end, so onResume does not redraw
     * until a new load finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);

        mRideDetailsView = inflater.inflate(R.layout.fragment_ride_details, container, false);

        mHeader = mRideDetailsView.findViewById(R.id.header);
        mHeaderTitle = (TextView)mRideDetailsView.findViewById(R.id.header_title);
        // A marquee scrolls only while its view is selected, so the title is selected here to make
        // long titles scroll.
        mHeaderTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mHeaderTitle.setSelected(true);

        mInfoButton = (ImageView)mRideDetailsView.findViewById(R.id.info_button);

        mNotificationSettingsButton = (ImageView)mRideDetailsView.findViewById(R.id.notification_settings_button);
        // The settings icon opens or closes the notifications list rather than changing any
        // setting itself.
        mNotificationSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleNotificationsView();
			}
		});

        mNotificationsButton = (ToggleButton)mRideDetailsView.findViewById(R.id.notifications_button);


        mNotificationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle's new checked state decides whether notifications for the trip are
				// enabled or disabled.
				startNotifications(mNotificationsButton.isChecked());
			}
		});


        mInfoView = (LinearLayout)mRideDetailsView.findViewById(R.id.details_container);
        mInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleInfoView();

			}
		});

        mActionButtons = (LinearLayout)mRideDetailsView.findViewById(R.id.buttons_container);
        mActionButton = (Button)mActionButtons.findViewById(R.id.action_button);

        mDirections = (ListView)mRideDetailsView.findViewById(R.id.ride_directions);

        setupHeader();
        setupActions();
        setupDetails();

        mNotificationsView = mRideDetailsView.findViewById(R.id.notifications_list);
        // The notifications list starts hidden; toggleNotificationsView is the only code here that
        // shows it.
        mNotificationsView.setVisibility(View.GONE);

        addTrip(this.trip, this.mRide);
		mMap = ((MainActivity)getActivity()).getMapFragment();

        setUpClickListeners(mRideDetailsView);

        mTracker = EasyTracker.getInstance(getActivity());

        mRouteShown = false;

    	return mRideDetailsView;
    }

	/**
	 * Only VISIBLE counts as open, so an INVISIBLE panel becomes VISIBLE on the next toggle.
	 */
	protected void toggleInfoView() {
		mInfoView.setVisibility(mInfoView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

    /**
     * Default for rides without notifications; subclasses return true to show the notification
     * buttons.
     */
    protected boolean hasNotifications() {
    	return false;
    }
    protected void setNotificationSettings() {

    }

	/**
	 * Opening the notifications list first closes the info panel, so this path never leaves both
	 * open.
	 */
	protected void toggleNotificationsView() {
		if (mNotificationsView.getVisibility() == View.VISIBLE) {
			mNotificationsView.setVisibility(View.GONE);
        } else {
        	if (mInfoView.getVisibility() == View.VISIBLE){
        		toggleInfoView();
        	}
            mNotificationsView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Shrinks the view vertically from full height to zero over 500 ms, then sets it GONE so it
     * stops taking up layout space.
     */
    private void slideUp(final View view) {
        ScaleAnimation animSlide = new ScaleAnimation(1f, 1f, 1f, 0f);
        animSlide.setDuration(500);

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        };

        animSlide.setAnimationListener(listener);
        view.startAnimation(animSlide);
    }

    /**
     * The view is made VISIBLE before the animation starts so there is something to draw;
     * fillBefore applies the zero starting scale from the first frame.
     */
    private void slideDown(View view) {
        Animation animSlide = new ScaleAnimation(1f, 1f, 0f, 1f);
        animSlide.setFillBefore(true);
        animSlide.setDuration(500);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animSlide);
    }

	private void addTrip(GallaVoTrip trip, MapMarker ride) {

	}

    /**
     * The provider comes from the trip's ride first, then from mRide; if neither has a name, the
     * transport mode's display name is used instead.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        Provider p = null;
        if (trip != null && trip.getRide() != null) {
            p = trip.getRide().getProvider();
        } else if (mRide != null) {
            p = mRide.getProvider();
        }

        if (p != null && null != p.name) {
            mProviderName = p.name.replaceAll("\\s", "");
        } else {
            mProviderName = getTransportMode().getDisplayName().replaceAll(
                    "\\s", "");
        }

        mTracker = EasyTracker.getInstance(getActivity());

    }

    /**
     * Row layout for each drawer entry; setUpDrawer binds the menu data into it.
     */
    protected abstract int getLayout();
    private void setUpClickListeners(View v) {

    }
    protected abstract void setupHeader();
    protected abstract void setupDetails();
    protected abstract void setupActions();

    public void onClick(View v) {}

    protected void onDrawerOpened() {}

	/**
	 * Needs a non-null trip and mStart and mEnd already set by the showDetails callback. Generic
	 * trips draw one route; others draw every Directions entry, all with index 0. The map is then
	 * centred between start and end, and its markers are replaced with the trip's.
	 */
	public void drawPolyline() {
		if (trip.isGeneric()) {
			mMap.showRoute(trip.getGenericDirections(),
					0);
		} else {
			Directions[] directions = trip.getDirectionsArray();
			if (directions.length > 0) {
				for (Directions d : directions) {
					mMap.showRoute(d, 0);
				}
			}
		}

		mMap.centerMapOnTrip(mStart.getPosition(),
				mEnd.getPosition(), null);

		mMap.replaceAllMarkersWith(trip.getMarkers());
	}

	/**
	 * Lists one row per direction step, each with a maneuver or travel-mode icon and its
	 * instruction text.
	 */
	class DirectionsAdapter extends BaseAdapter {
		List<Directions> mDirections;
        private LayoutInflater mInflater;

		DirectionsAdapter(List<Directions> d) {
			mDirections = d;
		}

		/**
		 * Counts steps only in the first route of the first entry that has a non-empty routes list
		 * and non-null legs. Example: entries A with no routes, B whose route has legs of 3 and 2
		 * steps, and C with 4 steps give 5; C is never reached because of the break.
		 */
		@Override
		public int getCount() {
			int steps = 0;

			if (mDirections != null) {

				// only the first route of the first usable direction is counted
				for (Directions dir : mDirections) {
					if (null != dir && null != dir.routes
							&& dir.routes.size() > 0) {
						Directions.Route route = dir.routes.get(0);
						if (route != null && route.legs != null) {
							for (Directions.Leg leg : route.legs) {
								if (leg.steps != null) {
									steps += leg.steps.size();
								}
							}

							break;
						}
					}
				}
			}

			return steps;
		}

		/**
		 * Walks every route, leg and step of every entry in order and returns the step at that
		 * flat index, or null past the end. Unlike getCount, it does no null checks.
		 */
		@Override
		public Object getItem(int position) {
			int i = 0;
			for (Directions dir : mDirections) {
				for (Directions.Route route : dir.routes) {
					for (Directions.Leg leg : route.legs) {
						for (Directions.Step step : leg.steps) {
							if (i == position)
								return step;
							i++;
						}
					}
				}
			}
			return null;
		}

		/**
		 * The step's hashCode serves as the row id; a position with no step gets 0.
		 */
		@Override
		public long getItemId(int position) {
			Directions.Step step = (Directions.Step) getItem(position);
			if (null != step) {
				return step.hashCode();
			} else {
				return 0;
			}
		}

		/**
		 * The convertView is reused when given, otherwise inflated. A step's icon and text are set
		 * only when present, and a parse failure clears the text. Even positions get the dark
		 * green tint and odd ones are transparent, so rows 0, 2 and 4 are tinted.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
		        convertView = inflate(R.layout.transit_route_item);
		    }

			if (convertView != null) {
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				TextView directions = (TextView) convertView.findViewById(R.id.directions);

				Directions.Step step = (Directions.Step) getItem(position);
				if (step != null) {
					Drawable iconDrawable = getDrawable(step);
					if (iconDrawable != null && icon != null) {
						icon.setImageDrawable(iconDrawable);
					}
					if (null != directions && step.html_instructions != null) {
						try {
							directions
									.setText(Html
											.fromHtml(step.html_instructions));
						} catch (Exception ex) {
							directions.setText("");
						}
					}

				}

				Resources res = getResources();
				if (res != null) {
					if (position % 2 == 1) {
						convertView.setBackgroundColor(res
								.getColor(R.color.transparent));
					} else {
						convertView
								.setBackgroundColor(res
										.getColor(R.color.dark_green_xlight_transparent));
					}
				}
			}

			return convertView;
		}

		/**
		 * The maneuver takes precedence over travel_mode. Slight turns share the plain turn icons,
		 * and forks use the merge-left or merge-right icons. An unknown maneuver or mode, or a
		 * step with neither, is logged and yields null, so getView leaves the icon untouched.
		 */
		Drawable getDrawable(Directions.Step step) {
			Resources res = getResources();
			Drawable image = null;

			if (step.maneuver != null) {
				if ("turn-left".equals(step.maneuver)
						|| "turn-slight-left".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_turn_left_diricon);
				} else if ("turn-right".equals(step.maneuver)
						|| "turn-slight-right".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_turn_right_diricon);
				} else if ("fork-right".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_merge_right);
				} else if ("fork-left".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_merge_left);
				} else if ("ramp-right".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_exit_right_diricon);
				} else if ("ramp-left".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_exit_left_diricon);
				} else if ("merge".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_merge_diricon);
				} else {
					Log.d(TAG, "need icon for " + step.maneuver);
				}
			} else if (step.travel_mode != null) {
				TransportMode mode = TransportMode
						.fromType(step.travel_mode);
				if (mode != null) {
					image = res.getDrawable(TransportMode.getIcon(mode));
				} else {
					Log.d(TAG, "need icon for " + step.travel_mode);
				}
			} else {
				Log.d(TAG, "ICON step missing maneuver and travel_mode: " + step);
			}
			return image;
		}

		/**
		 * The inflater is taken from the activity once and cached; it is fetched only while the
		 * activity exists and is not finishing.
		 */
		private View inflate(int id) {
	        if (mInflater == null) {
	            Activity activity = getActivity();
	            if (activity != null && !activity.isFinishing()) {
	                mInflater = activity.getLayoutInflater();
	            }
	        }
	        return mInflater.inflate(id, null, false);
	    }

	}

	/**
	 * Counts, fetches and draws steps as DirectionsAdapter does, but starts minimized so only the
	 * first step shows; tapping a row expands or collapses the list.
	 */
	class CollapsibleDirectionsAdapter extends BaseAdapter {
			List<Directions> mDirections;
	        private LayoutInflater mInflater;
			boolean mMinimized;

			CollapsibleDirectionsAdapter(List<Directions> d) {
				mDirections = d;
				mMinimized = true;
			}

			@Override
			public int getCount() {
				int steps = 0;

				if (mDirections != null) {

					for (Directions dir : mDirections) {
						if (null != dir && null != dir.routes
								&& dir.routes.size() > 0) {
							Directions.Route route = dir.routes.get(0);
							if (route != null && route.legs != null) {
								for (Directions.Leg leg : route.legs) {
									if (leg.steps != null) {
										steps += leg.steps.size();
									}
								}

								break;
							}
						}
					}
				}

				// while minimized only a single row is shown
				if (mMinimized && steps > 0) {
					return 1;
				} else {
					return steps;
				}


			}

			@Override
			public Object getItem(int position) {
				int i = 0;
				for (Directions dir : mDirections) {
					for (Directions.Route route : dir.routes) {
						for (Directions.Leg leg : route.legs) {
							for (Directions.Step step : leg.steps) {
								if (i == position)
									return step;
								i++;
							}
						}
					}
				}
				return null;
			}

			@Override
			public long getItemId(int position) {
				Directions.Step step = (Directions.Step) getItem(position);
				if (null != step) {
					return step.hashCode();
				} else {
					return 0;
				}
			}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
	        convertView = inflate(R.layout.transit_route_item);
	    }

		if (convertView != null) {
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView directions = (TextView) convertView.findViewById(R.id.directions);

			Directions.Step step = (Directions.Step) getItem(position);
			if (step != null) {
				Drawable iconDrawable = getDrawable(step);
				if (iconDrawable != null && icon != null) {
					icon.setImageDrawable(iconDrawable);
				}
				if (null != directions && step.html_instructions != null) {
					try {
						directions
								.setText(Html
										.fromHtml(step.html_instructions));
					} catch (Exception ex) {
						directions.setText("");
					}
				}

			}

			Resources res = getResources();
			if (res != null) {
				if (position % 2 == 1) {
					convertView.setBackgroundColor(res
							.getColor(R.color.transparent));
				} else {
					convertView
							.setBackgroundColor(res
									.getColor(R.color.dark_green_xlight_transparent));
				}
			}

			// Each tap flips between one row and all counted steps; notifyDataSetChanged makes the
			// list ask getCount again.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMinimized = !mMinimized;
					notifyDataSetChanged();
				}
			});
		}

		return convertView;
	}

		Drawable getDrawable(Directions.Step step) {
			Resources res = getResources();
			Drawable image = null;

			if (step.maneuver != null) {
				if ("turn-left".equals(step.maneuver)
						|| "turn-slight-left".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_turn_left_diricon);
				} else if ("turn-right".equals(step.maneuver)
						|| "turn-slight-right".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_turn_right_diricon);
				} else if ("fork-right".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_merge_right );
				} else if ("fork-left".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_merge_left);
				} else if ("ramp-right".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_exit_right_diricon);
				} else if ("ramp-left".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_exit_left_diricon);
				} else if ("merge".equals(step.maneuver)) {
					image = res.getDrawable(R.drawable.ic_merge_diricon);
				} else{
					Log.d(TAG, "need icon for " + step.maneuver);
				}
			} else if (step.travel_mode != null){
				TransportMode mode = TransportMode
						.fromType(step.travel_mode);
				if (mode != null) {
					image = res.getDrawable(TransportMode.getIcon(mode));
				} else {
					Log.d(TAG, "need icon for " + step.travel_mode);
				}
			} else {
				Log.d(TAG, "ICON step missing maneuver and travel_mode: " + step);
			}
			return image;
		}

		private View inflate(int id) {
	        if (mInflater == null) {
	            Activity activity = getActivity();
	            if (activity != null && !activity.isFinishing()) {
	                mInflater = activity.getLayoutInflater();
	            }
	        }
	        return mInflater.inflate(id, null, false);
	    }
	}

	/**
	 * Shows the top SimpleAdapter's rows first and the direction rows after them, shifting
	 * positions past the top block. Example: 2 top rows and 5 steps give 7 rows, and position 4
	 * maps to step position 2.
	 */
	class CompoundAdapter extends BaseAdapter {
		DirectionsAdapter mDirectionsData;
		SimpleAdapter mTopData;

		CompoundAdapter(SimpleAdapter t,
				DirectionsAdapter b) {
			mTopData = t;
			mDirectionsData = b;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (mTopData != null)
				count += mTopData.getCount();


			if (mDirectionsData != null)
				count += mDirectionsData.getCount();

			return count;
		}

		@Override
		public Object getItem(int position) {
			if (mTopData != null) {
				if (position < mTopData.getCount()) {
					return mTopData.getItem(position);
				}

				position -= mTopData.getCount(); // adjust
			}


			if (mDirectionsData != null
					&& position < mDirectionsData.getCount()) {
				return mDirectionsData.getItem(position);
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			if (mTopData != null) {
				if (position < mTopData.getCount()) {
					return mTopData.getItemId(position);
				}

				position -= mTopData.getCount(); // adjust
			}


			if (mDirectionsData != null
					&& position < mDirectionsData.getCount()) {
				return mDirectionsData.getItemId(position);
			}

			return 0;
		}

		/**
		 * A null convertView is passed to both sub-adapters, so a recycled row from one block's
		 * layout is never handed to the other block's adapter. Positions past both blocks return
		 * null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mTopData != null) {
				if (position < mTopData.getCount()) {
					return mTopData.getView(position, null, parent);
				}

				position -= mTopData.getCount(); // adjust
			}



			View v = null;
			if (mDirectionsData != null
					&& position < mDirectionsData.getCount()) {
				v = mDirectionsData.getView(position, null, parent);
			}

			return v;
		}
	}

	/**
	 * The activity must be a MainActivity with its notification service bound. The result is shown
	 * as a long Toast.
	 */
	protected void startNotifications(boolean start) {
		// The cast needs a MainActivity, and the service binding must already exist; there is no
		// check for either.
		NotificationService ns = ((MainActivity) activity).getNotificationServiceBinding();
		String message = "Notifications ";
		if (start) {
			ns.enableNodifications(trip);
			message += "enabled";
		} else {
			ns.disableNodifications(trip);
			message += "disabled";
		}
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * The drawer views are looked up in the activity's layout, not in this fragment's view. Each
	 * menu row's seven keys are bound, by array position, to the seven text views in the getLayout
	 * row layout, so the two arrays must stay the same length and order. The drawer is then
	 * unlocked.
	 */
	protected void setUpDrawer() {

		mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) getActivity().findViewById(R.id.right_drawer);
		List<HashMap<String,Object>> drawerData = getDrawerMenu();

		mAdapter = new SimpleAdapter(getActivity(), drawerData,
				getLayout(),
				new String[] { "drawer_type_label", "drawer_depart_label", "drawer_duration_to_stop_value",
				"drawer_depart_value", "drawer_arrive_value", "drawer_distance_value",
				"drawer_cost_value"},
				new int[] { R.id.drawer_type_label, R.id.drawer_depart_label, R.id.drawer_duration_to_stop_value,
				 R.id.drawer_depart_value, R.id.drawer_arrive_value, R.id.drawer_distance_value, R.id.drawer_cost_value});

		mDrawerList.setAdapter(mAdapter);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mDrawerList);
	}

	protected abstract Drawable getRideIcon();

	protected abstract List<HashMap<String,Object>> getDrawerMenu();

	/**
	 * Clears the previous route before drawing, so repeated calls such as from onResume do not
	 * stack polylines; nothing happens without a map and a trip.
	 */
	protected void populateUI() {
		if (mMap != null && null != trip) {
			mMap.clearRoute();
			drawPolyline();
		}
	}
}
