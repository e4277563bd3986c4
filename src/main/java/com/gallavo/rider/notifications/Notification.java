/*
 * Base class for notifications that show text through a NotificationHandler. A caller sets the
 * handler with schedule and may add a listener. A subclass then calls fire, which checks the
 * global active switch and this notification's own setting before showing either a plain or a
 * multi-line notification. The listener hears about a firing on a separate thread, and about
 * cancellation at most once.
 */
package com.gallavo.rider.notifications;

import android.location.Location;

import com.gallavo.settings.AppSettings;
import com.gallavo.settings.BooleanSetting;
import com.gallavo.settings.Setting;

public abstract class Notification {

    protected String mTitle;
    protected String mMessage;
    /**
     * Optional extra lines; when null, fire uses the plain single-text form.
     */
    protected String[] mLines;
    protected boolean mCancelled;
    protected NotificationListener mListener;
    protected NotificationHandler mHandler;
    protected String mNotificationSettingKey;

    /**
     * No extra lines are given, so fire uses the plain form.
     */
    protected Notification(String title, String message, String notificationSettingKey) {
        this(title, message, null, notificationSettingKey);
    }

    protected Notification(String title, String message, String[] lines, String notificationSettingKey) {
        mTitle = title;
        mMessage = message;
        mLines = lines;
        mNotificationSettingKey = notificationSettingKey;
    }

    /**
     * Stores the handler used to show this notification.
     * Subclasses may override this to schedule the notification.
     */
    public void schedule(NotificationHandler handler) {
        mHandler = handler;
    }

    /**
     * Only the first call sets the flag and informs the listener; later calls do nothing.
     */
    public void cancel() {
        if (!mCancelled) {
            mCancelled = true;

            if (mListener != null) {
                mListener.onNotificationCancelled(this);
            }
        }
    }

    protected boolean notificationsActive(){
        // Expects the global key to hold a BooleanSetting; the cast fails otherwise.
        BooleanSetting mgs = (BooleanSetting) AppSettings.getNotificationSetting("notifications.global.active");
        return mgs.getValue();
    }

    /**
     * Shows this notification if notifications are active and its own setting allows it,
     * then informs the listener.
     */
    protected void fire(NotificationHandler.NotificationType type) {
        // check global notification params here
        if(notificationsActive()) {
            Setting setting = AppSettings.getNotificationSetting(mNotificationSettingKey);
            // A missing or non-boolean per-notification setting does not block the notification;
            // only a BooleanSetting set to false does.
            if (! (setting instanceof BooleanSetting) ||
                    ((BooleanSetting) setting).getValue()) {
                if (mLines == null) {
                    // mHandler is set by schedule, so schedule must run before fire.
                    mHandler.showNotification(mTitle, mMessage, type);
                } else {
                    mHandler.showNotification(mTitle, mMessage, mLines, type);
                }

                // The listener runs on a new thread that starts after the handler call returns. It
                // may run after fire itself has returned, and it is not on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        // fire the listener last after doing all work
                        if (mListener != null) {
                            mListener.onNotificationFired(Notification.this);
                        }
                    }
                }.start();
            }
        }
    }

    public void setNotificationListener(NotificationListener listener) {
        mListener = listener;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) { mTitle = title; }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) { mMessage = message; }

    public boolean isCancelled() {
        return mCancelled;
    }

    public abstract boolean needsLocationUpdates();

    public void onLocationChanged(Location location) {
        // override this for notifications that may need location updates
    }

    public String getNotificationSettingKey() {
        return mNotificationSettingKey;
    }

}
