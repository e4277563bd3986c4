/*
 * A search bar for choosing the start and end of a trip on a map screen. Each field takes Places
 * suggestions from its own PlacesAutoCompleteAdapter. A chosen suggestion, a tap on the external
 * action button at the camera target, or a map move yields a position and address, which are
 * posted as StartEndSelectedEvent on the bus. The bus handlers update the cached addresses and
 * mNextAction, and changeUiState redraws the fields, marker and button from that state. init must
 * have run, and setTarget must have been called, before visibility changes, clicks or bus events
 * arrive, because those paths dereference the views they set.
 */
package com.gallavo.rider.ui.widgets;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.mobileapptracker.MobileAppTracker;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.model.google.places.PlacesDetails;
import com.gallavo.model.google.places.PlacesDetailsApiResponse;
import com.gallavo.model.google.places.Prediction;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.adapters.PlacesAutoCompleteAdapter;
import com.gallavo.rider.events.DisplayRideListFragmentEvent;
import com.gallavo.rider.events.FindRidesEvent;
import com.gallavo.rider.events.StartEndSelectedEvent;
import com.gallavo.util.BusProvider;
import com.gallavo.util.Utils;
import com.ridescoutapp.android.gallavo.R;

import java.io.IOException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ABSearch extends LinearLayout implements View.OnClickListener {

	private static final String TAG = ABSearch.class.getSimpleName();

	private AutoCompleteTextView mSetStartLocation;
	private AutoCompleteTextView mSetEndLocation;
	private ImageButton mRemoveStart;
	private ImageButton mRemoveEnd;
	private View mStart;
	private View mEnd;
	/**
	 * Which endpoint the next map or button action fills. It moves between START_SET, END_SET and
	 * FIND_RIDES, and changeUiState, setVisibility and the action button all branch on it.
	 */
	private StartEndSelectedEvent.Action mNextAction = StartEndSelectedEvent.Action.START_SET;
	private ProgressBar mSpinnerStart;
	private ProgressBar mSpinnerEnd;
	private Handler mHandler;
	/**
	 * Cached address texts that changeUiState writes back into the fields. An empty value means
	 * the endpoint was cleared, and onStartEndSelected reads the other endpoint's value to pick
	 * the next action.
	 */
	private String mStartLocation;
    private String mEndLocation;

	private ImageView mTarget;
	/**
	 * Last camera position received. The action button geocodes its target, and onCameraPosition
	 * measures the distance of each new position from it.
	 */
	private CameraPosition mLastPosition;

	private Tracker mTracker;

	/**
	 * True only while this bar is visible, as set by setVisibility. When false, camera moves still
	 * update the start address but no longer update the end address.
	 */
	private boolean mUpdateAddressOnMapMove = false;

	private TextView mRButton;

	public ABSearch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ABSearch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ABSearch(Context context) {
		super(context);
	}

	/**
	 * init runs on every attach but is skipped in the layout preview, where casting the context to
	 * MainActivity would fail.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			init();
		}
	}

	/**
	 * The marker and button live outside this layout, and setVisibility dereferences both, so this
	 * must be called before any visibility change. The button's effect depends on mNextAction.
	 * Nothing happens in the set branches until a camera position has arrived.
	 */
	public void setTarget(ImageView target, TextView rbutton) {
		mTarget = target;
		mRButton = rbutton;

		mRButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNextAction == StartEndSelectedEvent.Action.START_SET) {
					if (mLastPosition != null) {
						// Returns null when reverse geocoding fails or finds nothing. The event
						// then carries a null address, which onStartEndSelected caches without
						// adding it to recent searches.
						String addr = getAddress(mLastPosition.target);
						mSetStartLocation.setText(addr);
						BusProvider.getInstance()
								.post(new StartEndSelectedEvent(
										StartEndSelectedEvent.Action.START_SET,
												mLastPosition.target, addr));
						mTracker.send(MapBuilder.createEvent("Search Box Action",
								"SearchBoxForStart_SelectedLocation_toMainMap",
								"User clicked set start button.",
								null).build());
					}
				} else if (mNextAction == StartEndSelectedEvent.Action.END_SET) {
					if (mLastPosition != null) {
						String addr = getAddress(mLastPosition.target);
						mSetEndLocation.setText(addr);
						BusProvider.getInstance()
								.post(new StartEndSelectedEvent(
										StartEndSelectedEvent.Action.END_SET,
										mLastPosition.target, addr));
						mTracker.send(MapBuilder.createEvent("Search Box Action",
								"SearchBoxForEnd_SelectedLocation_toMainMap",
								"User clicked set destination button.",
								null).build());
					}
				} else {
					// Reads the visible field text rather than the cached strings, and continues
					// only when both fields are non-empty.
					String startLocation = mSetStartLocation.getEditableText().toString();
					String endLocation = mSetEndLocation.getEditableText().toString();
					if (!TextUtils.isEmpty(startLocation) && !TextUtils.isEmpty(endLocation)){
						BusProvider.getInstance().post(new DisplayRideListFragmentEvent());
						MobileAppTracker.getInstance().measureAction("Performed A to B search");
					}
				}
			}
		});
	}

	public void setUpdateAddressOnMapMove(boolean b) {
		mUpdateAddressOnMapMove = b;
	}

	/**
	 * One listener serves all six views. Taps on the start or end views only choose the next
	 * endpoint and do not redraw. Taps on a field or its remove button also post a REMOVED event,
	 * and onStartEndSelected handles that event by clearing the cached address.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.start :
			mNextAction = StartEndSelectedEvent.Action.START_SET;
			mTracker.send(MapBuilder.createEvent("Map Action",
					"MainMap_InputSetStart_toSearchBoxView",
					"User tapped select start.",
					null).build());
			break;
		case R.id.set_start_location :
			mNextAction = StartEndSelectedEvent.Action.START_SET;
			// The REMOVED event carries the new next action, a null position and an empty address.
			BusProvider.getInstance().post(new StartEndSelectedEvent(StartEndSelectedEvent.Action.START_REMOVED, mNextAction, null, ""));
			mTracker.send(MapBuilder.createEvent("MapScreen_UI_ACTION",
					"MainMap_InputSetStart_toSearchBoxView",
					"User tapped search for start to type in location.",
					null).build());
			break;
		case R.id.remove_start :
			mNextAction = StartEndSelectedEvent.Action.START_SET;
			((PlacesAutoCompleteAdapter) mSetStartLocation.getAdapter()).reset();
			BusProvider.getInstance().post(new StartEndSelectedEvent(StartEndSelectedEvent.Action.START_REMOVED, mNextAction, null, ""));
			mTracker.send(MapBuilder.createEvent("Map Action",
					"MainMap_XToClearStart",
					"User tapped the X to clear the start location.",
					null).build());
			break;
		case R.id.end :
			mNextAction = StartEndSelectedEvent.Action.END_SET;
			mTracker.send(MapBuilder.createEvent("Map Action",
					"MainMap_InputSetEnd_toSearchBoxView",
					"User tapped select end.",
					null).build());
			break;
		case R.id.set_end_location :
			mNextAction = StartEndSelectedEvent.Action.END_SET;
			BusProvider.getInstance().post(new StartEndSelectedEvent(StartEndSelectedEvent.Action.END_REMOVED, mNextAction, null, ""));
			mTracker.send(MapBuilder.createEvent( "MapScreen_UI_ACTION",
					"MainMap_InputSetEnd_toSearchBoxView",
					"User tapped search for end to type in location.",
					null).build());
			break;
		case R.id.remove_end :
			mNextAction = StartEndSelectedEvent.Action.END_SET;
			((PlacesAutoCompleteAdapter) mSetEndLocation.getAdapter()).reset();
			BusProvider.getInstance().post(new StartEndSelectedEvent(StartEndSelectedEvent.Action.END_REMOVED, mNextAction, null, ""));
			mTracker.send(MapBuilder.createEvent( "Map Action",
					"MainMap_XToClearEnd",
					"User tapped the X to clear the end location.",
					null).build());
			break;
		}
	}

	/**
	 * The marker follows the bar only while an endpoint is being chosen. For example, with
	 * FIND_RIDES it stays INVISIBLE even when the bar becomes VISIBLE. GONE is mapped to INVISIBLE
	 * for the button.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		mTarget.setVisibility(mNextAction == StartEndSelectedEvent.Action.START_SET || mNextAction == StartEndSelectedEvent.Action.END_SET ? visibility : INVISIBLE);
		mRButton.setVisibility(visibility == View.VISIBLE ? VISIBLE : INVISIBLE);
		setUpdateAddressOnMapMove(visibility == View.VISIBLE);
		
		if (visibility == View.VISIBLE) {
			changeUiState();
		} else {
			// Null checks cover calls made before init has looked up the fields.
			if (mSetStartLocation != null) {
				mSetStartLocation.dismissDropDown();
			}
			if (mSetEndLocation != null) {
				mSetEndLocation.dismissDropDown();
			}
		}
	}

	/**
	 * Does nothing until init has found both fields. Each call in START_SET or END_SET sends an
	 * analytics event, including calls caused by camera moves and bus events.
	 */
	private void changeUiState() {
		if (mSetStartLocation != null && mSetEndLocation != null) {
			PlacesAutoCompleteAdapter startAdapter = (PlacesAutoCompleteAdapter) mSetStartLocation.getAdapter();
			// AutoCompleteTextView filters on setText when an adapter is attached. Detaching the
			// adapter keeps the restored text from opening a suggestion list, and the same adapter
			// instance is attached again afterwards.
			mSetStartLocation.setAdapter(null);
			mSetStartLocation.setText(mStartLocation);
			mSetStartLocation.setAdapter(startAdapter);

			PlacesAutoCompleteAdapter endAdapter = (PlacesAutoCompleteAdapter) mSetEndLocation.getAdapter();
			mSetEndLocation.setAdapter(null);
			mSetEndLocation.setText(mEndLocation);
			mSetEndLocation.setAdapter(endAdapter);

			if (mNextAction == StartEndSelectedEvent.Action.START_SET) {
				mTracker.send(MapBuilder.createEvent("Map Action",
						"SearchBox_SwitchToOrigin",
						"User selected origin search box in ABsearch.",
						null).build());

				mSetStartLocation.setTextColor(getResources().getColor(R.color.dark_green));
				mSetStartLocation.setHint("Choose an origin");
				mTarget.setImageResource(R.drawable.ic_start_marker);
				// The marker is shown only if the bar itself is visible, so a redraw while the bar
				// is hidden does not reveal it.
				if (getVisibility() == VISIBLE) {
					mTarget.setVisibility(VISIBLE);
				}
				mRButton.setText("Set Start");
			} else if (mNextAction == StartEndSelectedEvent.Action.END_SET) {
				mTracker.send(MapBuilder.createEvent("Map Action",
						"SearchBox_SwitchToDestination",
						"User selected destination search box in ABsearch.",
						null).build());

				mSetEndLocation.setTextColor(getResources().getColor(R.color.dark_green));
				mSetEndLocation.setHint("Choose a destination");
				mTarget.setImageResource(R.drawable.ic_end_marker);
				if (getVisibility() == VISIBLE) {
					mTarget.setVisibility(VISIBLE);
				}
				mRButton.setText("Set Destination");
			} else {
				mSetStartLocation.setTextColor(getResources().getColor(R.color.dark_green));
				mSetEndLocation.setTextColor(getResources().getColor(R.color.dark_green));
				mTarget.setVisibility(INVISIBLE);
				mRButton.setText("Search Rides");
			}
		}
	}

	/**
	 * Clears only the cached end text and the field. mNextAction is left unchanged and no event is
	 * posted.
	 */
	public void clearEnd() {
		mEndLocation = "";
		mSetEndLocation.clearListSelection();
		mSetEndLocation.setText("");
	}

	private void setUpOnClickListeners() {
		mStart.setOnClickListener(this);
		mEnd.setOnClickListener(this);
		mSetStartLocation.setOnClickListener(this);
		mSetEndLocation.setOnClickListener(this);
		mRemoveStart.setOnClickListener(this);
		mRemoveEnd.setOnClickListener(this);
	}

	/**
	 * Looks up the child views, wires the listeners and gives each field its own adapter with a
	 * different key string. The handler is bound to the thread running init. The context must be a
	 * MainActivity, or the cast throws.
	 */
	public void init(){
		mStart = findViewById(R.id.start);
		mEnd = findViewById(R.id.end);
		mSpinnerStart = (ProgressBar) findViewById(R.id.progressBarStartLocation);
		mSpinnerEnd = (ProgressBar) findViewById(R.id.progressBarEndLocation);
		mSpinnerStart.setVisibility(View.GONE);
		mSpinnerEnd.setVisibility(View.GONE);
		mHandler = new Handler();
		MainActivity activity = (MainActivity) getContext();
		mSetStartLocation = (AutoCompleteTextView) findViewById(R.id.set_start_location);
		mSetEndLocation = (AutoCompleteTextView) findViewById(R.id.set_end_location);
		mRemoveStart = (ImageButton) findViewById(R.id.remove_start);
		mRemoveEnd = (ImageButton) findViewById(R.id.remove_end);

		setUpOnClickListeners();

		//Google Analytics Tracker
		mTracker = EasyTracker.getInstance(activity);

		// Start Locations
		PlacesAutoCompleteAdapter adapterStart = new PlacesAutoCompleteAdapter(activity, R.layout.custom_dropdown_item_1line, R.id.custom_dropdown_item_textview, "predictions_from");
		// Filtering callbacks switch the spinner through setSpinnerVisibility, so the view change
		// runs on mHandler's thread whatever thread calls back.
		adapterStart.setAutoCompleteFilteringListener(new AutoCompleteFilteringListener() {
			@Override
			public void filteringStarted() {
				setSpinnerVisibility(mSpinnerStart, true);
			}

			@Override
			public void filteringEnded() {
				setSpinnerVisibility(mSpinnerStart, false);
			}
		});
		mSetStartLocation.setAdapter(adapterStart);
		mSetStartLocation.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// AutoCompleteTextView normally lists suggestions only after its threshold of
				// typed characters, so emptying a visible field opens the list explicitly.
				if (getVisibility() == VISIBLE && !mSetStartLocation.isPopupShowing() && TextUtils.isEmpty(s)) {
					mSetStartLocation.showDropDown();
				}
			}
		});
		mSetStartLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// Hides the keyboard and then resolves coordinates with getPosition. When that
				// returns null, the Places details request supplies them asynchronously, and its
				// address is the prediction's toString.
				final Prediction predictionLocation = ((Prediction) mSetStartLocation.getAdapter().getItem(position));

				InputMethodManager inputManager = 
						(InputMethodManager)getContext().
						getSystemService(Context.INPUT_METHOD_SERVICE); 

				inputManager.hideSoftInputFromWindow(
						mSetStartLocation.getWindowToken(), 0);

				if ("Current Location".equals(predictionLocation.description)) {
					mTracker.send(MapBuilder.createEvent("Map Action",
							"SearchBoxForStart_CurrentLocation_toMainMap",
							"User selected current location for start point.",
							null).build());
				}

				LatLng latLng = getPosition(predictionLocation);
				if (latLng == null) {
					// On failure only a log entry is written and no event is posted, so
					// mNextAction and the cached start stay as they were.
					GallaVoApi2.getPlacesDetails(predictionLocation, true,
							new Callback<PlacesDetailsApiResponse<PlacesDetails>>() {
						@Override
						public void success(
								PlacesDetailsApiResponse<PlacesDetails> placesDetailsApiResponse,
								Response arg1) {
							if (placesDetailsApiResponse != null && placesDetailsApiResponse.result != null ) {
								if (placesDetailsApiResponse.result != null) {

									LatLng position = new LatLng(placesDetailsApiResponse.result.getLatitude(),placesDetailsApiResponse.result.getLongitude());
									BusProvider.getInstance().post(new StartEndSelectedEvent(StartEndSelectedEvent.Action.START_SET, position,predictionLocation.toString()));
								}
							}
						}
						@Override
						public void failure(RetrofitError error) {
							Log.e(TAG, "Error", error);
						}
					});
				} else {
					BusProvider.getInstance().post(new StartEndSelectedEvent(StartEndSelectedEvent.Action.START_SET, latLng,getAddress(predictionLocation, latLng)));
				}
				// Sent right away, before any asynchronous details result arrives.
				mTracker.send(MapBuilder.createEvent("Map Action",
						"MainMap_InputSetStart_toSearchBoxView",
						"User selected a location from the list of suggestions for the start location.",
						null).build());
			}
		});
		// Focusing an empty field shows the suggestion list at once.
		mSetStartLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				Editable s = mSetStartLocation.getText();
				if (hasFocus && TextUtils.isEmpty(s)) {
					mSetStartLocation.showDropDown();
				}
			}
		});

		// The destination field mirrors the start field with its own adapter key, spinner and
		// END_SET events.
		PlacesAutoCompleteAdapter adapterEnd = new PlacesAutoCompleteAdapter(activity, R.layout.custom_dropdown_item_1line, R.id.custom_dropdown_item_textview, "predictions_to");
		adapterEnd.setAutoCompleteFilteringListener(new AutoCompleteFilteringListener() {
			@Override
			public void filteringStarted() {
				setSpinnerVisibility(mSpinnerEnd, true);
			}

			@Override
			public void filteringEnded() {
				setSpinnerVisibility(mSpinnerEnd, false);
			}
		});
		mSetEndLocation.setAdapter(adapterEnd);
		mSetEndLocation.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (getVisibility() == VISIBLE && !mSetEndLocation.isPopupShowing() && TextUtils.isEmpty(s)) {
					mSetEndLocation.showDropDown();
				}
			}
		});
		mSetEndLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				final Prediction predictionLocation = ((Prediction) mSetEndLocation.getAdapter().getItem(position));

				InputMethodManager inputManager = 
						(InputMethodManager)getContext().
						getSystemService(Context.INPUT_METHOD_SERVICE); 

				inputManager.hideSoftInputFromWindow(
						mSetEndLocation.getWindowToken(), 0);

				if ("Current Location".equals(predictionLocation.description)) {
					mTracker.send(MapBuilder.createEvent("Map Action",
							"SearchBoxForEnd_CurrentLocation_toMainMap",
							"User selected current location for end point.",
							null).build());
				}
				
				LatLng latLng = getPosition(predictionLocation);
				if (latLng == null) {
					GallaVoApi2.getPlacesDetails(predictionLocation, true,
							new Callback<PlacesDetailsApiResponse<PlacesDetails>>() {
						@Override
						public void success(
								PlacesDetailsApiResponse<PlacesDetails> placesDetailsApiResponse,
								Response arg1) {
							if (placesDetailsApiResponse != null && placesDetailsApiResponse.result != null ) {
								if (placesDetailsApiResponse.result != null) {

									LatLng position = new LatLng(placesDetailsApiResponse.result.getLatitude(),placesDetailsApiResponse.result.getLongitude());
									BusProvider.getInstance().post(new StartEndSelectedEvent(StartEndSelectedEvent.Action.END_SET, position,predictionLocation.toString()));
								}
							}
						}
						@Override
						public void failure(RetrofitError error) {
							Log.e(TAG, "Error", error);
						}
					});
				} else {
					BusProvider.getInstance().post(new StartEndSelectedEvent(StartEndSelectedEvent.Action.END_SET, latLng,getAddress(predictionLocation, latLng)));
				}
				mTracker.send(MapBuilder.createEvent("Map Action",
						"MainMap_InputSetEnd_toSearchBoxView",
						"User selected a location from the list of suggestions for the end location.",
						null).build());
			}
		});

		mSetEndLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				Editable s = mSetEndLocation.getText();
				if (hasFocus && TextUtils.isEmpty(s)) {
					mSetEndLocation.showDropDown();
				}
			}
		});
	}

	/**
	 * For "Current Location", returns the last known fix from the provider that MainActivity
	 * picks, or null if there is no provider or no fix. For any other prediction, it
	 * forward-geocodes the prediction text, asks for up to 4 matches and uses the first. It
	 * returns null when there is no match or an IOException occurs. A null result sends callers to
	 * the Places details request.
	 */
	private LatLng getPosition(Prediction prediction) {
		LatLng latLng = null;
		if ("Current Location".equals(prediction.description)) {
			LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			MainActivity activity = (MainActivity) getContext();
			String provider = activity.getLocationProvider(locationManager);
			if (!TextUtils.isEmpty(provider)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					latLng = new LatLng(location.getLatitude(), location.getLongitude());
				}
			}
		} else {
			Geocoder geocoder = new Geocoder(getContext());
			List<Address> addresses;
			try {
				addresses = geocoder.getFromLocationName(prediction.toString(), 4);
				if (addresses != null && addresses.size() > 0) {
					latLng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return latLng;
	}

	/**
	 * Only "Current Location" is reverse-geocoded to its first address line, and latLng must then
	 * be non-null. For any other prediction, or when the lookup fails or finds nothing, the
	 * prediction's toString is returned.
	 */
	private String getAddress(Prediction prediction, LatLng latLng) {
		if ("Current Location".equals(prediction.description)) {
			Geocoder geocoder = new Geocoder(getContext());
			List<Address> addresses;
			try {
				addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 2);
				if (addresses != null && addresses.size() > 0) {
					return addresses.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
			}
		}

		return prediction.toString();
	}

	/**
	 * Takes the first address line of up to 2 reverse-geocoding matches, and returns null on
	 * failure or when there is no match.
	 */
	private String getAddress(LatLng latLng) {
		Geocoder geocoder = new Geocoder(getContext());
		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 2);
			if (addresses != null && addresses.size() > 0) {
				return addresses.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Next-state rules: setting one endpoint moves to the other endpoint if its cached text is
	 * empty, and otherwise to FIND_RIDES. For example, with the end cached as "X", START_SET leads
	 * to FIND_RIDES and the button reads "Search Rides". The REMOVED events clear the cached text
	 * and return to that endpoint. Every event ends in changeUiState.
	 */
	@Subscribe
	public void onStartEndSelected(StartEndSelectedEvent event) {
		StartEndSelectedEvent.Action action = event.getAction();

		Log.d(TAG, "startendselectedevent: " + mNextAction + " -> " + action + ", " + event.getAddress() + ", " + event.getPosition());

		PlacesAutoCompleteAdapter adapter = null;
		switch (action) {
		case START_SET:
			// The other endpoint's cache is checked before the new start address is stored, so the
			// new address cannot affect the choice.
			mNextAction = TextUtils.isEmpty(mEndLocation) ? StartEndSelectedEvent.Action.END_SET : StartEndSelectedEvent.Action.FIND_RIDES;
			mStartLocation = event.getAddress();
			if (mSetStartLocation != null) {
				adapter = (PlacesAutoCompleteAdapter) mSetStartLocation.getAdapter();
			}
			// Empty or null addresses are never added to recent searches.
			if (adapter != null && !TextUtils.isEmpty(mStartLocation)) {
				adapter.updateRecentSearch(mStartLocation);
			}
			break;
		case END_SET:
			mNextAction = TextUtils.isEmpty(mStartLocation) ? StartEndSelectedEvent.Action.START_SET : StartEndSelectedEvent.Action.FIND_RIDES;
			mEndLocation = event.getAddress();
			if (mSetEndLocation != null) {
				adapter = (PlacesAutoCompleteAdapter) mSetEndLocation.getAdapter();
			}
			if (adapter != null && !TextUtils.isEmpty(mEndLocation)) {
				adapter.updateRecentSearch(mEndLocation);
			}
			break;
		case START_REMOVED:
			mNextAction = StartEndSelectedEvent.Action.START_SET;
			mStartLocation = "";
			break;
		case END_REMOVED:
			mNextAction = StartEndSelectedEvent.Action.END_SET;
			mEndLocation = "";
			break;
		case FIND_RIDES:
			mNextAction = StartEndSelectedEvent.Action.FIND_RIDES;
			break;
		}

		Log.d(TAG, action + " -> " + mNextAction);
		changeUiState();
	}

	/**
	 * Takes both endpoints from the event and leaves mNextAction unchanged. setText runs with the
	 * adapters attached, and changeUiState then writes the same text again with them detached.
	 */
	@Subscribe
	public void onFindRidesEvent(FindRidesEvent event) {
		mStartLocation = event.getFrom().location;
		mEndLocation = event.getTo().location;
		mSetStartLocation.setText(mStartLocation);
		mSetEndLocation.setText(mEndLocation);
		changeUiState();
	}

	/**
	 * The first position only becomes the baseline. Later moves are measured from the kept
	 * baseline. For example, two 6 m moves are handled together as 12 m, because the first one,
	 * under 10 m, leaves the baseline in place.
	 */
	@Subscribe
	public void onCameraPosition(CameraPosition position) {
		Log.d(TAG, "new position: " + position);

		if (mNextAction != null && position != null) {
			if (mLastPosition != null && (mUpdateAddressOnMapMove || mNextAction == StartEndSelectedEvent.Action.START_SET)) {
				float[] results = new float[1];
				Location.distanceBetween(mLastPosition.target.latitude, mLastPosition.target.longitude, position.target.latitude,
						position.target.longitude, results);
				// Small moves are ignored and do not replace the last position
				if (results[0] < 10.0) {
					return;
				}
				// The START_SET case refreshes the start address. The END_SET case does so only
				// while the bar is visible, since otherwise the outer condition fails. In both
				// cases mNextAction keeps its value.
				String address = Utils.getAddress(getContext(), position.target);
				switch (mNextAction) {
				case START_SET :
					mStartLocation = address;
					changeUiState();
					if (!mUpdateAddressOnMapMove) {
						mNextAction = StartEndSelectedEvent.Action.START_SET;
					}
					break;
				case END_SET :
					mEndLocation = address;
					changeUiState();
					break;
				}
			}
		}

		// Reached for every position except a small move that was ignored above.
		mLastPosition = position;
	}

	/**
	 * mHandler is created in init, so this may only be called after init has run.
	 */
	public void setSpinnerVisibility(final ProgressBar tSpinner, final boolean spinnerVisible) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				tSpinner.setVisibility(spinnerVisible ? View.VISIBLE : View.GONE);
			}
		});
	}
}
