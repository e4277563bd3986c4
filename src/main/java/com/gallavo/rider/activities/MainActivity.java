/*
 * Runs the rider's main screen: a map fragment in content_frame, with list, calendar, details and
 * settings fragments swapped into trip_container, plus the drawer, search bar, compass rotation
 * and bound background services. Most control arrives as Otto bus events, which this activity only
 * receives between bus registration in onStart and unregistration in onStop. Location readings
 * flow from setupLocationUpdates into updateLocation and loadConfig, and a Configuration posted
 * back on the bus triggers icon downloads and then ProvidersUpdatedEvent. Camera moves and
 * DataRequestEvent fetch providers and post DataLoadedEvent and DisplayMarkersEvent. mAppMode,
 * mSearchMode, mMapState and mLastLocation are shared across these paths.
 */
package com.gallavo.rider.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.mobileapptracker.MobileAppTracker;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ApiResponse;
import com.gallavo.api.response.ProvidersResponse;
import com.gallavo.auth.SessionManager;
import com.gallavo.auth.events.SessionEnded;
import com.gallavo.auth.events.SessionStarted;
import com.gallavo.model.Configuration;
import com.gallavo.model.Event;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Profile;
import com.gallavo.model.Provider;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.model.providers.driving.ZipCarProvider;
import com.gallavo.model.taxi.TaxiStatus;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.adapters.LeftDrawerAdapter;
import com.gallavo.rider.controllers.Car2GoController;
import com.gallavo.rider.controllers.TaxiController;
import com.gallavo.rider.data.GraphController;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.MarkerManager;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.data.trips.RideShareTrip;
import com.gallavo.rider.events.AnnotationLockedEvent;
import com.gallavo.rider.events.BearingChangedEvent;
import com.gallavo.rider.events.DataLoadedEvent;
import com.gallavo.rider.events.DataLoadingFailedEvent;
import com.gallavo.rider.events.DataRequestEvent;
import com.gallavo.rider.events.DisplayMarkersEvent;
import com.gallavo.rider.events.DisplayRideListFragmentEvent;
import com.gallavo.rider.events.FragmentDismissedEvent;
import com.gallavo.rider.events.LocationChangedEvent;
import com.gallavo.rider.events.MarkerGetWalkingEvent;
import com.gallavo.rider.events.MarkerTappedEvent;
import com.gallavo.rider.events.ProvidersUpdatedEvent;
import com.gallavo.rider.events.RideScoutingEvent;
import com.gallavo.rider.events.StartEndSelectedEvent;
import com.gallavo.rider.events.TaxiEvent;
import com.gallavo.rider.events.oauth.LoginCompletedEvent;
import com.gallavo.rider.events.oauth.LoginRequestEvent;
import com.gallavo.rider.events.rental.BookingEvent;
import com.gallavo.rider.fragments.BounceFragment;
import com.gallavo.rider.fragments.CalendarEventsFragment;
import com.gallavo.rider.fragments.GlobalNotificationsSettingsFragment;
import com.gallavo.rider.fragments.ListViewFragment;
import com.gallavo.rider.fragments.LoginFragment;
import com.gallavo.rider.fragments.MapFragment;
import com.gallavo.rider.fragments.PaymentsFragment;
import com.gallavo.rider.fragments.ProfileFragment;
import com.gallavo.rider.fragments.RideCompletedFragment;
import com.gallavo.rider.fragments.RideListFragment;
import com.gallavo.rider.fragments.RidePrefsFragment;
import com.gallavo.rider.fragments.TaxiFragment;
import com.gallavo.rider.fragments.TransitScheduleFragment;
import com.gallavo.rider.fragments.TutorialFragment;
import com.gallavo.rider.fragments.WebViewFragment;
import com.gallavo.rider.fragments.details.BaseDetailsFragment;
import com.gallavo.rider.notifications.NotificationService;
import com.gallavo.rider.services.EventsService;
import com.gallavo.rider.ui.widgets.ABSearch;
import com.gallavo.util.BitmapManager;
import com.gallavo.util.BusProvider;
import com.gallavo.util.Utils;
import com.gallavo.util.volley.BitmapLruCache;
import com.ridescoutapp.android.gallavo.R;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.tapjoy.TapjoyConnect;
import com.urbanairship.UAirship;
import com.urbanairship.google.PlayServicesUtils;
import com.urbanairship.location.UALocationManager;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is the single click listener for the action-bar buttons, the map and day buttons
 * and the compass toggle. setupActionBar reattaches it each time the custom action-bar view is
 * replaced, and setUpClickListeners attaches it once to the buttons in the main layout.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
  private static final String TAG = "MainActivity";

  /**
   * IMPLICIT lets onCameraPositionChanged fetch providers when the camera moves. AB_SEARCH is set
   * while the search bar is shown and stops those fetches. toggleSearch is the only place that
   * switches between the two.
   */
  public enum SearchMode {
    IMPLICIT, AB_SEARCH
  }

  /**
   * Levels of chrome that setFullScreen applies: bottom controls and navigation buttons with the
   * action bar, navigation buttons only, or neither with the action bar hidden.
   */
  public enum SCREENMODE {
    ALL_BUTTONS, NAVIGATION_BUTTONS, FULL_SCREEN
  }

  /**
   * Records which of the map and day buttons is highlighted. onClick, the drawer listener and
   * onFragmentClosed compare against it to decide whether a mode switch is needed.
   */
  public enum APP_MODE {
    MODE_MAP, MODE_CALENDAR
  }

  public static final String SHARED_PREFS = "GallaVo";

  /**
   * Filled lazily by getDisplaySize and reused afterwards.
   */
  private Point mDisplaySize;

  private BitmapManager mBitmapManager;
  private ImageLoader mImageLoader;
  private DrawerLayout mDrawerLayout;
  private ListView mDrawerList;
  private ABSearch mABSearch;
  private Sensor mSensor;
  private SensorManager mSensorManager;
  private SensorListener mSensorListener;
  private ListViewFragment mListView;
  /**
   * Built when the activity is constructed so that openMap can add it on a fresh start. After a
   * restore, setUpDrawer swaps this reference for the fragment the framework put back into
   * content_frame.
   */
  private MapFragment mMap = MapFragment.newInstance();
  /**
   * Camera target at the last provider fetch. It stays null until the first fetch, and while it is
   * null the distance for the next camera move is taken as 2.
   */
  private LatLng mLastCameraPosition;
  /**
   * Holds one details fragment per transport mode, created on demand by getDetailsFragment and
   * then reused, so later rides of the same mode are shown in the same instance.
   */
  private HashMap<TransportMode, BaseDetailsFragment> mDetailsFragments = new HashMap<TransportMode, BaseDetailsFragment>();
  /**
   * A single ride-list fragment reused by onDisplayRideListEvent, which only adds it again when it
   * is not already visible.
   */
  private RideListFragment mRideListFragment = new RideListFragment();
  private BounceFragment mBounceFragment;
  private TaxiController mTaxiController = new TaxiController(this);
  /**
   * The graph controller is a shared instance. onStart registers it on the bus and onStop
   * unregisters it, alongside this activity.
   */
  private GraphController mGraphController = GraphController
      .getInstance(this);

  /**
   * Most recent calendar fragment created by selectItem. onBackPressed passes it in the
   * FragmentDismissedEvent for the "calendar" entry.
   */
  private CalendarEventsFragment mCalendarView;
  /**
   * Stays null until setFullScreen first runs, so that first call returns null as the previous
   * mode.
   */
  private SCREENMODE mCurrentMode;
  /**
   * Created on the main thread in onCreate. It delays the start/end events, retries configuration
   * loads and is handed to the configuration request.
   */
  private Handler mHandler;
  private View mProgressBarLayout;

  private Profile mUser;
  public MobileAppTracker mMobileAppTracker = null;
  private APP_MODE mAppMode = APP_MODE.MODE_MAP;
  /**
   * City name from the geocoder, written on a background thread by updateAddress. It is the
   * fallback location name for bookings and the label of the walking start node, and it stays null
   * until a lookup succeeds.
   */
  private String mLastCity;
  /**
   * Set only by setConfiguration. loadMarkers returns early while it is null, and the location
   * code requests a configuration only while it is still null.
   */
  private Configuration mConfig;

  private SearchMode mSearchMode = SearchMode.IMPLICIT;

  /**
   * Latest position, written by both location listeners and by updateLocation. It is null until
   * the first reading; in that case loadMarkers uses the configuration's coordinates instead.
   */
  private LatLng mLastLocation = null;

  private EasyTracker mTracker;
  /**
   * Continuous listener, registered by setupLocationUpdates for readings every 2000 ms and 1 m.
   * Unlike the one-shot first listener, it only records the position and refreshes the city name;
   * it posts no bus event and does not move the map.
   */
  private final LocationListener mLocationListener = new LocationListener() {
    public void onLocationChanged(Location location) {
      if (location != null) {
        mLastLocation = new LatLng(location.getLatitude(),
            location.getLongitude());
        // The position is copied into a final local so the thread geocodes this reading even if
        // mLastLocation changes before the thread runs.
        final LatLng latlng = mLastLocation;
        // the lookup goes over the network, so it is kept off the main thread
        new Thread() {
          public void run() {
            updateAddress(latlng);
          }
        }.start();
      }
    }

    // Provider status and enable/disable changes are ignored. setupLocationUpdates chooses the
    // provider again on every call.
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
  };
  /**
   * Non-null only while a wait for the first location is pending. The one-shot listener clears it
   * when it fires. unregisterLocationUpdates and onResume use it to tell whether that wait still
   * has to be stopped or restarted.
   */
  private LocationListener mFirstFixListener;
  /**
   * Map readiness reported through onMapStateChanged. loadMarkers reads and writes it under
   * mMapStateLock, and SensorListener.update reads it so it skips orientation work until the map
   * is READY.
   */
  private MapFragment.State mMapState = MapFragment.State.INITIALIZING;

  private Object mMapStateLock = new Object();
  /**
   * Address text of the latest start and end selections, kept by onStartEndSelectedEvent from each
   * event's address. Both start as empty strings.
   */
  public String lastStart = "";
  public String lastEnd = "";

  // ///////////////////////////////////////////////////////////////////////////
  // Getters and setters
  // ///////////////////////////////////////////////////////////////////////////
  public Profile getProfile() {
    return mUser;
  }

  public Configuration getConfig() {
    return mConfig;
  }

  @Produce
  public ImageLoader getImageLoader() {
    return mImageLoader;
  }

  /**
   * Produces the map fragment for new subscribers. After a restore, this is the fragment found in
   * content_frame.
   */
  @Produce
  public MapFragment getMapFragment() {
    return mMap;
  }

  @Produce
  public RideListFragment getListFragment() {
    return mRideListFragment;
  }

  public BitmapManager getBitmapManager() {
    return mBitmapManager;
  }

  @Override
  public void onClick(final View v) {
    // Dispatches on the clicked view's id; ids without a case are ignored.
    switch (v.getId()) {
    case R.id.button_side_menu:
      mTracker.send(MapBuilder.createEvent("Map Action",
          "MainMap_SideMenuTapped_SideMenuOpened",
          "User tapped the settings drawer.", null).build());
      // The same button opens the drawer when it is closed and closes it when it is open.
      if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
        mDrawerLayout.closeDrawer(mDrawerList);
      } else {
        mDrawerLayout.openDrawer(mDrawerList);
      }
      break;
    case R.id.button_search:
      // From calendar mode, the map entry is first brought back to the top of the back stack, and
      // only then is the search bar toggled over it.
      if (mAppMode != APP_MODE.MODE_MAP) {
        setAppMode(APP_MODE.MODE_MAP);
        showMap();
      }
      toggleSearch();
      break;
    case R.id.button_back:
      mTracker.send(MapBuilder.createEvent("Results Action",
          "UserFoldedMap", "user folded map.", null).build());
      // If the list fragment is minimized in map mode, it is reopened and maximized; otherwise the
      // default action bar is restored first. Both paths show the navigation buttons and put a new
      // list fragment in trip_container. The map then handles its own back step, and whether it
      // consumed the press is ignored.
      if
      (mListView !=null && mListView.isMinimized()
          && mAppMode == APP_MODE.MODE_MAP) {
        selectItem(LeftDrawerAdapter.ACTION_LISTVIEW, false);
        mListView.maximize();
        showNavigation();
      
      } else {
        setupActionBar(R.layout.action_bar);
        showNavigation();
        selectItem(LeftDrawerAdapter.ACTION_LISTVIEW, false);
      }
      mMap.onBackPressed();
      break;
    case R.id.map_button:
      // From calendar mode this returns to the map, pops everything above the map entry and shows
      // a list fragment marked as user-initiated. In map mode only the analytics event is sent.
      if (mAppMode != APP_MODE.MODE_MAP) {
        mTracker.send(MapBuilder.createEvent("Calendar Action",
            "CalendarView_MapButton_toMapView",
            "user pressed map button from calendar view.", null)
            .build());
        setAppMode(APP_MODE.MODE_MAP);
        showMap();
        selectItem(LeftDrawerAdapter.ACTION_LISTVIEW, true);
      }
      mTracker.send(MapBuilder.createEvent("Map Action",
          "DayCalendar_Map_toMainMap",
          "User tapped on map button.", null).build());
      break;
    case R.id.day_button:
      // Switches to calendar mode and opens the calendar fragment as user-initiated. Pressing it
      // while already in calendar mode only sends the analytics event.
      if (mAppMode != APP_MODE.MODE_CALENDAR) {
        setAppMode(APP_MODE.MODE_CALENDAR);
        selectItem(LeftDrawerAdapter.ACTION_CALENDAR, true);
      }
      mTracker.send(MapBuilder.createEvent("Map Action",
          "MainMap_DayButton_toDayCalendar",
          "User tapped on day button.", null).build());
      break;
    case R.id.map_navigation:
      // The new state is stored under "active" in "GallaVoApp.map_navigation".
      // setupMapNavigation reads it on the first location fix. Any error while saving is ignored.
      // The button shows full opacity when on and 0.4 when off.
      final boolean active = mSensorListener.toggle();
      try {
        SharedPreferences prefs = getSharedPreferences(
            "GallaVoApp.map_navigation", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("active", active).commit();
      } catch (Exception e) {
      }
      findViewById(R.id.map_navigation).setAlpha(active ? 1.0f : 0.4f);
      break;
    }
  }

  /**
   * Flips the search bar between shown and hidden and keeps three things in step with it: a
   * visible list fragment is minimized or maximized, the action bar switches between the back
   * layout and the default one, and mSearchMode moves to AB_SEARCH or back to IMPLICIT. Callers
   * that only want the bar closed check for VISIBLE before calling.
   */
  private void toggleSearch() {
    if (mABSearch.getVisibility() == View.GONE) {
      mABSearch.setVisibility(View.VISIBLE);
      if (mListView != null && mListView.isVisible()) {
        mListView.minimize();
      }
      setupActionBar(R.layout.action_bar_back);
      mSearchMode = SearchMode.AB_SEARCH;
    } else {
      mABSearch.setVisibility(View.GONE);
      if (mListView != null && mListView.isVisible()) {
          mListView.maximize();
      }
      setupActionBar(R.layout.action_bar);
      mSearchMode = SearchMode.IMPLICIT;
    }

  }

  /**
   * Pops every back-stack entry above the one named "map" that openMap added. Flag 0 keeps that
   * entry itself, so the map stays.
   */
  private void showMap() {
    getSupportFragmentManager().popBackStack("map", 0);
  }

  /**
   * Shows the overlay used during provider fetches. onCameraPositionChanged hides it again in both
   * the success and the failure callback.
   */
  public void startProgress() {
    mProgressBarLayout.setVisibility(View.VISIBLE);
  }

  public void stopProgress() {
    mProgressBarLayout.setVisibility(View.GONE);
  }

  public void setAppMode(final APP_MODE mode) {
    // The mode is stored before the buttons are looked up, so it changes even when the buttons are
    // missing from the layout; only the highlighting is skipped then. The active button gets green
    // text and the nav_button background, and the other gets disabled text and no background.
    mAppMode = mode;
    final TextView map = (TextView) findViewById(R.id.map_button);
    final TextView day = (TextView) findViewById(R.id.day_button);
    final Resources res = getResources();
    if (map == null || day == null) {
      return;
    }
    switch (mAppMode) {
    case MODE_MAP:
      map.setTextColor(res.getColor(R.color.dark_green_text));
      map.setBackgroundResource(R.drawable.nav_button);

      day.setTextColor(res.getColor(R.color.disabled_text));
      // Resource id 0 removes the background.
      day.setBackgroundResource(0);
      break;
    case MODE_CALENDAR:
      map.setTextColor(res.getColor(R.color.disabled_text));
      map.setBackgroundResource(0);

      day.setTextColor(res.getColor(R.color.dark_green_text));
      day.setBackgroundResource(R.drawable.nav_button);
      break;
    }

  }

  /**
   * setup click listeners
   */
  private void setUpClickListeners() {
    // These buttons live in the main layout, not the action bar, so they are wired only once. The
    // action-bar buttons are wired in setupActionBar.
    this.findViewById(R.id.map_navigation).setOnClickListener(this);
    this.findViewById(R.id.map_button).setOnClickListener(this);
    this.findViewById(R.id.day_button).setOnClickListener(this);
  }

  /**
   * Replaces the action bar's custom view with the given layout and hooks this activity to
   * whichever of the side-menu, search and back buttons that layout contains. The layouts differ
   * in which buttons exist, hence the null checks. The listeners go away with the old view, so
   * this must run after every swap. Without an action bar nothing happens.
   */
  private void setupActionBar(final int layout) {
    
    final ActionBar bar = getActionBar();

    if (bar != null) {
      bar.setCustomView(layout);
      bar.setDisplayShowCustomEnabled(true);
      bar.setDisplayUseLogoEnabled(false);
      // A transparent drawable used as the icon keeps the app icon from showing beside the custom
      // view.
      bar.setIcon(new ColorDrawable(getResources().getColor(
          android.R.color.transparent)));
    } else {
      return;
    }

    final View view = bar.getCustomView();
    View button = view.findViewById(R.id.button_side_menu);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = view.findViewById(R.id.button_search);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = view.findViewById(R.id.button_back);
    if (button != null) {
      button.setOnClickListener(this);
    }
  }

  /**
   * 
   * @param mode the com.gallavo.rider.activities.MainActivity.SCREENMODE to
   *          display
   * @return the com.gallavo.rider.activities.MainActivity.SCREENMODE
   *         of the previous mode
   */
  public SCREENMODE setFullScreen(final SCREENMODE mode) {
    // The previous mode is returned so a caller can restore it later. hideNavigation and
    // showNavigation change the same views without updating mCurrentMode.
    final SCREENMODE lastMode = mCurrentMode;
    mCurrentMode = mode;
    switch (mode) {
    case ALL_BUTTONS:
      this.findViewById(R.id.bottom_controls).setVisibility(View.VISIBLE);
      this.findViewById(R.id.nav_buttons_layout).setVisibility(View.VISIBLE);
      getActionBar().show();
      break;
    case NAVIGATION_BUTTONS:
      this.findViewById(R.id.nav_buttons_layout).setVisibility(View.VISIBLE);
      this.findViewById(R.id.bottom_controls).setVisibility(View.GONE);
      getActionBar().show();
      break;
    case FULL_SCREEN:
      this.findViewById(R.id.bottom_controls).setVisibility(View.GONE);
      this.findViewById(R.id.nav_buttons_layout).setVisibility(View.GONE);
      getActionBar().hide();
      break;
    }
    return lastMode;
  }

  public void hideNavigation() {
    final View view = findViewById(R.id.nav_buttons_layout);
    // Scales the buttons' height from full to zero over 500 ms. The view is set GONE only when the
    // animation ends, so it stays laid out while it shrinks.
    final ScaleAnimation a = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
    a.setDuration(500);
    a.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    view.startAnimation(a);
    // Hidden navigation comes with the back-arrow action bar; showNavigation restores the default
    // layout.
    setupActionBar(R.layout.action_bar_back);
  }

  public void showNavigation() {
    final View view = findViewById(R.id.nav_buttons_layout);
    // The reverse of hideNavigation: the height grows from zero to full over 500 ms. Fill-before
    // applies the zero height from the start, so the view that was just made visible begins at
    // zero height.
    final ScaleAnimation a = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
    a.setFillBefore(true);
    a.setDuration(500);
    view.setVisibility(View.VISIBLE);
    view.startAnimation(a);
    setupActionBar(R.layout.action_bar);
  }

  /** Used to obtain the size of the display.
   * 
   * @return a Point representing the size of the associated device display.
   */
  public synchronized Point getDisplaySize() {
    // Synchronized lazy read of the default display's pixel width and height. The Point is filled
    // once, and the same instance is returned to every later caller.
    if (mDisplaySize == null) {
      mDisplaySize = new Point();
      final DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      mDisplaySize.set(metrics.widthPixels, metrics.heightPixels);
    }
    return mDisplaySize;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Drawer
  // ///////////////////////////////////////////////////////////////////////////
  private class DrawerItemClickListener implements
      ListView.OnItemClickListener {

    /**
     * Rows that are not LeftDrawerAdapter.Item, or are inactive, are ignored. Tapping the calendar
     * row while already in calendar mode passes -1 to selectItem; that matches no case, so no
     * fragment is added and only the search bar and drawer are closed.
     */
    public void onItemClick(AdapterView<?> parent, View view,
        int position, long id) {
      final LeftDrawerAdapter adapter = (LeftDrawerAdapter) mDrawerList
          .getAdapter();
      final Object obj = adapter.getItem(position);
      if (obj instanceof LeftDrawerAdapter.Item && ((LeftDrawerAdapter.Item) obj).isActive()) {
        if (((LeftDrawerAdapter.Item) obj).getAction() == LeftDrawerAdapter.ACTION_CALENDAR) {
          if (mAppMode != APP_MODE.MODE_CALENDAR) {
            setAppMode(APP_MODE.MODE_CALENDAR);
            selectItem(((LeftDrawerAdapter.Item) obj).getAction(), true);
          } else {
            setAppMode(APP_MODE.MODE_CALENDAR);
            selectItem(-1, true);
          }
        } else {
          selectItem(((LeftDrawerAdapter.Item) obj).getAction(), true);
        }
      }

    }
  }

  /**
   * On a fresh start the map is added through openMap. After a restore the framework has already
   * put the map back, so the restored instance is looked up instead of adding mMap a second time.
   * The right-hand drawer is locked closed.
   */
  private void setUpDrawer(Bundle savedInstanceState) {
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerList = (ListView) findViewById(R.id.left_drawer);

    // Set the adapter for the list view
    mDrawerList.setAdapter(new LeftDrawerAdapter(this));
    // Set the list's click listener
    mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

    if (savedInstanceState == null) {
      openMap();
    } else {
      mMap = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

  }

  /**
   * Returns false while any cached details fragment is visible and true otherwise, including when
   * none has been created yet.
   */
  public boolean shouldDisplayInfoWindow() {
    for (final BaseDetailsFragment fragment : mDetailsFragments.values()) {
      if (fragment.isVisible()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Steps run in this order: crash reporting, analytics and attribution start; the bitmap and
   * image loaders are built; the layout is set before any findViewById; the sensors, drawer,
   * action bar, progress overlay and location updates are set up; the session is restored; the
   * services are bound and started. It ends in map mode with a non-user-initiated list fragment.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    com.crashlytics.android.Crashlytics.start(this);
    mTracker = EasyTracker.getInstance(this);
    final Resources res = getResources();
    MobileAppTracker.init(getApplicationContext(),
        res.getString(R.string.mat_id),
        res.getString(R.string.mat_key));
    mMobileAppTracker = MobileAppTracker.getInstance();
    mMobileAppTracker.setReferralSources(this);
    
    TapjoyConnect.requestTapjoyConnect(this, res.getString(R.string.tapjoy_app_id),
        res.getString(R.string.tapjoy_app_key));

    mBitmapManager = new BitmapManager(this);
    mBitmapManager.init();

    // Image requests share the API's Volley request queue and go through an LRU bitmap cache.
    // getImageLoader hands the loader to bus subscribers.
    mImageLoader = new ImageLoader(GallaVoApi2.REQUEST_QUEUE,
        new BitmapLruCache());
    mHandler = new Handler();
    setContentView(R.layout.activity_main);

    mABSearch = (ABSearch) findViewById(R.id.absearch);
    mABSearch.setTarget(
        (ImageView) findViewById(R.id.map_target),
        (TextView) findViewById(R.id.map_r_button));
    // The bar starts hidden. toggleSearch and the other callers decide what to do from whether it
    // is GONE or VISIBLE.
    mABSearch.setVisibility(View.GONE);

    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    // The rotation-vector sensor is preferred. Without it the accelerometer is used, and onResume
    // then also registers the magnetic-field sensor, because the fallback needs both readings.
    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (mSensor == null) {
      mSensor = mSensorManager
          .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    mSensorListener = new SensorListener();

    mMap.getMap();

    setUpDrawer(savedInstanceState);

    setupActionBar(R.layout.action_bar);
    setUpClickListeners();

    mProgressBarLayout = findViewById(R.id.progress_bar_linearlayout);
    stopProgress();

    // true means: use the last known location at once, or wait for the first reading, then start
    // continuous updates.
    setupLocationUpdates(true);

    // The saved session is restored before the manager receives the saved instance state.
    SessionManager.getInstance(this).restore();
    SessionManager.getInstance(this).onCreate(savedInstanceState);

    // Binding gives this activity direct references to the services. Starting them as well keeps
    // them running after onStop releases the bindings.
    bindServices();
    launchServices();

    setAppMode(APP_MODE.MODE_MAP);
    selectItem(LeftDrawerAdapter.ACTION_LISTVIEW, false);
    // The count comes from the "analytics" preferences and defaults to 1. At 3 or more, the
    // milestone is reported on every launch.
    if (getOpenedCount() >= 3) {
      mMobileAppTracker.measureAction("Opened App 3 Times or More");
    }

  }

  private int getOpenedCount() {
    final SharedPreferences sp = getSharedPreferences("analytics",
        Context.MODE_PRIVATE);
    return sp.getInt("opened", 1);
  }

  public ABSearch getABSearch() {
    return mABSearch;
  }

  /**
   * Looks up the cached fragment for the mode and creates it through
   * BaseDetailsFragment.getInstance only on the first request, so later calls for that mode return
   * the same instance.
   */
  private BaseDetailsFragment getDetailsFragment(
      final TransportMode mode) {
    BaseDetailsFragment fragment = mDetailsFragments.get(mode);
    if (fragment == null) {
      fragment = BaseDetailsFragment.getInstance(this, mode);
      mDetailsFragments.put(mode, fragment);
    }
    return fragment;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The session manager saves its own state into the same bundle that onCreate later hands back
    // to it.
    SessionManager.getInstance(this).onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    // Releases the cached bitmaps and the session, then unbinds from and stops the services
    // through closeService.
    super.onDestroy();
    mBitmapManager.clear();
    SessionManager.getInstance(this).onDestroy();
    closeService();
  }

  /**
   * Restarts what onPause and onStop stopped: the sensor listeners at UI rate, the service
   * bindings and location updates. The sensors are registered whether or not the compass is on;
   * SensorListener.update only posts bearings while it is active.
   */
  @Override
  public void onResume() {
    super.onResume();
    mMobileAppTracker.measureSession();
    TapjoyConnect.getTapjoyConnectInstance().appResume();
    AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
    AppEventsLogger.activateApp(this);
    bindServices();
    if (mSensorManager != null && mSensor != null) {
      mSensorManager.registerListener(mSensorListener, mSensor,
          SensorManager.SENSOR_DELAY_UI);
      // The magnetic-field sensor is added only when the fallback accelerometer is in use, because
      // getRotationMatrix needs gravity and geomagnetic readings together.
      if (mSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        mSensorManager.registerListener(
            mSensorListener,
            mSensorManager
            .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
            SensorManager.SENSOR_DELAY_UI);
      }
    }
    // Resuming never repeats the initial fix. It restarts continuous updates and a wait for the
    // first fix that is still pending.
    setupLocationUpdates(false);
    SessionManager.getInstance(this).onResume();
  }

  /**
   * Unregistering the sensor listener drops every sensor it was registered for.
   * unregisterLocationUpdates stops both the continuous listener and any pending first-location
   * listener.
   */
  @Override
  public void onPause() {
    super.onPause();// Always call the superclass method first
    TapjoyConnect.getTapjoyConnectInstance().appPause();
    if (mSensorManager != null) {
      mSensorManager.unregisterListener(mSensorListener);
    }
    unregisterLocationUpdates();
    SessionManager.getInstance(this).onPause();
  }

  @Override
  public void onStart() {
    super.onStart();
    final Bus bus = BusProvider.getInstance();
    bus.register(this);
    bus.register(mGraphController);
    bus.register(mABSearch);
    MarkerManager.getInstance(); // registers itself on the bus; DisplayMarkersEvent reads it
    mTracker.activityStart(this);
    SessionManager.getInstance(this).onStart();
    
    // Urban Airship location
    try {
      // Failures while enabling push-library location updates are logged and otherwise ignored, so
      // the rest of onStart still runs.
      final UALocationManager locationManager = UAirship
          .shared().getLocationManager();
      if (locationManager != null) {
        locationManager.setLocationUpdatesEnabled(true);
      }
    } catch (Exception e) {
      Log.d(TAG, e.getMessage(), e);
    }
    
    // The Play Services check runs only when the store is available, and the library handles any
    // Play Services error it finds.
    if (PlayServicesUtils.isGooglePlayStoreAvailable()) {
      // Google Play is available
      PlayServicesUtils.handleAnyPlayServicesError(this);
    }
  }

  /**
   * Mirrors onStart: push-library location is turned off, the three bus registrations are removed
   * and the tracker is stopped. Both services are also unbound here, and their flags are cleared
   * so onResume and the two service getters bind again later.
   */
  @Override
  public void onStop() {
    // Urban Airship location
    try {
      final UALocationManager locationManager = UAirship
          .shared().getLocationManager();
      if (locationManager != null) {
        locationManager.setLocationUpdatesEnabled(false);
      }
    } catch (Exception ex) {
      Log.d(TAG, ex.getMessage(), ex);
    }
    
    final Bus bus = BusProvider.getInstance();
    bus.unregister(mABSearch);
    bus.unregister(mGraphController);
    bus.unregister(this);
    mTracker.activityStop(this);
    if (mIsNotificationServiceBound) {
      unbindService(mConnection);
      mIsNotificationServiceBound = false;
    }
    if (mIsEventsServiceBound) {
      unbindService(mEventsConnection);
      mIsEventsServiceBound = false;
    }
    SessionManager.getInstance(this).onStop();
    super.onStop();
  }

  /**
   * Handles back in priority order. With no entries nothing happens. With a single entry the map
   * gets the press, and the activity finishes if the map doesn't consume it. Otherwise an open
   * drawer is closed, a visible list fragment that consumes the press resets the action bar and
   * search, an open search bar is closed, and only after all these is the top entry popped.
   */
  @Override
  public void onBackPressed() {
    final FragmentManager mgr = getSupportFragmentManager();
    if (mgr.getBackStackEntryCount() == 0) {
      return;
    }

    // Taken before anything is popped, so its name belongs to the screen this press is leaving.
    // The drawer and list-fragment branches return early and post no FragmentDismissedEvent.
    final FragmentManager.BackStackEntry entry = mgr.getBackStackEntryAt(mgr.getBackStackEntryCount() - 1);

    if (mgr.getBackStackEntryCount() == 1) {
      if (!mMap.onBackPressed()) {
        finish();
      }
    } else if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
      mDrawerLayout.closeDrawer(mDrawerList);
      return;
    } else if (mListView != null
        && mListView.isVisible()
        && mListView.onBackPressed()) {
      setupActionBar(R.layout.action_bar);
      if (mABSearch.getVisibility() == View.VISIBLE) {
        toggleSearch();
      }
      return;
    } else if (mABSearch.getVisibility() == View.VISIBLE) {
      toggleSearch();
    } else {
      super.onBackPressed();
    }

    // The captured entry's tag decides the follow-up. Calendar and list fragments are announced as
    // dismissed so onFragmentClosed can update the mode buttons; leaving ride results is only
    // tracked.
    if ("calendar".equals(entry.getName())) {
      BusProvider.getInstance().post(
          new FragmentDismissedEvent(mCalendarView));
    } else if ("listview".equals(entry.getName())) {
      BusProvider.getInstance().post(
          new FragmentDismissedEvent(mListView));
    } else if ("ride_results".equals(entry.getName())) {
      mTracker.send(MapBuilder.createEvent("Results Action",
          "RideResults_BackArrow_toMainMap",
          "User pressed back arrow from ride results page", null)
          .build());
    }

  }

  @Override
  protected void onActivityResult(final int requestCode,
      final int resultCode, final Intent data) {
    // Every result goes to the session manager first. The switch then handles only the OAuth and
    // card-scan request codes that this activity starts itself.
    super.onActivityResult(requestCode, resultCode, data);
    SessionManager.getInstance(this).onActivityResult(requestCode,
        resultCode, data);

    // OAUTH_REQUEST_CODE matches onLoginRequest. A login result is posted only when both the token
    // and the provider are present. The secret and verifier are passed as they are, possibly null.
    switch (requestCode) {
    case OAuthActivity.OAUTH_REQUEST_CODE:
      if (data != null) {
        final Bundle b = data.getExtras();
        final String token = b.getString("oauth_token");
        final String provider = b.getString("oauth_provider");
        if (token != null && provider != null) {
          BusProvider.getInstance().post(
              new LoginCompletedEvent(provider, token,
                  b.getString("oauth_token_secret"), b
                  .getString("oauth_verifier"), false,
                  resultCode));

        }
      }
      break;
    // The scan result is posted on the bus as the CreditCard object itself, so subscribers receive
    // it by that type. Without the scanResult extra nothing is posted.
    case CARD_IO_SCAN_REQUEST_CODE:
      if (data != null
          && data.hasExtra("io.card.payment.scanResult")) {
        final CreditCard scanResult = (CreditCard) data
            .getParcelableExtra("io.card.payment.scanResult");
        BusProvider.getInstance().post(scanResult);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Positions are the LeftDrawerAdapter actions, 0 to 10. Only ACTION_LISTVIEW and ACTION_CALENDAR
   * get back-stack tags, and those tags are what onBackPressed and onFragmentClosed match on.
   * ACTION_SUPPORT opens the mail chooser and adds no fragment.
   */
  private void selectItem(final int position, boolean userAction) {
    // update the main content by replacing fragments
    Fragment fragment = null;
    String tag = null;
    // Any open search bar is closed first. Each list or calendar selection builds a new fragment
    // and repoints mListView or mCalendarView to it, so those fields always name the most recently
    // created one.
    if (mABSearch.getVisibility() == View.VISIBLE) {
      toggleSearch();
    }
    switch (position) {
    case LeftDrawerAdapter.ACTION_LISTVIEW:
      mListView = new ListViewFragment();
      final Bundle args = new Bundle();
      args.putBoolean("user_action", userAction);
      mListView.setArguments(args);
      fragment = mListView;
      tag = "listview";
      break;
    case LeftDrawerAdapter.ACTION_LEGAL:
      fragment = new WebViewFragment();
      ((WebViewFragment) fragment).setUrl(getResources()
          .getString(R.string.privacy_url));
      mTracker.send(MapBuilder.createEvent("Settings Action",
          "Settings_LegalButton",
          "User tapped the legal information button in the left drawer.",
          null).build());
      break;
    case LeftDrawerAdapter.ACTION_SUPPORT:
      mTracker.send(MapBuilder.createEvent("Settings Action",
          "Settings_SupportButton_toEmailComposer",
          "User tapped the contact us button in the left drawer.",
          null).build());
      openSupport();
      break;
    case LeftDrawerAdapter.ACTION_SAFETY:
      fragment = new WebViewFragment();
      ((WebViewFragment) fragment).setUrl(getResources()
          .getString(R.string.safety_url));
      break;
    case LeftDrawerAdapter.ACTION_TUTORIAL:
      mTracker.send(MapBuilder.createEvent("Settings Action",
          "Settings_TutorialButton_toTutorials",
          "User tapped the tutorial button in the left drawer.",
          null).build());
      fragment = new TutorialFragment();
      break;
    case LeftDrawerAdapter.ACTION_SETTINGS:
      mTracker.send(MapBuilder.createEvent("Settings", "MainMap_SettingsButton_toSettings",
          "User tapped the settings button.", null).build());
      fragment = new GlobalNotificationsSettingsFragment();
      break;
    case LeftDrawerAdapter.ACTION_PAYMENT_INFO:
      fragment = new PaymentsFragment();
      break;
    case LeftDrawerAdapter.ACTION_RIDE_PREFS:
      mTracker.send(MapBuilder.createEvent("Settings Action",
          "Settings_RidePreferencesButton_toRidePreferences",
          "User tapped the ride preferences button in the left drawer.",
          null).build());
      fragment = new RidePrefsFragment();
      break;
    case LeftDrawerAdapter.ACTION_LOG_IN:
      mTracker.send(MapBuilder.createEvent(
          "Settings Action",
          "Settings_LoginButton_toSocialLogin",
          "User tapped the log in button in the left drawer.",
          null).build());
      fragment = new LoginFragment();
      break;
    case LeftDrawerAdapter.ACTION_PROFILE:
      fragment = new ProfileFragment();
      break;
    case LeftDrawerAdapter.ACTION_CALENDAR:
      mTracker.send(MapBuilder.createEvent("Settings", "Settings_LogIn_toCalendarEvents",
          "User tapped the calendar events button in the left drawer.",
          null).build());
      final Bundle args2 = new Bundle();
      args2.putBoolean("user_action", userAction);
      mCalendarView = new CalendarEventsFragment();
      mCalendarView.setArguments(args2);
      fragment = mCalendarView;
      tag = "calendar";
      break;

    }
    // Each fragment replaces whatever is in trip_container and gets its own back-stack entry.
    // Entries other than list and calendar have a null tag, so onBackPressed only pops them
    // without posting a dismissed event.
    if (fragment != null) {
      final FragmentManager fragmentManager = getSupportFragmentManager();
      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      transaction.replace(R.id.trip_container, fragment);
      transaction.addToBackStack(tag);
      transaction.commit();
    }

    // The drawer row is left unchecked, the title is cleared and the drawer is closed even when no
    // fragment was added.
    mDrawerList.setItemChecked(position, false);
    setTitle("");
    mDrawerLayout.closeDrawer(mDrawerList);
  }

  /**
   * Builds a support email. The subject format fills in the app's version name (empty if the
   * package lookup fails), the OS release string, and the signed-in user's id or "0" when there is
   * no session. The chooser lets the user pick a mail app.
   */
  private void openSupport() {
    String version = "";
    try {
      version = getPackageManager().getPackageInfo(
          getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    final String model = Build.VERSION.RELEASE;
    final String message = String.format(getResources().getString(
        R.string.support_email_subject), version, model,
        mUser == null ? "0" : mUser.id);
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("plain/text");
    intent.putExtra(Intent.EXTRA_EMAIL,
        new String[] { "support@mail.example" });
    intent.putExtra(Intent.EXTRA_SUBJECT, message);
    startActivity(Intent.createChooser(intent, "Contact support"));
  }

  /**
   * The map goes into content_frame, separate from trip_container, under the back-stack name
   * "map". showMap pops back to that entry, and onBackPressed treats a stack holding only one
   * entry as the base state.
   */
  private void openMap() {
    this.findViewById(R.id.trip_container).setVisibility(View.VISIBLE);
    final FragmentManager fragmentManager = getSupportFragmentManager();

    final FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.replace(R.id.content_frame, mMap);
    transaction.addToBackStack("map");
    transaction.commit();
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Location Stuff
  // ///////////////////////////////////////////////////////////////////////////
  private void unregisterLocationUpdates() {
    final LocationManager locationManager = (LocationManager) this
        .getSystemService(Context.LOCATION_SERVICE);
    locationManager.removeUpdates(mLocationListener);
    if (mFirstFixListener != null) {
      locationManager.removeUpdates(mFirstFixListener);
    }
  }

  /**
   * Asks for a fine, high-accuracy provider that also reports bearing, altitude and speed, with
   * any power use allowed and cost allowed. Only enabled providers are considered, because the
   * second argument is true.
   */
  public String getLocationProvider(LocationManager locationManager) {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
    criteria.setBearingRequired(true);
    criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
    criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
    criteria.setAltitudeRequired(true);
    criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
    criteria.setSpeedRequired(true);
    criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
    criteria.setCostAllowed(true);

    // Provider name returned by LocationManager.getBestProvider()
    // may be null if no provider matches the criteria,
    // so check for null before trying to get the location
    String provider = locationManager.getBestProvider(criteria, true);

    return provider;
  }

  /**
   * With initialize true it first seeds the screen. A last known location goes straight to
   * loadConfig, updateLocation and setupMapNavigation; otherwise a one-shot listener does the same
   * on the first reading. Every call then registers the continuous listener. When no provider
   * qualifies, nothing is registered at all.
   */
  private void setupLocationUpdates(boolean initialize) {
    final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    String provider = getLocationProvider(locationManager);

    if (initialize) {
      Location location = null;

      if (provider != null) {
        location = locationManager.getLastKnownLocation(provider);

      }

      if (location == null) {
        final Location dummyLocation = new Location("dummy");
        dummyLocation.setLatitude(39.83333);
        dummyLocation.setLongitude(-98.58333);
        dummyLocation.setAltitude(3050);
        dummyLocation.setBearing(0);
        // no last known location: wait for the first fix
        if (provider != null) {
          // The one-shot listener asks for readings every 500 ms and 1 m, more often than the
          // continuous listener it hands over to.
          locationManager.requestLocationUpdates(provider, 500,
              1, mFirstFixListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location newLocation) {
                  // The configuration is requested only while none has been loaded.
                  if (mConfig == null) {
                    loadConfig(newLocation.getLatitude(), newLocation.getLongitude());
                  }
                  // Removing itself and clearing the field make the listener one-shot, so onResume
                  // and unregisterLocationUpdates no longer touch it.
                  locationManager.removeUpdates(this);
                  mFirstFixListener = null;
                  updateLocation(newLocation);
                  setupMapNavigation();
                  setupLocationUpdates(false); // turn on constant location
                                               // updates
                }

                @Override
                public void onStatusChanged(String provider,
                    int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }

              });
        }
      } else {
        // The same steps as the one-shot listener, applied at once to the cached position.
        if (mConfig == null) {
          loadConfig(location.getLatitude(), location.getLongitude());
        }
        updateLocation(location);
        setupMapNavigation();
      }
    }

    if (provider != null) {
      // A wait for the first fix that a pause stopped starts again on resume.
      if (!initialize && mFirstFixListener != null) {
        // On resume, a still-pending wait is registered again with its 500 ms and 1 m settings.
        // When the one-shot listener itself calls this method with false, its field is already
        // null, so only the continuous listener is requested.
        locationManager.requestLocationUpdates(provider, 500, 1, mFirstFixListener);
      }
      locationManager.requestLocationUpdates(provider, 2000, 1,
          mLocationListener);
    }

  }

  /**
   * Reads the saved compass state, off by default, and applies it. The alpha changes at once, but
   * SensorListener.setActive only switches bearing updates after its 5-second delay. Preference
   * errors are ignored.
   */
  private void setupMapNavigation() {
    try {
      SharedPreferences prefs = getSharedPreferences(
          "GallaVoApp.map_navigation", Context.MODE_PRIVATE);
      boolean active = prefs.getBoolean("active", false);
      mSensorListener.setActive(active);
      findViewById(R.id.map_navigation).setAlpha(active ? 1.0f : 0.4f);
    } catch (Exception e) {
    }
  }

  /**
   * Applies a new position: it records the position, posts LocationChangedEvent, moves the map and
   * sets the start marker at once. One second later it posts START_SET with the geocoded address
   * of whatever mLastLocation holds then, followed by END_REMOVED. Both events come back to
   * onStartEndSelectedEvent and set lastStart and lastEnd.
   */
  private void updateLocation(Location l) {

    mLastLocation = new LatLng(l.getLatitude(), l.getLongitude());
    BusProvider.getInstance().post(new LocationChangedEvent(l));
    mMap.updateWithNewLocation(l);

    mMap.setStartMarker(mLastLocation);
    Log.d(TAG, "startendselectedevent: updateLocation ");
    mHandler.postDelayed(new Runnable() {

      @Override
      public void run() {
        final StartEndSelectedEvent evt = new StartEndSelectedEvent(
            StartEndSelectedEvent.Action.START_SET,
            mLastLocation,
            Utils.getAddress(MainActivity.this, mLastLocation));
        BusProvider.getInstance().post(evt);
        BusProvider.getInstance().post(
            new StartEndSelectedEvent(
                StartEndSelectedEvent.Action.END_REMOVED, null, ""));
      }
    }, 1000);

    // Binds a throwaway connection only to log this location to EventsService. The connection
    // unbinds itself as soon as the service is delivered and is independent of mEventsConnection.
    final Event event = new Event.LocationEvent(l);
    final Intent intent = new Intent(this, EventsService.class);
    bindService(intent, new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name,
          IBinder service) {
        final EventsService svc = ((EventsService.EventsServiceBinder) service)
            .getService();
        svc.sendEvent(event);
        unbindService(this);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, BIND_AUTO_CREATE);

  }

  /** Requests the configuration for the given location. */
  public void loadConfig(final double lat, final double lng) {
    // Wraps the coordinates in a LatLng and delegates.
    loadConfig(new LatLng(lat, lng));
  }

  /** Requests the configuration for the given location, retrying on failure. */
  public void loadConfig(final LatLng location) {

    // The result comes back as a bus post rather than a direct assignment, so mConfig is set only
    // when setConfiguration receives the Configuration while this activity is registered. A
    // failure schedules another attempt for the same location after 1000 ms, repeating until one
    // succeeds. A null response posts nothing and is not retried.
    GallaVoApi2.getConfig(location, mHandler,
        new Callback<ApiResponse<Configuration>>() {

          @Override
          public void success(ApiResponse<Configuration> configuration,
              Response response) {
            if (configuration != null) {
              Log.d(TAG,
                  "mConfig received"
                      + configuration.result.providers);
              BusProvider.getInstance().post(configuration.result);
            }

          }

          @Override
          public void failure(RetrofitError error) {
            Log.e(TAG, "mConfig load failed: ", error);
            mHandler.postDelayed(new Runnable(){
              @Override
              public void run() {
                loadConfig(location);
              }}, 1000);
          }
        });
  }

  /**
   * Null until the first position has been recorded.
   */
  public LatLng getLastLocation() {
    return this.mLastLocation;
  }

  /**
   * Asks the geocoder for a single address. The previous city is kept when no address is found or
   * the lookup throws; the exception is only logged.
   */
  private void updateAddress(final LatLng latlng) {
    final Geocoder gc = new Geocoder(this);
    try {
      final List<Address> addresses = gc.getFromLocation(
          latlng.latitude, latlng.longitude, 1);
      if (addresses != null && addresses.size() > 0) {
        mLastCity = addresses.get(0).getLocality();
      }
    } catch (Exception e) {
      Log.d(TAG, e.toString());
    }
  }

  /**
   * The check and the switch to LOADING_MARKERS happen together under the lock, so a call made
   * during that window returns early. So does any call before the map is READY or before the
   * configuration exists. The state goes back to READY once getProviders returns. The request is
   * centred on the last position, or on the configuration's coordinates when no position is known
   * yet.
   */
  private void loadMarkers() {
    synchronized (mMapStateLock) {
      if (mMapState != MapFragment.State.READY || mConfig == null) {
        return;
      }
      mMapState = MapFragment.State.LOADING_MARKERS;
    }

    final double lat = mLastLocation == null ? mConfig.lat
        : mLastLocation.latitude;
    final double lon = mLastLocation == null ? mConfig.lng
        : mLastLocation.longitude;

    GallaVoApi2.getProviders(lat, lon, 1000, null,
        new Callback<ProvidersResponse>() {

          @Override
          public void success(final ProvidersResponse result,
              final Response response) {
            // Markers are built with the current configuration and posted as loaded data, followed
            // by a DisplayMarkersEvent for the same centre.
            BusProvider
            .getInstance()
            .post(
                new DataLoadedEvent<MapMarker>(
                    MapMarker.class, result
                    .getList(mConfig)));
            BusProvider
            .getInstance()
            .post(new DisplayMarkersEvent(
                lat,
                lon,
                5,
                3));
          }

          @Override
          public void failure(final RetrofitError error) {
          
            // Failures are only logged, with no retry and no change of map state.
            Log.e(TAG, "error: " + error);
          }
        }, 0, 1000);
    synchronized (mMapStateLock) {
      mMapState = MapFragment.State.READY;
    }
  }

  /**
   * Minimum camera movement before a new provider fetch, shrinking as the map zooms in: more than
   * 2 below zoom 12, 1 below 13, 0.8 below 14, 0.6 below 16 and 0.5 from 16 up. For example, a
   * distance of 0.9 at zoom 12.5 returns false because 0.9 is not above 1, while at zoom 15 it
   * returns true.
   */
  private boolean movedEnough(final double distanceInKilometers,
      final float mapZoom) {
    if (mapZoom < 12) {
      return distanceInKilometers > 2;
    } else if (mapZoom < 13) {
      return distanceInKilometers > 1;
    } else if (mapZoom < 14) {
      return distanceInKilometers > 0.8;
    } else if (mapZoom < 16) {
      return distanceInKilometers > 0.6;
    }
    return distanceInKilometers > 0.5;
  }

  /**
   * Fetches providers around the new camera target when in IMPLICIT mode and the target has moved
   * far enough from the last fetch centre. mLastCameraPosition moves only when a fetch starts, so
   * small pans add up: at zoom 15, three 0.3 km pans in one direction trigger on the third, at
   * 0.9. For the first position the distance is 2, so zoom 11 does not fetch (2 is not above 2)
   * while zoom 12 and above do.
   */
  @Subscribe
  public void onCameraPositionChanged(final CameraPosition position) {
    Log.d(TAG, ""
        + (mLastCameraPosition == null ? ""
            : Utils.haversine(mLastCameraPosition,
                position.target)));
    final double distance = mLastCameraPosition == null ? 2 : Utils
        .haversine(mLastCameraPosition, position.target);

    if (mSearchMode == SearchMode.IMPLICIT
        && position != null
        && movedEnough(distance, mMap.getZoomLevel())) {
      mLastCameraPosition = position.target;
      final double lat = position.target.latitude;
      final double lon = position.target.longitude;
      Log.d(TAG, "DISTANCE: " + distance);
      // A jump of more than 32 clears the map before the new markers arrive.
      if (distance > 32) {
        mMap.clear();
      }
      // The progress overlay stays up until either callback runs.
      startProgress();
      GallaVoApi2.getProviders(lat, lon, 1000, null,
          new Callback<ProvidersResponse>() {

            @Override
            public void success(
                final ProvidersResponse result,
                final Response response) {
              stopProgress();
              BusProvider
              .getInstance()
              .post(
                  new DataLoadedEvent<MapMarker>(
                      MapMarker.class, result
                      .getList(mConfig)));
              BusProvider
              .getInstance()
              .post(new DisplayMarkersEvent(
                  lat,
                  lon,
                  5,
                  3));
            }

            @Override
            public void failure(
                final RetrofitError error) {
              // Failures are tracked and logged. mLastCameraPosition keeps the new target, so that
              // spot is not fetched again until the camera moves far enough from it.
              mTracker.send(MapBuilder.createEvent("Error",
                  "FailedToGet_ProviderData",
                  "error occurred while loading provider data.",
                  null).build());
              stopProgress();
              Log.e(TAG, "error: " + error);
            }
          }, 0, 1000);
    }
  }

  private void clearMarkers() {
    mMap.redraw();
  }

  @Subscribe
  public void onFragmentClosed(final FragmentDismissedEvent event) {
    APP_MODE mode = mAppMode;
    final FragmentManager mgr = getSupportFragmentManager();
    // Entry getBackStackEntryCount()-2 is the one just beneath the fragment being dismissed, and its tag decides which
    // mode button to highlight. Closing the calendar always returns to map mode. With one entry or
    // none, the mode is always map.
    if (mgr.getBackStackEntryCount() > 1) {
      final FragmentManager.BackStackEntry entry = mgr.getBackStackEntryAt(mgr.getBackStackEntryCount() - 2);
      // Example: when a details fragment closes with the "calendar" entry beneath it, calendar
      // mode is restored. When a list fragment closes over that entry, no branch matches and the
      // current mode stays.
      if (event.getFragment() instanceof CalendarEventsFragment) {
        mode = APP_MODE.MODE_MAP;
        mTracker.send(MapBuilder.createEvent("Map Action", "DayCalendar_Back_toMainMap",
            "User pressed back from calendar to map",
            null).build());
      } else if ("calendar".equals(entry.getName())
          && !(event.getFragment() instanceof ListViewFragment)) {
        mode = APP_MODE.MODE_CALENDAR;
      } else if ("map".equals(entry.getName())
          || (event.getFragment() instanceof CalendarEventsFragment)) {
        mode = APP_MODE.MODE_MAP;
      }
    } else {
      mode = APP_MODE.MODE_MAP;
    }

    // Only the button highlighting changes here; no fragment is shown or removed.
    setAppMode(mode);

    // Closing the list fragment also hides the navigation buttons and switches to the back-arrow
    // action bar.
    if (event.getFragment() instanceof ListViewFragment) {
      hideNavigation();
    }
  }

  /**
   * Keeps the signed-in profile, requests each saved card's image from the bitmap manager, and
   * redraws the drawer rows. A null profile or missing card data skips the image step.
   */
  @Subscribe
  public void onSessionStared(SessionStarted event) {
    mUser = event.getProfile();

    if (mUser != null && mUser.braintreeProfile != null
        && mUser.braintreeProfile.creditCards != null) {
      for (final com.gallavo.model.Profile.CreditCard creditCard : mUser.braintreeProfile.creditCards) {
        mBitmapManager.getBitmap(creditCard.image);
      }
    }
    ((LeftDrawerAdapter) mDrawerList.getAdapter())
    .notifyDataSetChanged();
  }

  /**
   * Drops the profile, so openSupport falls back to "0" as the user id, and redraws the drawer
   * rows.
   */
  @Subscribe
  public void onSessionEnded(SessionEnded event) {
    mUser = null;
    ((LeftDrawerAdapter) mDrawerList.getAdapter())
    .notifyDataSetChanged();
  }

  /**
   * Receives the configuration posted by loadConfig and stores it. It then downloads two sizes of
   * each provider's icon, chosen by screen density, plus an active-state icon at the map size.
   * Null configurations are ignored.
   */
  @Subscribe
  public void setConfiguration(final Configuration config) {
    if (config != null) {
      mConfig = config;
      final DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      StringBuffer buf = new StringBuffer();
      String mapiconSize = "";
      // The first query string sizes the regular icon and the second the map icon. For example, an
      // XHIGH screen asks for 88x88 and 66x66, and densities without a case fall back to 44x44 for
      // both.
      switch (metrics.densityDpi) {
      case DisplayMetrics.DENSITY_HIGH:
        buf.append("?width=44&height=44");
        mapiconSize = "?width=44&height=44";
        break;
      case DisplayMetrics.DENSITY_XHIGH:
        buf.append("?width=88&height=88");
        mapiconSize = "?width=66&height=66";
        break;
      case DisplayMetrics.DENSITY_XXHIGH:
        buf.append("?width=132&height=132");
        mapiconSize = "?width=88&height=88";
        break;
      case DisplayMetrics.DENSITY_XXXHIGH:
        buf.append("?width=132&height=132");
        mapiconSize = "?width=88&height=88";
        break;
      default:
        buf.append("?width=44&height=44");
        mapiconSize = "?width=44&height=44";
        break;
      }
      final ProviderLoaderMonitor monitor = new ProviderLoaderMonitor();
      final String params = buf.toString();
      for (final Provider p : config.providers) {
        // Providers without an icon URL start no download here.
        if (p.icon != null && p.icon.length() > 0) {
          String url = p.icon + params;
          mBitmapManager
          .downloadImage(
              url,
              new BitmapManager.ImageDownloadListener() {

                @Override
                public void onImageDownloaded(String url,
                    Bitmap image) {
                  p.setIconBitmap(image);
                  // Success and failure both report to the monitor; a failure first sets a null
                  // bitmap.
                  monitor.providerLoaded();
                }

                @Override
                public void onImageDownloadFailed(String url,
                    Exception error) {
                  Log.d(TAG, "DOWNLOAD FAILED: " + url);
                  p.setIconBitmap(null);
                  monitor.providerLoaded();

                }
              });
          url = p.icon + mapiconSize;
          mBitmapManager
          .downloadImage(
              url,
              new BitmapManager.ImageDownloadListener() {

                @Override
                public void onImageDownloaded(String url,
                    Bitmap image) {
                  p.setMapIcon(image);
                  monitor.providerLoaded();
                }

                @Override
                public void onImageDownloadFailed(String url,
                    Exception error) {
                  p.setMapIcon(null);
                  monitor.providerLoaded();
                  Log.d(TAG, "DOWNLOAD FAILED: " + url);

                }
              });
        }
        // Active-state icons do not report to the monitor. A failed download is only logged.
        if (p.iconActive != null && p.iconActive.length() > 0) {
          String url = p.iconActive
              + mapiconSize;
          mBitmapManager
          .downloadImage(
              url,
              new BitmapManager.ImageDownloadListener() {

                @Override
                public void onImageDownloaded(String url,
                    Bitmap image) {
                  p.iconActiveBitmap = image;
                }

                @Override
                public void onImageDownloadFailed(String url,
                    Exception error) {
                  Log.d(TAG, "DOWNLOAD FAILED: " + url);

                }
              });
        }
      }
    }
  }

  /**
   * Called after each icon download settles. It reads mConfig at call time and returns while any
   * provider reports not loaded. Once all have loaded, it posts ProvidersUpdatedEvent through
   * runOnUiThread, so the bus sees it on the main thread.
   */
  private class ProviderLoaderMonitor {
    void providerLoaded() {
      for (final Provider p : mConfig.providers) {
        if (!p.hasLoaded()) {
          return;
        }
      }
      runOnUiThread(new Runnable() {

        @Override
        public void run() {
          BusProvider.getInstance()
          .post(new ProvidersUpdatedEvent(mConfig));
        }
      });
    }
  }

  /**
   * Stores the map's new state under the lock shared with loadMarkers. The analytics event is sent
   * on every state change, not only when the map first becomes ready.
   */
  @Subscribe
  public void onMapStateChanged(final MapFragment.MapSateChangedEvent event) {
    synchronized (mMapStateLock) {
      mMapState = event.newState;
    }
    if (event.oldState == MapFragment.State.INITIALIZING
        && event.newState == MapFragment.State.READY) {
    }
    mTracker.send(MapBuilder.createEvent("Screen Loaded",
        "MainMap_Loaded",
        "The main map has loaded.", null).build());
  }

  /**
   * Keeps lastStart and lastEnd in step with start and end selections. Actions other than these
   * four are ignored.
   */
  @Subscribe
  public void onStartEndSelectedEvent(final StartEndSelectedEvent event) {
    if (event.getAction() == StartEndSelectedEvent.Action.START_SET
        || event.getAction() == StartEndSelectedEvent.Action.START_REMOVED) {
      lastStart = event.getAddress();
    } else if (event.getAction() == StartEndSelectedEvent.Action.END_SET
        || event.getAction() == StartEndSelectedEvent.Action.END_REMOVED) {
      lastEnd = event.getAddress();
    }

  }

  /**
   * Taxi and ride-share markers open the shared bounce fragment. Any other mode gets a walking
   * trip from the current position to the marker: start and end nodes are added to the graph, the
   * trip is built and shown, and both nodes are removed once the details are displayed so the
   * graph does not keep them.
   */
  @Subscribe
  public void onMarkerGetWalkingEvent(final MarkerGetWalkingEvent event) {
    mTracker.send(MapBuilder.createEvent("Map Action",
        "WalkingDetailsMap_Details_toWalkingDetails",
        "User tapped ride for walking directions", null).build());
    final MapMarker ride = event.getRide();

    final TransportMode mode = ride.getTransportMode();
    if (mode == TransportMode.TAXI || mode == TransportMode.RIDESHARE) {
      getBounceFragment().setRide(ride);
      final FragmentManager fragmentManager = getSupportFragmentManager();
      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      transaction.replace(R.id.trip_container, mBounceFragment);
      // The null tag means onBackPressed posts no dismissed event for this entry.
      transaction.addToBackStack(null);
      transaction.commit();

    } else {
      final ArrayList<MapMarker> arrMarkers = new ArrayList<MapMarker>();

      final MapMarker start = MapMarker.createStartMarker();
      start.setPosition(mLastLocation);
      arrMarkers.add(start);

      final MapMarker end = MapMarker.createEndMarker();
      end.setPosition(event.getRide().getPosition());
      arrMarkers.add(end);

      // The start node is labelled with the last geocoded city and the end node with the marker's
      // address.
      mGraphController.setStartMarkerNode(mLastLocation, mLastCity);
      mGraphController.setEndMarkerNode(event.getRide()
          .getPosition(), event.getRide().getAddress());

      final GallaVoTrip trip = GallaVoTrip.create(
          TransportMode.WALKING, arrMarkers, mGraphController, this);

      displayRideDetails(TransportMode.WALKING, event.getRide(), trip);
      mGraphController.removeNode(trip.getStartNode());
      mGraphController.removeNode(trip.getEndNode());
    }
  }

  @Subscribe
  public void onDataRequest(final DataRequestEvent evt) {
    loadMarkers();
  }

  /**
   * Closes the search bar, shows the reused ride-list fragment for the event unless it is already
   * visible, tells subscribers that scouting has started and logs a search to EventsService.
   */
  @Subscribe
  public void onDisplayRideListEvent(final DisplayRideListFragmentEvent evt) {
    mTracker.send(MapBuilder.createEvent("Map Action",
        "MainMap_SearchRidesButton_toRideResults",
        "User tapped the search button to be sent to the ride results screen.",
        null).build());
    if (mABSearch.getVisibility() == View.VISIBLE) {
      toggleSearch();
    }
    if (!mRideListFragment.isVisible()) {
      mRideListFragment.setEvent(evt.getEvent());
      final FragmentManager fragmentManager = getSupportFragmentManager();
      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      // Enter and exit animations are given for both the add and the pop. The "ride_results" tag
      // lets onBackPressed track leaving this screen.
      transaction.setCustomAnimations(R.anim.fragment_transition_in,
          R.anim.fragment_transition_out,
          R.anim.fragment_transition_in,
          R.anim.fragment_transition_out);
      transaction.replace(R.id.trip_container, mRideListFragment);
      transaction.addToBackStack("ride_results");
      transaction.commit();
    }
    
    // post the scouting-started event 0.1 sec later, on the UI thread
    new Thread() {
      @Override
      public void run() {
        try {
          sleep(100);
        } catch(Exception ex){}
        
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            BusProvider.getInstance().post(new RideScoutingEvent(RideScoutingEvent.State.STARTED));
          }
        
        });
      }
    }.start();

    final Event event = new Event.SearchEvent();
    getEventsService().sendEvent(event);
  }

  /**
   * Picks the bounce fragment for trips whose ride matches the provider class tested first, or for
   * ride-share trips, and the mode's cached details fragment otherwise. The detail event names the
   * marker, or the trip's ride when rideMarker is null, so one of the two must be present. The
   * chosen fragment receives the trip or marker right after the commit.
   */
  public void displayRideDetails(final TransportMode mode, MapMarker rideMarker, GallaVoTrip trip) {

    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction transaction = fragmentManager.beginTransaction();
    Fragment fragment;
    if ((trip != null && trip.getRide() instanceof ZipCarProvider) ||
        (trip != null && trip instanceof RideShareTrip)) {
      fragment = getBounceFragment();
    } else {
      fragment = getDetailsFragment(mode);
    }

    final Event event;
    if (rideMarker == null) { // trip
      event = new Event.ProviderDetailEvent(trip.getRide(), "ride_list");
    } else {
      event = new Event.ProviderDetailEvent(rideMarker, "ride_list");
    }
    getEventsService().sendEvent(event);

    if (fragment != null) {
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      transaction.replace(R.id.trip_container, fragment);
      transaction.addToBackStack("details_fragment");
      transaction.commit();
      if (fragment == mBounceFragment) {
        mBounceFragment.setTrip(trip);
      } else {
        ((BaseDetailsFragment) fragment).showDetails(rideMarker, trip);
      }
    }
  }

  /**
   * The same placement as displayRideDetails for a known trip, but it always uses the mode's
   * details fragment and sends no EventsService event.
   */
  public void openTripDetails(final GallaVoTrip trip) {
    final BaseDetailsFragment fragment = getDetailsFragment(trip
        .getMode());
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.replace(R.id.trip_container, fragment);
    transaction.addToBackStack("details_fragment");
    transaction.commit();
    fragment.showDetails(trip.getRide(), trip);
  }

  /**
   * Tracks the failure with the mode's display name filled in; a mode named "Bus" would produce
   * the action FailedToGet_GoogleBusData.
   */
  @Subscribe
  public void onDataLoadingFailed(final DataLoadingFailedEvent event) {
    final String name = event.getMode().getDisplayName();
    mTracker.send(MapBuilder.createEvent("Error",
        String.format("FailedToGet_Google%sData", name),
        String.format(
            "error ocurred while loading google %s data.",
            name), null).build());

  }

  /**
   * Every tapped marker is logged to EventsService with source "map". Then the first matching kind
   * decides the response: the bookable provider type checked first opens a booking dialog, transit
   * opens its schedule, and rides with bounce data open the bounce fragment. Other markers only
   * get the log entry.
   */
  @Subscribe
  public void onMarkerTapped(final MarkerTappedEvent event) {
    final MapMarker ride = event.getRide();
    if (ride != null) {
      getEventsService().sendEvent(
          new Event.ProviderDetailEvent(ride, "map"));

      if (ride instanceof Car2GoProvider) {
        final Car2GoProvider car2go = (Car2GoProvider) ride;
        // The controller is chosen by the car's location name, falling back to the last geocoded
        // city.
        final String location = car2go.getLocationName() != null ? car2go
            .getLocationName() : mLastCity;
        final Car2GoController controller = Car2GoController
            .getInstance(this, location);

        // Whether the dialog books or cancels is decided at tap time. Only the positive button
        // acts; Cancel just closes the dialog.
        final boolean book = !controller.isBooked(ride);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              if (book) {
                mTracker
                .send(MapBuilder.createEvent(
                    "Map Action",
                    "Car2GoDetails_Book_toAuthorizeAccount",
                    "User booked car2go.",
                    null).build());
                controller.book(ride);
              } else {
                mTracker
                .send(MapBuilder.createEvent(
                    "Map Action",
                    "Car2GoDetails_CancelBooking_toMainMap",
                    "User cancelled car2go booking.",
                    null).build());
                controller.cancelBooking(ride);
              }
            }
          }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(book ? "Book It" : "Delete Booking", listener)
        .setNegativeButton("Cancel", listener)
        .setTitle("Car2Go Booking")
        .setMessage(
            book ? "Would you like to book this vehicle?"
                : "Are you sure you want to delete the reservation?\nA fee may apply.");
        builder.show();
      } else if (ride.isTransit()) {
        
        if (mABSearch.getVisibility() == View.VISIBLE) {
          toggleSearch();
        }
        
        // The schedule fragment gets its transit after the commit, and its back-stack entry has a
        // null tag.
        TransitScheduleFragment fragment = new TransitScheduleFragment();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.trip_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        fragment.setTransit((Transit) ride);

      } else if (ride.providerData != null && ride.providerData.hasBounce()) {
        if (mABSearch.getVisibility() == View.VISIBLE) {
          toggleSearch();
        }
        final String name = ride.getProvider().getName();
        mTracker.send(MapBuilder.createEvent("Map Action",
            String.format("MainMap_Tapped%s_to%sDetails",
                name, name), "User cancelled car2go booking.", null).build());
        getBounceFragment().setRide(ride);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.trip_container, mBounceFragment);
        transaction.addToBackStack(null);
        transaction.commit();
      }
    }

  }

  /**
   * Locking a transit marker closes an open list fragment and any visible search bar. Other
   * markers, or a null one, change nothing.
   */
  @Subscribe
  public void onAnnotationLockedEvent(final AnnotationLockedEvent event) {
    final MapMarker marker = event.getRide();
    if (marker != null) {
      if (marker instanceof Transit) {
        if (mListView.isOpen()) {
          mListView.close();
        }
        if (mABSearch.getVisibility() == View.VISIBLE) {
          toggleSearch();
        }
      }
    }
  }

  /**
   * One bounce fragment is created lazily and shared by marker taps, walking requests and ride
   * details.
   */
  private BounceFragment getBounceFragment() {
    if (mBounceFragment == null) {
      mBounceFragment = BounceFragment.getInstance(mBitmapManager);
    }
    return mBounceFragment;
  }

  /**
   * Reports the outcome of a booking request. CREATE_BOOKING gets the booking wording and any
   * other type gets the cancellation wording; each adds the result text on failure.
   */
  @Subscribe
  public void onBookingEvent(final BookingEvent event) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).setTitle("Car2Go Booking");
    if (event.getType() == BookingEvent.BookingType.CREATE_BOOKING) {
      builder.setMessage(event.success() ? "The vehicle was successfully booked"
          : "Booking failed: " + event.getResult());
    } else {
      builder.setMessage(event.success() ? "The booking was successfully cancelled"
          : "Booking cancellation failed: " + event.getResult());
    }
    builder.show();
  }

  /**
   * Launches the OAuth activity for the requested provider. Its result is picked up in
   * onActivityResult under OAUTH_REQUEST_CODE.
   */
  @Subscribe
  public void onLoginRequest(final LoginRequestEvent event) {
    final Intent intent = new Intent(this, OAuthActivity.class);
    intent.putExtra("oauth_provider", event.getProvider());
    startActivityForResult(intent, OAuthActivity.OAUTH_REQUEST_CODE);
  }

  /**
   * TAXI_REQUESTED closes search, puts up a list fragment if none is visible, switches it to taxis
   * and hails one. TAXI_BOOKING_CREATED stacks a TaxiFragment tagged "taxi" over the current
   * content instead of replacing it. A status change acts only on "Completed" in any letter case:
   * everything from the "taxi" entry up is popped and replaced with the completion screen. Other
   * statuses are ignored.
   */
  @Subscribe
  public void onTaxiEvent(final TaxiEvent event) {
    if (event.getType() == TaxiEvent.Type.TAXI_REQUESTED) {
      if (mABSearch.getVisibility() == View.VISIBLE) {
        toggleSearch();
      }
      if (mListView == null || !mListView.isVisible()) {
        selectItem(LeftDrawerAdapter.ACTION_LISTVIEW, false);
      }
      mListView.show(TransportMode.TAXI);
      mTaxiController.hailTaxi(event);
    } else if (event.getType() == TaxiEvent.Type.TAXI_CANCELLED) {
      mTaxiController.cancelBooking(event.getBooking());
    } else if (event.getType() == TaxiEvent.Type.TAXI_BOOKING_CREATED) {
      TaxiFragment fragment = new TaxiFragment();
      fragment.onTaxiEvent(event);
      getSupportFragmentManager().beginTransaction().add(R.id.trip_container,
          fragment, "taxi").addToBackStack("taxi").commit();
    } else if (event.getType() == TaxiEvent.Type.TAXI_BOOKING_STATUS_CHANGED) {
      final TaxiStatus status = event.getStatus();
      if (status.status.equalsIgnoreCase("Completed")) {
        RideCompletedFragment fragment = new RideCompletedFragment();
        fragment.onTaxiEvent(event);
        final FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack("taxi", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.trip_container, fragment,
            "taxi_completed").addToBackStack("taxi_completed").commit();
      }
    }
  }

  /**
   * Starts a card scan that requires expiry, CVV and ZIP but not a postal code. The result returns
   * through onActivityResult under CARD_IO_SCAN_REQUEST_CODE, where it is posted on the bus.
   */
  public void onScanPress(View view) {
    final Intent scanIntent = new Intent(this, CardIOActivity.class);

    scanIntent.putExtra(
        "io.card.payment.appToken",
        getResources().getString(
            R.string.card_io_token));

    scanIntent.putExtra("io.card.payment.requireExpiry",
        true);
    scanIntent.putExtra("io.card.payment.requireCVV",
        true);
    scanIntent.putExtra("io.card.payment.requireZip",
        true);
    scanIntent.putExtra(
        "io.card.payment.requirePostalCode", false);

    startActivityForResult(scanIntent,
        MainActivity.CARD_IO_SCAN_REQUEST_CODE);
  }

  /**
   * Request code for the card scanner, matched in onActivityResult.
   */
  private static final int CARD_IO_SCAN_REQUEST_CODE = 61453;
  private NotificationService mNotificationService = null;
  /**
   * Both bound flags become true only in onServiceConnected. They are cleared by
   * onServiceDisconnected or in onStop.
   */
  private boolean mIsNotificationServiceBound = false;
  private EventsService mEventsService;
  private boolean mIsEventsServiceBound;

  /**
   * Starts a bind when needed but returns the current reference. Binding completes asynchronously,
   * so callers get null until onServiceConnected has run.
   */
  public NotificationService getNotificationServiceBinding() {
    if (!mIsNotificationServiceBound) {
      bindServices();
    }
    return mNotificationService;
  }

  /**
   * Same pattern as getNotificationServiceBinding: the returned reference is null until the events
   * connection has connected.
   */
  public EventsService getEventsService() {
    if (!mIsEventsServiceBound) {
      bindServices();
    }
    return mEventsService;
  }

  /**
   * Accepts only a NotificationService binder; an EventsService binder is ignored here. A
   * disconnect clears the flag but keeps the old reference.
   */
  private ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
        IBinder service) {
      if (service instanceof NotificationService.LocalBinder) {
        final NotificationService.LocalBinder binder = (NotificationService.LocalBinder) service;
        mNotificationService = binder.getService();
        mIsNotificationServiceBound = true;

      } else if (service instanceof EventsService.EventsServiceBinder) {

      }
    }

    public void onServiceDisconnected(ComponentName className) {
      mIsNotificationServiceBound = false;
    }
  };

  /**
   * Stores the EventsService and marks it bound. A disconnect only clears the flag.
   */
  private ServiceConnection mEventsConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
        IBinder service) {
      if (service instanceof EventsService.EventsServiceBinder) {
        mEventsService = ((EventsService.EventsServiceBinder) service)
            .getService();
        mIsEventsServiceBound = true;
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      mIsEventsServiceBound = false;
    }
  };

  /**
   * Binds each service whose flag is false. It is called from onCreate, onResume and both service
   * getters.
   */
  private void bindServices() {
    if (!mIsNotificationServiceBound) {
      final Intent intent = new Intent(this,
          NotificationService.class);
      bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    if (!mIsEventsServiceBound) {
      final Intent intent = new Intent(this, EventsService.class);
      bindService(intent, mEventsConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Called from onDestroy. Because onStop already unbinds and clears the flags, the unbind
   * branches only run when the activity is destroyed while still bound. NotificationService is
   * stopped through its own stopService when a reference exists; EventsService is not stopped
   * here.
   */
  private void closeService() {
    if (mIsNotificationServiceBound) {
      unbindService(mConnection);
      mConnection = null;
    }
    Intent intent = new Intent(this, NotificationService.class);
    if (mNotificationService != null) {
      mNotificationService.stopService(intent);
    }
    if (mIsEventsServiceBound) {
      unbindService(mEventsConnection);
      mEventsConnection = null;
    }
  }

  /**
   * Called once from onCreate, right after bindServices.
   */
  private void launchServices() {
    final Intent notificationIntent = new Intent(this, NotificationService.class);
    startService(notificationIntent);
    final Intent eventIntent = new Intent(this, EventsService.class);
    startService(eventIntent);
  }

  /**
   * Turns device orientation into BearingChangedEvents for map rotation. It receives readings
   * whenever it is registered, but posts only while mIsActive is true and the map is READY.
   */
  private class SensorListener implements SensorEventListener {
    private final float[] mRotationMatrix = new float[] { 1, 0, 0, 1, 0,
    0, 1, 0, 0 };

    /**
     * Azimuth, pitch and roll in radians, from SensorManager.getOrientation.
     */
    private final float[] mValues = new float[3];

    /**
     * Latest magnetometer and accelerometer readings, combined by getRotationMatrix when the
     * accelerometer fallback is in use.
     */
    private final float[] mGeomagnetic = new float[3];

    private final float[] mGravity = new float[3];

    /**
     * Last reported azimuth and tilt in degrees. The azimuth starts at 0, so the first report
     * needs a reading at least 20 degrees away from 0.
     */
    private double mAzimuth;

    private double mTilt;

    /**
     * Written only by the delayed thread in setActive; read by toggle and update.
     */
    private boolean mIsActive = false;

    SensorListener() {
    }

    /**
     * The new value lands 5 seconds later on a separate thread. Until then, toggle and update
     * still see the old value.
     */
    public void setActive(final boolean active) {
      new Thread() {
        public void run() {
          try {
            Thread.sleep(5000);
          } catch (Exception e) {
          }
          mIsActive = active;
        }
      }.start();
    }

    /**
     * Computes the new state from mIsActive and returns it for onClick to save. Turning on
     * registers the sensors and tracks the tap. Turning off unregisters every sensor of this
     * listener and posts a zero bearing and tilt to reset the map.
     */
    public boolean toggle() {
      final boolean active = !mIsActive;
      setActive(active);
      if (active) {
        mSensorManager.registerListener(this, mSensor,
            SensorManager.SENSOR_DELAY_UI);
        if (mSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
          mSensorManager.registerListener(this, mSensorManager
              .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
              SensorManager.SENSOR_DELAY_UI);
        }
        mTracker.send(MapBuilder.createEvent("Map Action",
            "MainMap_CompassButton",
            "User tapped the toggle compass button to turn on the map rotation.",
            null).build());
      } else {
        // This also drops the registration onResume made, until the next onResume registers again.
        mSensorManager.unregisterListener(this);
        BusProvider.getInstance().post(new BearingChangedEvent(0, 0));
        mTracker.send(MapBuilder.createEvent("Map Action", "MainMap_CompassButton",
            "User tapped the toggle compass button to turn off the map rotation.",
            null).build());
      }
      return active;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor,
        final int accuracy) {
    }

    /**
     * Rotation-vector readings give the matrix directly. In fallback mode each accelerometer or
     * magnetometer reading is stored and the matrix is recomputed from both, and update runs only
     * when getRotationMatrix succeeds. Exceptions are swallowed, so a failing reading is simply
     * skipped.
     */
    public void onSensorChanged(final SensorEvent event) {
      try {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
          SensorManager.getRotationMatrixFromVector(mRotationMatrix,
              event.values);
          update();
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
          mGravity[0] = event.values[0];
          mGravity[1] = event.values[1];
          mGravity[2] = event.values[2];
          if (SensorManager.getRotationMatrix(mRotationMatrix, null,
              event.values, mGeomagnetic)) {
            update();
          }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
          mGeomagnetic[0] = event.values[0];
          mGeomagnetic[1] = event.values[1];
          mGeomagnetic[2] = event.values[2];
          if (SensorManager.getRotationMatrix(mRotationMatrix, null,
              mGravity, mGeomagnetic)) {
            update();
          }
        }
      } catch (Exception e) {
      }
    }

    /**
     * Converts the matrix to orientation only while the map is READY, and posts when active and
     * the azimuth has moved by at least 20 degrees. For example, after a report at 10, a reading
     * of 25 posts nothing while 35 posts; going from 170 to -170 counts as 340 and posts. The
     * runnable reads the fields when it runs on the main thread.
     */
    private void update() {
      if (mMapState == MapFragment.State.READY) {
        SensorManager
        .getOrientation(mRotationMatrix, mValues);

        final double az = Math.toDegrees(mValues[0]);
        // only report azimuth changes of at least 20 degrees
        if (mIsActive && Math.abs(mAzimuth - az) >= 20) {
          mAzimuth = az;
          // Tilt is the pitch angle, also converted to degrees.
          mTilt = Math.toDegrees(mValues[1]);
          runOnUiThread(new Runnable() {
            public void run() {
              BusProvider.getInstance().post(
                  new BearingChangedEvent(mAzimuth, mTilt));
            }
          });
        }
      }
    }
  }
}
