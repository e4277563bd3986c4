/*
 * Runs as a long-lived worker that turns location fixes into queued trip events and uploads them
 * in batches. onHandleIntent registers a PowerMonitor, reloads events saved by an earlier run,
 * starts a looper thread that receives location updates, then polls every 250 ms and flushes the
 * queue about every 15 minutes. Fixes and bound clients both add events through sendEvent, which
 * appends under mEventQueueLock and rewrites the gzipped file, so the queue survives a restart.
 * The loop ends when mRunning goes false: from onDestroy, after 20 stationary fixes with no bound
 * client, or when the battery is low while discharging.
 */
package com.gallavo.rider.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.gallavo.api.GallaVoApi2;
import com.gallavo.model.Event;
import com.gallavo.rider.receivers.PowerMonitor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Simple service to receive data about a trip's events.
 *
 */
public class EventsService extends IntentService {
    private static final String TAG = EventsService.class.getSimpleName();
    /**
     * The main loop flushes only once more than this many ms have passed since the last flush;
     * mLastProcessingTime starts at 0, so the first pass flushes at once.
     */
    private static final long SEND_INTERVAL = 1000 * 60 * 15; // 15 minutes

    /**
     * A distance of 0 means updates are requested by time alone, every POLL_INTERVAL.
     */
    private static final float POLL_DISTANCE = 0;
    private static final long POLL_INTERVAL = 1000 * 30; // 30 seconds

    /**
     * Count of currently bound clients, changed only under mEventQueueLock; any nonzero value
     * keeps the stationary check from stopping the loop.
     */
    private long mBindCount = 0;
    private boolean mRunning;
    private long mLastProcessingTime;
    private PowerMonitor mPowerMonitor;

    /**
     * Guards mEventQueue and mBindCount, since events arrive from the location thread and from
     * bound clients while the worker thread flushes.
     */
    private final Object mEventQueueLock = new Object();
    private EventQueue mEventQueue = new EventQueue();
    private EventServiceLocationListener mLocationListener;

    public EventsService() {
        super(EventsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        mPowerMonitor = new PowerMonitor();
        // The listener later asks this monitor for battery and charging state in
        // onPowerStateChange.
        registerReceiver(mPowerMonitor, filter);

        // Loading before updates start merges events from an earlier run ahead of any new ones.
        mEventQueue.load();

        LocationManager locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        String provider = getLocationProvider(locationManager);
        Log.d(TAG, "Location Provider: " + provider);
        // getBestProvider returns null when nothing fits, so with no provider the method returns
        // without starting the loop.
        if (TextUtils.isEmpty(provider)) {
            // no location capability - kill self here.
            mLocationListener = null;
        } else {
            // set up listening for location updates
            if (mLocationListener == null) {
                mLocationListener = new EventServiceLocationListener(locationManager);
            } else {
                // A listener left from an earlier intent is unregistered first, so the new
                // thread's reconnect does not register it twice.
                locationManager.removeUpdates(mLocationListener);
            }
            mPowerMonitor.setListener(mLocationListener);

            // creating a new thread with a looper in order to get the location changes
            new Thread() {
                @Override
                public void run() {
                    // requestLocationUpdates without a Looper argument delivers callbacks on the
                    // calling thread's looper, so this thread prepares one before reconnect and
                    // then loops to dispatch them.
                    Looper.prepare();
                    mLocationListener.reconnect();
                    Looper.loop();
                }
            }.start();

            // now set up our main event loop...
            mRunning = true;
            // This loop blocks the IntentService worker thread, so handling of this intent lasts
            // until mRunning turns false.
            while (mRunning) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
                // TODO: drop a watcher on the queue and process it on demand.
                long now = System.currentTimeMillis();
                // Example: after a flush at time T, the next one happens on the first tick past T
                // + 900000 ms.
                if (now - mLastProcessingTime > SEND_INTERVAL) {
                    processQueue();
                    mLastProcessingTime = now;
                }
            }
        }
    }

    /**
     * Called from the location thread and from bound clients; the lock keeps add and its file
     * rewrite from overlapping a send.
     */
    public void sendEvent(Event event) {
        synchronized (mEventQueueLock) {
            Log.d(TAG, event.toString());
            mEventQueue.add(event);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        synchronized (mEventQueueLock) {
            mBindCount++;
        }
        return new EventsServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (mEventQueueLock) {
            mBindCount--;
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets the worker loop exit on its next 250 ms tick; removing updates
        // stops further fixes reaching the listener.
        mRunning = false;
        if (mLocationListener != null) {
            LocationManager locationManager =
                    (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                Log.d(TAG, "removing updates");
                locationManager.removeUpdates(mLocationListener);
            }
        }
        super.onDestroy();
    }

    /**
     * Process the event queue once.
     */
    private void processQueue() {
        Log.d(TAG, "processing events queue...");
        // Holding the lock during the upload makes new events wait until the queue has been
        // replaced and the file rewritten.
        synchronized (mEventQueueLock) {
            mEventQueue.send();
        }
    }


    //---------------------------------------------------------------------------------------------

    private String getLocationProvider(LocationManager locationManager) {
        // Asks for altitude, bearing and speed with high accuracy on each axis, while allowing any
        // power use and cost; enabledOnly true limits the choice to enabled providers.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setBearingRequired(true);
        criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(true);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setSpeedRequired(true);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setCostAllowed(true);
        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * A null NetworkInfo means no active network and counts as offline, so send keeps the events
     * for a later flush.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }


    //---------------------------------------------------------------------------------------------

    class EventQueue {
        /**
         * Events as maps, in arrival order; this whole list is the object written to and read from
         * the file.
         */
        private ArrayList<HashMap> mEvents = new ArrayList<>();

        /**
         * Each add rewrites the file, so the saved queue matches memory after every event.
         */
        void add(Event event) {
            mEvents.add(event.toHashMap());
            save();
        }

        /**
         * Example: file holds 3 events and memory 2, giving 5 with the file's events first. A
         * missing or unreadable file is logged and mEvents stays as it was, because the field is
         * assigned only after readObject succeeds.
         */
        void load() {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new GZIPInputStream(openFileInput("_events.dat")));
                ArrayList<HashMap> e = mEvents;
                mEvents = (ArrayList<HashMap>)in.readObject();
                if(e != null && e.size() > 0) {
                    mEvents.addAll(e);
                }
            } catch (IOException | ClassNotFoundException ex) {
                Log.d(TAG, "load: ", ex);
            } finally {
                try {
                    if(in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                }
            }
            Log.d(TAG, "events: " + mEvents.size());
        }

        void save() {
            ObjectOutputStream out = null;
            try {
                // MODE_PRIVATE does not append, so every save rewrites the whole file with the full
                // list.
                out = new ObjectOutputStream(new GZIPOutputStream(openFileOutput("_events.dat", MODE_PRIVATE)));
                out.writeObject(mEvents);
            } catch (IOException ex) {
                Log.d(TAG, "save: ", ex);
            } finally {
                try {
                    if(out != null) {
                        out.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Nothing happens when the queue is empty or offline, leaving events for the next
         * interval; otherwise the list is handed to the API, replaced with a fresh one, and the
         * empty list is saved so the file is cleared too.
         */
        void send() {
            if (mEvents.size() > 0 && isOnline()) {
                Log.d(TAG, "sending " + mEvents.size() + " events...");
                GallaVoApi2.sendEvents(mEvents);
                mEvents = new ArrayList<HashMap>();
                save();
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    class EventServiceLocationListener implements LocationListener, PowerMonitor.Listener {
        /**
         * Receives fixes and power changes on the looper thread and can end the main loop;
         * mManager is used to re-register after a provider change.
         */
        private LocationManager mManager;
        /**
         * Anchor position, replaced only when a fix lands more than 2 m from it, so slow drift
         * adds up until it passes 2 m.
         */
        private Location mLastLocation;
        private int mStationaryCount;
        private int mRetries;

        EventServiceLocationListener(LocationManager manager) {
            mManager = manager;
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "new location: " + location);
            // Every fix is queued, moving or not.
            sendEvent(new Event.LocationEvent(location));
            // Example: with 30 s polling, 20 fixes within 2 m of the anchor take about 10 minutes;
            // then, if no client is bound, the loop stops.
            if (mLastLocation == null || location.distanceTo(mLastLocation) > 2.0) {
                mLastLocation = location;
                mStationaryCount = 0;
            } else {
                mStationaryCount += 1;
                synchronized (mEventQueueLock) {
                    Log.d(TAG, "count: " + mBindCount);
                    if(mStationaryCount >= 20 && mBindCount == 0) {
                        Log.d(TAG, "user stationary, shutting down...");
                        mRunning = false;
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "status: " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, provider + " enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            // disconnect and reconnect to the new location provider
            Log.d(TAG, provider + " disabled");
            // Removing first keeps the listener from holding two registrations once reconnect
            // requests updates again.
            mManager.removeUpdates(this);
            reconnect();
        }

        /**
         * With no provider available a delayed retry is scheduled instead of registering.
         */
        void reconnect() {
            String provider = getLocationProvider(mManager);
            if (!TextUtils.isEmpty(provider)) {
                mManager.requestLocationUpdates(provider, POLL_INTERVAL, POLL_DISTANCE, this);
            } else {
                reconnect(20000);
            }
        }

        /**
         * The Handler binds to the calling thread's Looper; a helper thread sleeps delay times
         * mRetries and posts reconnect back to it. Example with 20000 ms: waits of 20 s, 40 s, 60
         * s.
         */
        void reconnect(final long delay) {
            mRetries++;
            // The retry goes back to this thread's Looper, which requestLocationUpdates needs.
            final Handler handler = new Handler();
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay * mRetries);
                    } catch (InterruptedException ie) {
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reconnect();
                        }
                    });
                }
            }.start();
        }

        @Override
        public void onPowerStateChange() {
            // Both conditions must hold; a low battery while charging keeps the service running.
            if(mPowerMonitor.isBatteryLow() && mPowerMonitor.isDischarging()) {
                Log.d(TAG, "power low, shutting down...");
                mRunning = false;
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    public class EventsServiceBinder extends Binder {
        /**
         * Lets a bound client reach this instance to call sendEvent directly.
         */
        public EventsService getService() {
            return EventsService.this;
        }
    }
}
