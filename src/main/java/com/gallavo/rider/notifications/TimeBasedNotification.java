package com.gallavo.rider.notifications;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A notification based on time expiration. Sets an alarm to fire using passed Date.
 * @see Notification
 * @see NotificationService
 *
 */
public class TimeBasedNotification extends Notification {
    
	/**
	 * Timer which fires at passed time
	 */
    private Timer mTimer;
    
    /**
     * Date to fire at
     */
    private Date mTime;

    /**
	 * @see Notification#Notification(String, String, String[], String)
	 * @param title - notification title
	 * @param description - notification description
	 * @param additionalPage - notification additional pages
	 * @param settingKey - settings key for notification
	 * @param time - date to fire at
	 */
    public TimeBasedNotification(String title, String description, String[] additionalPage, String settingKey, Date time) {	
		super(title, description, additionalPage, settingKey);
		mTime = time;
	}

    /**
	 * @see Notification#Notification(String, String, String[], String)
	 * @param title - notification title
	 * @param description - notification description
	 * @param settingKey - settings key for notification
	 * @param time - date to fire at
	 */
	public TimeBasedNotification(String title, String description, String settingKey, Date time) {
		this(title, description, null, settingKey, time);
	}

	/**
	 * @see Notification#schedule(NotificationHandler)
	 */
	@Override
	public void schedule(NotificationHandler nh) {
		super.schedule(nh);
		
		// A daemon timer, so its thread does not keep the process alive. Each schedule call
		// creates a new timer.
		mTimer = new Timer(true);
		// A Date already in the past runs the task at once.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Checked again at run time, because cancel() does not stop a task that is already
				// running.
				if (!isCancelled()) {
					fire(NotificationHandler.NotificationType.Transit_Time);
				}
			}
		}, mTime);
	}
	
	/**
	 * @see Notification#cancel()
	 */
	@Override
	public void cancel() {
		super.cancel();
		
		// The null check lets cancel run before schedule, or more than once.
		if ( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Always returns false
	 * @see Notification#needsLocationUpdates()
	 */
	@Override
	public boolean needsLocationUpdates() {
		// Never keeps the service's location updates on.
		return false;
	}
}
