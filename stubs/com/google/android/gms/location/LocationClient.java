// Stand-in for Google Play services' LocationClient (Play services is not available here): hands
// the fixes of the platform LocationManager on to the listeners, from the GPS and network
// providers for PRIORITY_HIGH_ACCURACY and from the network provider otherwise. connect() succeeds
// at once and calls onConnected(null). As with the platform, fixes arrive on the looper of the
// thread that asked for them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean mConnected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        mContext = context;
        mCallbacks = connectionCallbacks;
    }

    @Override
    public void connect() {
        mConnected = true;
        mCallbacks.onConnected(null);
    }

    /** Also ends all location updates asked through this client. */
    @Override
    public void disconnect() {
        for (android.location.LocationListener platformListener : mListeners.values()) {
            locationManager().removeUpdates(platformListener);
        }
        mListeners.clear();
        mConnected = false;
    }

    /** Asking again for the same listener replaces its earlier request. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        if (!mConnected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        removeLocationUpdates(listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        LocationManager manager = locationManager();
        List<String> providers = manager.getAllProviders();
        if (request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY && providers.contains(LocationManager.GPS_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval, 0.0f, platformListener);
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.mInterval, 0.0f, platformListener);
        }
        mListeners.put(listener, platformListener);
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) {
            locationManager().removeUpdates(platformListener);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
}
