package com.gallavo.rider.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.settings.AppSettings;
import com.gallavo.settings.BooleanSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one worker loop until destroyed. The loop drains queues of trips to enable or disable.
 * Location updates stay on only while some current notification needs them.
 */
public class NotificationService extends IntentService implements
	GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, NotificationListener {

	public static final String TAG = NotificationService.class.getName();
	/**
	 * Milliseconds between queue passes. Location updates are requested at twice this, 30000 ms.
	 */
	public static final int UPDATE_INTERVAL = 15000;
	
	private NotificationHandler mNotificationHandler = null;
	private LocationClient mLocationClient = null;
	private boolean mHasLocationUpdates = false;
	/**
	 * Used only to pace the worker loop and wake it early. It never guards data.
	 */
	private final Object mWaitLock = new Object();
	/**
	 * Guards both queues and mCurrentNotifications. Every read or change of them takes this lock.
	 */
	private final Object mQueueLock = new Object();
	private ArrayList<GallaVoTrip> mEnableQueue = new ArrayList<GallaVoTrip>();	
	private ArrayList<GallaVoTrip> mDisableQueue = new ArrayList<GallaVoTrip>();
	private ArrayList<Notification> mCurrentNotifications = new ArrayList<Notification>();
	private boolean mQuitFlag = false;
	
    public class LocalBinder extends Binder {
        public NotificationService getService() {
            // Return this instance so clients can call public methods
            return NotificationService.this;
        }
    }
    
    private LocalBinder mBinder = new LocalBinder();
	
	public NotificationService() {
		super(NotificationService.class.getName());
	}

	/** 
	 * All work for notification service happens here. The main loop just waits for
	 * changes on state and then processes add or removal of possible notifications.
	 * */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "NOTIFICATIONS: Started notification service...");
		initialize();
		
		// The loop ends only after onDestroy sets the quit flag. Any Throwable from a pass is
		// logged and the loop carries on, so one failing notification does not stop the service.
		while (!mQuitFlag) {
			try {
				// Process enables and disables, then wait for the next interval or a wake-up
				processQueue(mEnableQueue, true);
				processQueue(mDisableQueue, false);
				pauseForInterval();
			} catch (Throwable t) {
				Log.e(TAG, "Unexpected: " + t);
			}
		}

		Log.d(TAG, "NOTIFICATIONS: Quitting GallaVo notification service...");
	}

	private void pauseForInterval() {
		synchronized (mWaitLock) {
			try {
				// Returns after 15000 ms, or sooner when a queue call notifies. An interrupt
				// counts as a plain wake-up.
				mWaitLock.wait(UPDATE_INTERVAL);
			} catch (InterruptedException e) {
				;
			}
		}
	}

	private void processQueue(ArrayList<GallaVoTrip> q, boolean enable) {
		 synchronized (mQueueLock) {
			 
			 // An empty queue also skips the location check below.
			 if ( q.size() > 0 ) {
				 
				 for ( GallaVoTrip trip : q ) {
					 List<Notification> notifications = trip.getNotifications();
					 
					 if ( notifications != null && notifications.size() > 0 ) {
						 for ( Notification n : notifications ) {
							 if ( enable ) {
								 n.setNotificationListener(this);
								 n.schedule(mNotificationHandler);
								 mCurrentNotifications.add(n);
							 } else {
								 n.cancel();
								 mCurrentNotifications.remove(n);
							 }
						 }
					 }
				 }
				 
				 // Cleared only after the loop, still under the lock, so each queued trip is
				 // handled once.
				 q.clear();
				 
				 // Runs after every non-empty pass, so disabling the last trip that needs location
				 // turns updates off.
				 checkLocationUpdates();
			 }
		 }
	}
	
	@Override
	public void onNotificationCancelled(Notification n) {
		synchronized (mQueueLock) {
			mCurrentNotifications.remove(n);
		}
	}

	@Override
	public void onNotificationFired(Notification n) {
		synchronized (mQueueLock) {
			mCurrentNotifications.remove(n);
			
			checkLocationUpdates();
		}
	}
	
	/**
	 * Can only turn updates off; turning them on happens in enableNodifications. An empty current
	 * list turns them off.
	 */
	private void checkLocationUpdates() {
		if  ( mHasLocationUpdates ) {
			boolean turnOffLocationUpdates = true;
			
			for ( Notification n : mCurrentNotifications ) {
				if ( n.needsLocationUpdates() ) {
					turnOffLocationUpdates = false;
					break;
				}
			}
			
			if ( turnOffLocationUpdates ) {
				unregisterLocationListener();
			}
		}
	}
	
	boolean notificationsEnabled() {
		// The cast assumes this key holds a BooleanSetting. Any other type throws
		// ClassCastException.
		BooleanSetting settings = (BooleanSetting)AppSettings.getNotificationSetting("notifications.global.active");
		return settings.getValue().booleanValue();
	}
	
	/** 
	 * Queues the notifications of a trip for scheduling, if notifications are enabled.
	 */
	public void enableNodifications(GallaVoTrip t) {
		synchronized( mQueueLock ) {
			// When notifications are globally off, the trip is not queued. The location check
			// below still runs either way.
			if ( notificationsEnabled() ) {
				mEnableQueue.add(t);
			}
			
			// ask for location updates if none
			if ( !mHasLocationUpdates ) {
				// Unlike processQueue, this loop needs a non-null list from getNotifications().
				List<Notification> tripNotifications = t.getNotifications();
				
				for (Notification n : tripNotifications ) {
					if ( n.needsLocationUpdates() ) {
						registerLocationListener();
						break;
					}
				}
			}
		}
		
		// wake up service on an new request to add notifications
		synchronized(mWaitLock) {
			// Wakes the worker now rather than after the rest of the interval.
			mWaitLock.notify();
		}
	}
	
	/** 
	 * Queues the notifications of a trip for cancellation.
	 */
	public void disableNodifications(GallaVoTrip t) {
		synchronized( mQueueLock ) {
			mDisableQueue.add(t);
		}
		
		// wake up service on news of a disabled trip
		synchronized(mWaitLock) {
			mWaitLock.notify();
		}
	}
	
	private void initialize() {
		// create location client
		mLocationClient = new LocationClient(this, this, this);
		
		// connect to location services
		mLocationClient.connect();
		
		// get handle on notification manager
		mNotificationHandler = NotificationHandler.getHandler(this);
	}
	
	@Override
	public void onDestroy() {
		// signal the worker loop to quit
		mQuitFlag = true;
		
		// do our best to cleanup...
		if ( mHasLocationUpdates ) unregisterLocationListener();
		
		if ( mLocationClient != null ) mLocationClient.disconnect();
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 *  Called each time an update is received for current location. Forwards the update to
	 *  the current notifications.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Held so updates are never delivered while a queue pass changes the list.
		synchronized (mQueueLock) {
			if ( mCurrentNotifications.size() > 0 ) {
				for ( Notification n : mCurrentNotifications ) {
					n.onLocationChanged(location);
				}
			}
		}
	}
	
	
	
	/// LOCATION STUFF
	/**************************************************************************************************/
	  /*
     * Called by Location Services when the request to connect the
     * client finishes successfully.
     */
    public void onConnected(Bundle dataBundle) {
    }
    
    /**
	 * Start location listener. Location services must be connected for that to work.
	 */
	private void registerLocationListener() {
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// 2L makes this a long: 15000 * 2 = 30000 ms.
		locationRequest.setInterval(UPDATE_INTERVAL * 2L);
	
		mLocationClient.requestLocationUpdates(locationRequest, this);
		
		mHasLocationUpdates = true;
	}

	/** 
	 * Stop location listener
	 */
	private void unregisterLocationListener() {
		mLocationClient.removeLocationUpdates(this);
		mHasLocationUpdates = false;
	}
	
	/*
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    public void onDisconnected() {
    }
    
    /*
     * Called by Location Services if the attempt to
     * Location Services fails.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolution would need an activity, so it is only logged here
        if (connectionResult.hasResolution()) {
        	Log.i(TAG, "Resolution ignored in background service");
        }
    }
	/*************************************************************************************************************/
}
