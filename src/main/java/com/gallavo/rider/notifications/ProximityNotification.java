package com.gallavo.rider.notifications;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.util.Utils;

/**
 * A notification based on location proximity. Uses GPS and location updates.
 * @see Notification
 * @see NotificationService
 *
 */
public class ProximityNotification extends Notification {

	/**
	 * Where we are right now
	 * @see LatLng
	 */
	private LatLng mCurrentLocation;
	
	/**
	 * Where we are going
	 * @see LatLng
	 */
	private LatLng mDestination;
	
	/**
	 * How far in meters before firing
	 */
	private double mDistance;
	
	/**
	 * @see Notification#Notification(String, String, String[], String)
	 * @param title - notification title
	 * @param description - notification description
	 * @param settingKey - settings key for notification
	 * @param end - destination location
	 * @param distance - trigger distance
	 */
	public ProximityNotification(String title, String description, String settingKey, LatLng end, double distance) {
		// With no start position, nothing is compared until the first location update.
		this(title, description, null, settingKey, null, end, distance);
	}

	/**
	 * @see Notification#Notification(String, String, String[], String)
	 * @param title - notification title
	 * @param description - notification description
	 * @param additionalPage - notification additional pages
	 * @param settingKey - settings key for notification
	 * @param end - destination location
	 * @param distance - trigger distance
	 */
	public ProximityNotification(String title, String description, String[] additionalPage, String settingKey, LatLng end, double distance) {
		this(title, description, additionalPage, settingKey, null, end, distance);
	}
	
	/**
	 * @see Notification#Notification(String, String, String[], String)
	 * @param title - notification title
	 * @param description - notification description
	 * @param settingKey - settings key for notification
	 * @param start - origin location
	 * @param end - destination location
	 * @param distance - trigger distance
	 */
	public ProximityNotification(String title, String description, String settingKey, LatLng start, LatLng end, double distance) {
		this(title, description, null, settingKey, start, end, distance);
	}
	
	/**
	 * @see Notification#Notification(String, String, String[], String)
	 * @param title - notification title
	 * @param description - notification description
	 * @param additionalPage - notification additional pages
	 * @param settingKey - settings key for notification
	 * @param start - origin location
	 * @param end - destination location
	 * @param distance - trigger distance
	 */
	public ProximityNotification(String title, String description, String[] additionalPage, String settingKey, LatLng start, LatLng end, double distance) {
		super(title, description, additionalPage, settingKey);
		mCurrentLocation = start;
		mDestination = end;
		mDistance = distance;
	}

	/**
	 * @see Notification#schedule(NotificationHandler)
	 */
	@Override
	public void schedule(NotificationHandler nh) {
		super.schedule(nh);

		// Checks the start position once at scheduling, so a trip already within range fires
		// without waiting for an update.
		updateLocation(mCurrentLocation);
	}
	
	private void updateLocation(LatLng l) {
		mCurrentLocation = l;
		
		// Until a position exists nothing is compared. After that, mDestination must be non-null.
		if ( mCurrentLocation != null ) {
			// distanceBetween writes the distance in meters to [0] and the initial and final
			// bearings to [1] and [2].
			float distance[] = new float[3];
			Location.distanceBetween(mCurrentLocation.latitude, mCurrentLocation.longitude, mDestination.latitude, mDestination.longitude, distance);
			// Only logged; firing depends on distance[0] alone.
			double haver = Utils.haversine(mCurrentLocation.latitude, mCurrentLocation.longitude, mDestination.latitude, mDestination.longitude);
			Log.d("LOCATION UPDADTE", "distance: " + distance[0] + " (" + mCurrentLocation + "->" + mDestination + "), " + haver);
			
			// Inclusive: with mDistance 200, a distance of exactly 200 m fires.
			if ( distance[0] <= mDistance ) {
				fire(NotificationHandler.NotificationType.Transit_Distance);
			}
		}
	}

	/**
	 * @see Notification#onLocationChanged(Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// A null location is ignored and the last known position is kept.
		if ( location != null ) {
			updateLocation(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}

	/**
	 * Always returns true
	 */
	@Override
	public boolean needsLocationUpdates() {
		// Keeps the service's location updates on while this notification is current.
		return true;
	}
}
