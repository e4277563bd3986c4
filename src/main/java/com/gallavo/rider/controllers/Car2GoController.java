/*
 * Keeps car2go sign-in state, the user's accounts and bookings, and books or cancels cars shown as
 * map markers, as a single shared instance. OAuth credentials saved in shared preferences start an
 * account request; a successful account request then loads the bookings, and each result is
 * broadcast on the event bus from the UI thread. When book() runs before any account is loaded, it
 * asks for a login and stores a listener that retries the booking once an AccountLoadedEvent
 * arrives. A login-completed event saves or clears the credentials and, on success, starts the
 * account load again.
 */
package com.gallavo.rider.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.analytics.UA;
import com.gallavo.api.Car2GoApi;
import com.gallavo.model.MapMarker;
import com.gallavo.model.car2go.Account;
import com.gallavo.model.car2go.ApiResult;
import com.gallavo.model.car2go.Booking;
import com.gallavo.model.car2go.CancelBooking;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.rider.data.MarkerManager;
import com.gallavo.rider.events.oauth.LoginCompletedEvent;
import com.gallavo.rider.events.oauth.LoginRequestEvent;
import com.gallavo.rider.events.rental.AccountLoadedEvent;
import com.gallavo.rider.events.rental.BookingEvent;
import com.gallavo.rider.events.rental.BookingsLoadedEvent;
import com.gallavo.util.BusProvider;

import java.util.ArrayList;

public class Car2GoController {
	private static final String TAG = Car2GoController.class.getSimpleName();
	public static final String PROVIDER = "car2go";

	public static final String OAUTH_TOKEN = "car2go_oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "car2go_oauth_token_secret";
	public static final String OAUTH_VALIDATOR = "car2go_oauth_validator";
	
	/**
	 * Guards the writes to mLoggingIn made around the account request, and the account-loaded post
	 * in its callback.
	 */
	private Object mLock = new Object();
	
	private Activity mContext;
	private ArrayList<Account> mAccounts;
	private ArrayList<Booking> mBookings;
	private String mAccessToken;
	private String mTokenSecret;
	private String mVerifier;
	private EasyTracker mTracker;
	
	/**
	 * True while the account request is outstanding, so that book() does not post a second login
	 * request.
	 */
	private boolean mLoggingIn;
	
	private static Car2GoController s_instance;	
	/**
	 * Pending action stored by book(); onAccountLoaded runs it once and then clears it.
	 */
	private LoginListener mListener;

	/**
	 * Location name sent with every API call; book() replaces it with the location name of the
	 * marker being booked.
	 */
	private String mLocation;
	
	interface LoginListener {
		void onSuccess();
		void onError(); 	
	}
	
	/**
	 * Registers on the bus before loadAccount() so this instance can receive the account-loaded
	 * and login events that follow.
	 */
	private Car2GoController(Activity context, String location) {
		mContext = context;
		mLocation = location;
		BusProvider.getInstance().register(this);
		loadAccount();
		mTracker = EasyTracker.getInstance(mContext);
	}

	/**
	 * Finds the booking through getBooking(); if none is found, no request is made and no event is
	 * posted.
	 */
	public void cancelBooking(final MapMarker ride) {
		final Booking booking = getBooking(ride);
		if (booking != null) {
			Car2GoApi.getInstance(mContext).cancelBooking(booking.bookingId, new Car2GoApi.Listener<CancelBooking>() {
				public void onSuccess(CancelBooking data) {
					// mBookings is null until the bookings list has loaded.
					if (mBookings != null) {
						mBookings.remove(booking);
					}
					((Car2GoProvider)ride).setBooking(null);
					postEvent(new BookingEvent(BookingEvent.BookingType.DELETE_BOOKING, true, data));
					mTracker.send(MapBuilder.createEvent("Car2Go Details Action", "Car2GoDetails_BookingCancelled", "user has successfully cancelled a previously booked car2go.", null).build());
				}
				// The list variant counts as a success only when it holds at least one entry; an
				// empty or null list posts nothing.
				public void onSuccess(ArrayList<CancelBooking> data) {
					if (data != null && data.size() > 0) {
						if (mBookings != null) {
							mBookings.remove(booking);
						}
						((Car2GoProvider)ride).setBooking(null);
						postEvent(new BookingEvent(BookingEvent.BookingType.DELETE_BOOKING, true, data));
						mTracker.send(MapBuilder.createEvent("Car2Go Details Action", "Car2GoDetails_BookingCancelled", "user has successfully cancelled a previously booked car2go", null).build());
					}
				}
				public void onError(Exception ex) {
					postEvent(new BookingEvent(BookingEvent.BookingType.DELETE_BOOKING, false, ex));
				}
			});
		}
	}
	
	public void book(final MapMarker ride) {
		if (ride != null && ride.position != null) {
			mLocation = ((Car2GoProvider)ride).getLocationName();
			// Not logged in and no account request running: store a retry listener and ask for a
			// login. If a request is already running, nothing is posted and the booking is not
			// retried.
			if (!isLoggedIn() && !mLoggingIn) {
				mListener = new LoginListener() {
					public void onSuccess() {
						book(ride);
					}
					public void onError() {
						mTracker.send(MapBuilder.createEvent("Car2Go Login", "Car2GoLoginIn_LogInFailed", "user has entered incorrect login information or a communication error has occurred.", null).build());
					}
				};
				BusProvider.getInstance().post(new LoginRequestEvent(PROVIDER));
			}
			else if (mAccounts != null && mAccounts.size() > 0 && ride.position != null) {
				// Bookings are always made against the first loaded account.
				Account account = mAccounts.get(0);
				Car2GoApi.getInstance(mContext).bookCar(mLocation, (String) ride.position.details.get("vin"), account.accountId, new Car2GoApi.Listener<Booking>() {
					public void onSuccess(Booking booking) {
						((Car2GoProvider)ride).setBooking(booking);
						postEvent(new BookingEvent(BookingEvent.BookingType.CREATE_BOOKING, (booking != null), booking));
						UA.setTag(mContext, UA.TAG_BOOKED_CAR2GO);
						mTracker.send(MapBuilder.createEvent("Car2Go Details Action", "Car2GoDetails_Car2GoBooked", "user has successfully booked a car2go.", null).build());
					}
					// The first booking in the list is attached to the marker and reported.
					public void onSuccess(ArrayList<Booking> bookings) {
						if (bookings != null && bookings.size() > 0) {
							((Car2GoProvider)ride).setBooking(bookings.get(0));
							postEvent(new BookingEvent(BookingEvent.BookingType.CREATE_BOOKING, true, bookings.get(0)));
							UA.setTag(mContext, UA.TAG_BOOKED_CAR2GO);
							mTracker.send(MapBuilder.createEvent("Car2Go Details Action", "Car2GoDetails_Car2GoBooked", "user has successfully booked a car2go.", null).build());
						}
					}
					public void onError(Exception ex) {
						Log.d(TAG, "response: " + ex, ex);
						postEvent(new BookingEvent(BookingEvent.BookingType.CREATE_BOOKING, false, ex));
					}
				});
			}
		}
		else {
			// Reached only for a null marker or a marker without a position, and reported as a
			// failed CREATE_BOOKING with code -1.
			ApiResult error = new ApiResult();
			error.code = -1;
			error.description = "Unable to book car (it may have a booking already).";
			postEvent(new BookingEvent(BookingEvent.BookingType.CREATE_BOOKING, false, error));	
		}
	}
	
	/**
	 * Stored tokens alone do not count; the account list must have loaded, and a failed account
	 * request leaves it null.
	 */
	public boolean isLoggedIn() {
		return (mAccounts != null);
	}
	
	/**
	 * A VIN match in the cached bookings wins, and otherwise the marker's own flag decides. The
	 * result is false whenever accounts are not loaded, even if the marker is flagged as booked.
	 */
	public boolean isBooked(MapMarker ride) {
		if (mAccounts != null && ride != null && ride.isCar2Go()) {
			Car2GoProvider car = (Car2GoProvider)ride;
			if (car != null && mBookings != null) {
				String vin = (String) car.position.details.get("vin");
				for (Booking booking : mBookings) {
					if (booking.vehicle != null && booking.vehicle.vin != null && booking.vehicle.vin.equals(vin)) {
						return true;
					}
				}
				
			}
			return (((Car2GoProvider)ride).isBooked());
		}	
		return false;
	}
	
	public ArrayList<Account> getAccounts() {
		return mAccounts;
	}
	
	/**
	 * Returns the car2go markers from MarkerManager that isBooked() accepts, so it is empty until
	 * accounts load.
	 */
	public ArrayList<MapMarker> getBookings() {
		ArrayList<MapMarker> rides = new ArrayList<MapMarker>();
		ArrayList<MapMarker> markers = MarkerManager.getInstance().getMarkers(PROVIDER);
		for (MapMarker ride : markers) {
			if (isBooked(ride)) {
				rides.add(ride);
			}
		}
		return rides;
	}
	
	/**
	 * Prefers the booking attached to the marker and falls back to a VIN match in the cached list.
	 * Unlike isBooked(), it does not require loaded accounts, and it returns null when nothing
	 * matches.
	 */
	public Booking getBooking(MapMarker ride) {
		if (ride != null && ride.isCar2Go()) {
			Car2GoProvider car = (Car2GoProvider)ride;
			if (car != null) {
				if (car.isBooked()) {
					return car.getBooking();
				}
				else if (mBookings != null) {
					String vin = (String) car.position.details.get("vin");
					for (Booking booking : mBookings) {
						if (booking.vehicle != null && booking.vehicle.vin != null && booking.vehicle.vin.equals(vin)) {
							return booking;
						}
					}					
				}
			}
		}		
		return null;
	}
	
	private void loadAccount() {
		// Preferences are read only while no token is in memory, so credentials set by
		// onLoginCompleted are not overwritten.
		if (mAccessToken == null && mContext != null) {
			SharedPreferences prefs = mContext.getSharedPreferences("GallaVo", Context.MODE_PRIVATE);
			mAccessToken = prefs.getString(OAUTH_TOKEN, null);		
			mTokenSecret = prefs.getString(OAUTH_TOKEN_SECRET, null);
			mVerifier =  prefs.getString(OAUTH_VALIDATOR, null);
		}
				
		// The account request needs the token, the verifier and the location; the token secret may
		// be null.
		if (mAccessToken != null && mVerifier != null && mLocation != null) {
			synchronized (mLock) {
				mLoggingIn = true;
			}
			// get the account
			Car2GoApi.getInstance(mContext).getAccounts(mAccessToken, mTokenSecret, mLocation, new Car2GoApi.Listener<Account>() {
				@Override
				public void onSuccess(ArrayList<Account> accounts) {
					// The accounts are stored before end() posts, so the event reports success,
					// and the bookings load in parallel.
					mAccounts = accounts;
					loadBookings();
					end();
				}


				@Override
				public void onError(Exception ex) {
					end();
				}

				@Override
				public void onSuccess(Account data) {
					// A single-object result leaves mAccounts as it was, so end() reports success
					// only if accounts were already loaded.
					end();
				}
				
				// Clears the in-progress flag and posts AccountLoadedEvent, with success meaning
				// mAccounts is non-null.
				private void end() {
					synchronized (mLock) {
						mLoggingIn = false;
						postEvent(new AccountLoadedEvent(mAccounts != null));
					}
				}
			});
		}				
	}

	
	/**
	 * On an error or a single-object result, mBookings keeps its previous value and no event is
	 * posted.
	 */
	private void loadBookings() {
		Car2GoApi.getInstance(mContext).getBookings(mLocation, new Car2GoApi.Listener<Booking>() {
			@Override
			public void onSuccess(ArrayList<Booking> bookings) {
				mBookings = bookings;
				postEvent(new BookingsLoadedEvent(PROVIDER));
			}
			@Override
			public void onSuccess(Booking data) {

			}
			@Override
			public void onError(Exception ex) {

			}
		});
	}
	
	/**
	 * API callbacks may arrive off the UI thread; posting through runOnUiThread means subscribers
	 * always run on it.
	 */
	private void postEvent(final Object event) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				BusProvider.getInstance().post(event);
			}
		});
	}
	
	/***************************************
	 *  Event Receivers
	 *************************************/
		@SuppressWarnings("unused")
		@Subscribe
		public void onAccountLoaded(AccountLoadedEvent event) {
			// Example: book() with no accounts stores a listener and requests a login. The login
			// loads the accounts, this event arrives with success, and book(ride) runs again, now
			// with isLoggedIn() true.
			if (mListener != null) {
				if (event.success()) {
					mListener.onSuccess();
				}
				else {
					mListener.onError();
				}
				// Clearing prevents a later account reload from repeating the same booking.
				mListener = null;
			}
		}

		@Subscribe
		public void onLoginCompleted(LoginCompletedEvent event) {
			// Login events for other providers are ignored.
			if (PROVIDER.equals(event.getProvider())) {
				SharedPreferences prefs = mContext.getSharedPreferences("GallaVo", Context.MODE_PRIVATE);
				if (event.success()) {
					mAccessToken = event.getToken();
					mVerifier = event.getValidator();
					mTokenSecret = event.getTokenSecret(); 			
					// Saves the new credentials before loadAccount() starts the account request
					// with them.
					prefs.edit().putString(OAUTH_TOKEN, mAccessToken).putString(OAUTH_TOKEN_SECRET, mTokenSecret).putString(OAUTH_VALIDATOR, mVerifier).commit();
					loadAccount();
					EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Details Action", "Car2GoAuthorizeAccount_Login_toMainMap", "User logged into Car2Go account.", null).build());
		        } 
				else {
					// A failed login removes all three stored values and reports an error to any
					// pending listener, which stays set.
					prefs.edit().remove(OAUTH_TOKEN).remove(OAUTH_TOKEN_SECRET).remove(OAUTH_VALIDATOR).commit();
					if (mListener != null) {
						mListener.onError();
					}
					EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Details Action", "Car2GoAuthorizeAccount_Cancel_toMainMap", "User cancelled login.", null).build());
				}										
			}
		}
		
	/***********************************
	 * Singleton
	 **********************************/
	public static synchronized Car2GoController getInstance(Activity context, String location) {
		// Only the first call's activity and location are used; later arguments are ignored.
		if (s_instance == null) {
 		   s_instance = new Car2GoController(context, location);
 	   }
 	   return s_instance;
	}
}
