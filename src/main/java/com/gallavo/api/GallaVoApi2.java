/*
 * Builds and sends the app's network requests: to its own backend (configuration, providers,
 * transit, taxi, login, events), to Google's Places, Directions and Distance Matrix services, and
 * to MapQuest's route matrix, each through a Retrofit service that getService creates for that
 * call. Shared state sits in one private singleton (the stored uid, the current Configuration and
 * a Handler), and rsparams adds the api key and uid to backend requests. Directions and provider
 * requests first ask needsConfig whether the point lies outside the current configuration's
 * radius; if it does, getConfig runs first and a ConfigCall issues the real request once it
 * succeeds. getConfig keeps a single request in flight, queues further ConfigCall callbacks
 * meanwhile and hands the one response to all of them. Google directions and matrix requests carry
 * an HMAC-SHA1 signature computed over the request path and query.
 */
package com.gallavo.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.gallavo.api.response.ApiResponse;
import com.gallavo.api.response.ProvidersResponse;
import com.gallavo.api.response.TransitResponse;
import com.gallavo.api.service.GoogleService;
import com.gallavo.api.service.MapquestService;
import com.gallavo.api.service.GallaVoService;
import com.gallavo.auth.AuthProviderType;
import com.gallavo.model.Configuration;
import com.gallavo.model.Profile;
import com.gallavo.model.Provider;
import com.gallavo.model.fare.Taxi;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.google.directions.DistanceDuration;
import com.gallavo.model.google.places.PlacesDetails;
import com.gallavo.model.google.places.PlacesDetailsApiResponse;
import com.gallavo.model.google.places.Prediction;
import com.gallavo.model.taxi.TaxiBooking;
import com.gallavo.model.taxi.TaxiEstimate;
import com.gallavo.model.taxi.TaxiStatus;
import com.gallavo.model.taxi.TaxiVehicle;
import com.gallavo.model.transit.RealTime;
import com.gallavo.model.transit.Transit;
import com.gallavo.model.transit.TransitRoute;
import com.gallavo.rider.GallaVoApp;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.events.DataLoadingFailedEvent;
import com.gallavo.util.BusProvider;
import com.gallavo.util.Utils;
import com.ridescoutapp.android.gallavo.R;

import io.card.payment.CreditCard;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GallaVoApi2 {

    private static final String TAG = GallaVoApi2.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String EC = "YOUR_PUBLIC_KEY";
    /**
     * These fields read app resources during class initialization, so GallaVoApp.getInstance()
     * must already be available when this class first loads.
     */
    private static final String ROOT_DOMAIN = GallaVoApp.getInstance().getString(R.string.root_domain);
    private static final String GOOGLEAPIS_DOMAIN = GallaVoApp.getInstance().getString(R.string.googleapis_domain);
    private static final String MAPQUEST_DOMAIN = GallaVoApp.getInstance().getString(R.string.mapquest_domain);
    /**
     * Sent only by getPlacesDetails; the other Google calls authenticate with CLIENT_KEY and a
     * signature instead.
     */
    private static final String PLACES_API_KEY = GallaVoApp.getInstance().getResources().getString(R.string.places_api_key);
    /**
     * Not final: the resource gives the start value, setUseMapquestMatrix can change it at
     * runtime, and getDistanceDuration reads it on every call.
     */
    private static boolean USE_MAPQUEST_MATRIX_CALL = GallaVoApp.getInstance().getResources().getBoolean(R.bool.use_mapquest_matrix);
    private static final String API_KEY = GallaVoApp.getInstance()
            .getResources()
            .getString(R.string.api_key);
    /**
     * Sent as the "client" parameter of directions and matrix requests, and therefore part of the
     * query that getSignature signs.
     */
    private static final String CLIENT_KEY = GallaVoApp.getInstance().getString(R.string.google_client_id);;
    /**
     * Holds the signing key in URL-safe Base64; getSignature decodes it once into sSigningKey.
     */
    private static final String CRYPTO = GallaVoApp.getInstance().getString(R.string.g_key);
    /**
     * Stays null until the first signature is needed, then keeps the decoded key bytes for all
     * later calls.
     */
    private static byte[] sSigningKey = null;
    public static final RequestQueue REQUEST_QUEUE = Volley.newRequestQueue(GallaVoApp.getInstance());

    /**
     * Last configuration received; needsConfig measures distances from it, and getConfig replaces
     * it on each successful response.
     */
    private Configuration mConfig;

    /**
     * Replaced by each getConfig call with the handler passed in; ConfigCall posts bus events and
     * schedules retries on it, and does neither while it is null.
     */
    private Handler mHandler;
    /**
     * Loaded from preferences at construction, taken from the first configuration response when
     * none is stored, then sent by rsparams with each backend request.
     */
    private String mUid;
    private static final String PREFS = "GallaVoApi";

    /**
     * Created during static initialization, after the resource fields above, so the stored uid is
     * read as soon as the class loads.
     */
    private static final GallaVoApi2 sInstance = new GallaVoApi2();
    private static final Object CONFIG_LOCK = new Object();
    /**
     * Private so that sInstance is the only instance and all callers share its uid, configuration
     * and handler.
     */
    private GallaVoApi2() {
        load();
    }

    /**
     * apply() writes the uid in the background; an exception is only logged, so the uid then lives
     * in memory until the process ends.
     */
    private void save() {
        try {
            SharedPreferences prefs = GallaVoApp.getInstance()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putString("uid", mUid).apply();
        } catch (Exception e){
            Log.d(TAG, "unexpected exception: ", e);
        }
    }
    /**
     * mUid stays null when no uid was ever saved or the read throws, and rsparams then leaves the
     * uid out.
     */
    private void load() {
        try {
            mUid = GallaVoApp.getInstance()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("uid", null);
        } catch (Exception e) {
            Log.d(TAG, "unexpected exception: ", e);
        }
    }

    /**
     * Stores the configuration as given; needsConfig then measures distances from its lat, lng and
     * radius.
     */
    public void setConfiguration(Configuration config) {
        mConfig = config;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Returns a new map on every call, so callers can add keys freely without affecting other
     * requests. Before the first configuration response on a fresh install mUid is null and only
     * api_key is sent.
     */
    private static HashMap<String, String> rsparams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("api_key", API_KEY);
        if (sInstance.mUid != null) {
            map.put("uid", sInstance.mUid);
        }
        return map;
    }

    /**
     * Unpacks the LatLng and delegates to the coordinate overload.
     */
    public static void getConfig(LatLng location, Handler handler,
                                 Callback<ApiResponse<Configuration>> callback) {
        getConfig(location.latitude, location.longitude, handler, callback);
    }

    /**
     * ConfigCall callbacks that arrived while a configuration request was in flight; guarded by
     * CONFIG_LOCK and emptied only after a successful response.
     */
    private static ArrayList<ConfigCall> sPendingCalls = new ArrayList<ConfigCall>();
    /**
     * True from the moment a configuration request is sent until its success or failure callback
     * clears it.
     */
    private static boolean sConfigCallPending = false;
    /**
     * Sends version 5 of the configuration request for the given point, merges the result into the
     * current configuration and notifies the caller and every queued ConfigCall.
     */
    public static void getConfig(final double latitude, final double longitude,
                                 final Handler handler,
                                 final Callback<ApiResponse<Configuration>> callback) {
        HashMap<String, String> params = rsparams();
        params.put("v", "5");
        params.put("lat", String.valueOf(latitude));
        params.put("lng", String.valueOf(longitude));

        synchronized (CONFIG_LOCK) {
            // Only ConfigCall callbacks are queued. If two ConfigCalls arrive during one flight,
            // the first sends the request, the second waits in sPendingCalls and both receive the
            // same response; any other callback, or null, starts a request of its own even while
            // one is pending.
            if (sConfigCallPending && callback instanceof ConfigCall) {
                sPendingCalls.add((ConfigCall) callback);
                return;
            }
            sConfigCallPending = true;
        }

        // Stored before the request so that ConfigCall callbacks posting or retrying on
        // sInstance.mHandler use this caller's handler.
        sInstance.setHandler(handler);
        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN, RestAdapter.LogLevel.FULL);
        service.getConfiguration(params, new Callback<ApiResponse<Configuration>>() {
            @Override
            public void success(ApiResponse<Configuration> configurationResponse, Response response) {
                // The whole merge and all callbacks run while holding CONFIG_LOCK, so getConfig
                // and needsConfig on other threads wait until they finish.
                synchronized (CONFIG_LOCK) {
                    // Cleared first, so a callback that throws or a response without a result or
                    // providers cannot hold back later requests.
                    sConfigCallPending = false;
                    Configuration newconfig = configurationResponse.result;
                    // Keeps providers from the previous configuration that the new one lacks,
                    // using Provider.equals through contains. With old providers [A, B] and new
                    // [B, C], the stored list becomes [B, C, A].
                    if (sInstance.mConfig != null && sInstance.mConfig.providers != null) {
                        for (Provider p : sInstance.mConfig.providers) {
                            if (!newconfig.providers.contains(p)) {
                                newconfig.providers.add(p);
                            }
                        }
                    }
                    // Publishes the new configuration through Configuration's own static holder as
                    // well as storing it on the singleton.
                    Configuration.setConfig(newconfig);
                    sInstance.mConfig = newconfig;
                    // Records the point this configuration was requested for on the configuration
                    // itself.
                    sInstance.mConfig.setLocation(latitude, longitude);
                    // A uid already held is never replaced, so the first uid the server issues
                    // stays in use and is persisted once.
                    if (sInstance.mUid == null) {
                        sInstance.mUid = configurationResponse.uid;
                        sInstance.save();
                    }
                    if (callback != null) {
                        callback.success(configurationResponse, response);
                    }
                    // Queued ConfigCalls receive the same response as the direct caller, each then
                    // running its own deferred request.
                    for (ConfigCall call : sPendingCalls) {
                        call.success(configurationResponse, response);
                    }
                    sPendingCalls.clear();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // let the next attempt issue a new request instead of queueing forever
                synchronized (CONFIG_LOCK) {
                    sConfigCallPending = false;
                }
                // Queued ConfigCalls are not told of the failure; they stay in sPendingCalls until
                // a later request succeeds.
                if (callback != null) {
                    callback.failure(retrofitError);
                }
            }
        });
    }

    private boolean needsConfig(LatLng point) {
        return needsConfig(point.latitude, point.longitude);
    }

    /**
     * Returns true when there is no configuration yet or the point is at least the configured
     * radius away from its centre. With a distance of 0.4 km (400 m) and a radius of 500, the
     * result is false and no new configuration is fetched.
     */
    private boolean needsConfig(double lat, double lng) {
        synchronized (CONFIG_LOCK) {
            boolean outsideRadius = true;
            if (mConfig != null) {
                double distance = Utils.haversine(lat, lng, mConfig.lat, mConfig.lng) * 1000.0; // The config is given in meters
                outsideRadius = distance >= mConfig.radius;
            }
            return outsideRadius;
        }
    }

    /**
     * Callback used to hold back a request until a configuration covering its point has loaded: on
     * success it posts the configuration to the bus and then runs the deferred request; on failure
     * it requests the configuration again after a delay. The point and retry count are kept so
     * repeated attempts reuse them.
     */
    static class ConfigCall implements Callback<ApiResponse<Configuration>> {
        double mLat;
        double mLng;
        Runnable mOnSuccess;
        int mRetryCount;
        ConfigCall(LatLng center, Runnable onSuccess) {
            this(center.latitude, center.longitude, onSuccess);
        }
        ConfigCall(double lat, double lng, Runnable onSuccess) {
            mLat = lat;
            mLng = lng;
            mOnSuccess = onSuccess;
            mRetryCount = 5;
        }

        @Override
        public void success(final ApiResponse<Configuration> configurationResponse, Response response) {
            // Posting through the handler delivers the bus event on the handler's thread. A null
            // response skips the event, but the deferred request still runs below.
            if (sInstance.mHandler != null && configurationResponse != null) {
                try {
                    sInstance.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.getInstance().post(configurationResponse.result);
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.toString(), e);
                }
            }
            // Called from inside getConfig's CONFIG_LOCK block, so the deferred request starts
            // while the lock is held; a failure inside it is logged and does not stop the other
            // queued calls.
            if (mOnSuccess != null) {
                try {
                    mOnSuccess.run();
                } catch (Exception e) {
                    Log.d(TAG, e.toString(), e);
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // retry after a second, back off to a minute once the retries are used up
            long time = 1000L;
            // Starting from 5, failures one to four count down to 4, 3, 2 and 1 and wait one
            // second each; the fifth reaches 0, resets the count to 5 and waits 60 seconds.
            if (--mRetryCount <= 0) {
                mRetryCount = 5;
                time = 60000L;
            }
            // Without a handler no retry is scheduled and the deferred request never runs.
            if (sInstance.mHandler != null) {
                sInstance.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Passing this same object keeps its retry count and its deferred request,
                        // and lets getConfig queue it if another request is already in flight.
                        GallaVoApi2.getConfig(mLat, mLng, sInstance.mHandler, ConfigCall.this);
                    }
                }, time);
            }
            Log.d(TAG, retrofitError.toString(), retrofitError);
        }
    };

    /**
     * Get more information (lat, lng) for a specific place prediction
     * @param prediction a place prediction
     * @param sensor does the app have location permission
     * @param callback
     */
    public static void getPlacesDetails(Prediction prediction, boolean sensor, Callback<PlacesDetailsApiResponse<PlacesDetails>> callback) {
        // Carries only the place id and the Places key; backend parameters from rsparams are not
        // added to Google requests.
        HashMap<String, String> params = new HashMap<>();
        params.put("placeid", prediction.placeId);
        params.put("key", PLACES_API_KEY);

        GoogleService service = getService(GoogleService.class, GOOGLEAPIS_DOMAIN);
        service.getPlacesDetails(params, callback);
    }

    /**
     * Asynchronous call to Google's directions API - https://developers.google.com/maps/documentation/directions/
     * @param source latitude and longitude for starting point
     * @param destination latitude and longitude for ending point
     * @param sensor does the app have location permission
     * @param units either 'imperial' or 'metric'
     * @param mode the mode of transportation
     * @param departure_time seconds since January 1, 1970
     * @param callback
     */
    public static void getDirections(LatLng source, LatLng destination, boolean sensor, String units,
                                     final TransportMode mode, long departure_time, long arrival_time, Callback<Directions> callback) {
        // Points go in as "lat,lng" strings built by plain concatenation; this request sends no
        // backend api_key or uid.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("origin", source.latitude + "," + source.longitude);
        params.put("destination", destination.latitude + "," + destination.longitude);
        params.put("sensor", String.valueOf(sensor));
        params.put("units", units);

        if (mode == TransportMode.TRANSIT) {
            // request all transit routes
            params.put("alternatives", "true");
        }

        // The mode's own mapping supplies the value Google expects, after the transit-only
        // alternatives flag.
        params.put("mode", mode.getGoogleDirectionsApiValue());

        // A value of 0 means "not set" and leaves the key out; both times may be sent together.
        if (departure_time != 0L) {
            params.put("departure_time", String.valueOf(departure_time));
        }

        if (arrival_time != 0L) {
            params.put("arrival_time", String.valueOf(arrival_time));
        }

        // Added before signing so the client id is part of the signed query.
        params.put("client", CLIENT_KEY);
        // The signature covers the parameters as they are at this point, so nothing may be added
        // to params after this line.
        final String signature = getSignature(String.format("%s%s", GOOGLEAPIS_DOMAIN, "/maps/api/directions/json"), params);
        final GoogleService service = getService(GoogleService.class, GOOGLEAPIS_DOMAIN);
        // Wraps the caller's callback so that every failure also posts a DataLoadingFailedEvent
        // for this mode on the bus before being forwarded.
        final Callback<Directions> cb = new Callback<Directions>() {
            @Override
            public void success(Directions directions, Response response) {
                if (callback != null) {
                    callback.success(directions, response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                BusProvider.getInstance().post(new DataLoadingFailedEvent(mode));
                if (callback != null) {
                    callback.failure(retrofitError);
                }
            }
        };

        // When the start point is outside the current configuration's radius, the directions
        // request waits for a new configuration and is sent from ConfigCall's runnable; otherwise
        // it goes out at once.
        if (sInstance.needsConfig(source)) {
            ConfigCall configCall = new ConfigCall(source, new Runnable() {
                @Override
                public void run() {
                    service.getDirections(params, signature, cb);
                }
            });
            getConfig(source, sInstance.mHandler, configCall);
        } else {
            service.getDirections(params, signature, cb);
        }
    }

    /**
     * Joins the parameters as key=value pairs separated by '&', in the map's iteration order and
     * without URL-encoding, then removes the trailing '&'. params must hold at least one entry,
     * since the removal expects that final '&'.
     */
    private static String getSignature(String base, HashMap<String, String> params) {
        StringBuilder buf = new StringBuilder();
        for (String key : params.keySet()) {
            buf.append(key);
            buf.append("=");
            buf.append(params.get(key));
            buf.append("&");
        }
        buf.deleteCharAt(buf.length() - 1);

        final String url = String.format("%s?%s", base, buf.toString());
        return getSignature(url);
    }

    private static String getSignature(String url) {
        String signature = null;

        if (sSigningKey == null) {
            // Replacing '-' with '+' and '_' with '/' turns the URL-safe alphabet into the
            // standard one that Base64.DEFAULT decodes.
            sSigningKey = Base64.decode(CRYPTO.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
        }
        try {
            URL u = new URL(url);
            String resource = u.getPath() + "?" + u.getQuery();
            signature = Utils.signHmacSha1(sSigningKey, resource);
        } catch (Exception e) {
            // signature stays null
        }

        return signature;
    }

    /**
     * Builds the Google distance matrix request and signs it the same way getDirections does.
     */
    private static void getGoogleDistanceDuration(ArrayList<LatLng> origins, ArrayList<LatLng> destinations,
                                                  boolean sensor, String units, TransportMode mode,
                                                  Callback<DistanceDuration> callback) {
        HashMap<String, String> params = new HashMap<>();

        String sOrigins = "";
        // Each point ends with "%7C", the URL-encoded '|'. Origins (1.0, 2.0) and (3.0, 4.0) give
        // "1.0,2.0%7C3.0,4.0%7C", separator included after the last point.
        for (LatLng latLng : origins) {
            sOrigins += latLng.latitude + "," + latLng.longitude + "%7C";
        }

        String sDestinations = "";
        for (LatLng latLng : destinations) {
            sDestinations += latLng.latitude + "," + latLng.longitude + "%7C";
        }

        params.put("origins", sOrigins);
        params.put("destinations", sDestinations);
        params.put("sensor", String.valueOf(sensor));
        params.put("mode", mode.getGoogleDistanceMatrixApiValue());
        params.put("units", units);

        if (mode == TransportMode.DRIVING) {
            // depart one minute from now, in seconds
            params.put("departure_time", String.valueOf((System.currentTimeMillis() + 60000) / 1000));
        }

        params.put("client", CLIENT_KEY);
        final String signature = getSignature(String.format("%s%s", GOOGLEAPIS_DOMAIN, "/maps/api/distancematrix/json"), params);

        GoogleService service = getService(GoogleService.class, GOOGLEAPIS_DOMAIN);
        service.getDistanceDuration(params, signature, callback);
    }

    /**
     * Sends the points as a JSON body under the "json" key and converts MapQuest's answer to the
     * Google matrix type.
     */
    public static void getMapquestDistanceDuration(ArrayList<LatLng> origins, ArrayList<LatLng> destinations,
                                                  final Callback<DistanceDuration> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        com.gallavo.model.mapquest.DistanceDuration.Request body =
                new com.gallavo.model.mapquest.DistanceDuration.Request(origins, destinations);

        // With several origins and several destinations, allToAll is set. Any call with exactly
        // one destination, including one origin to one destination, sets manyToOne. One origin
        // with several destinations sets neither.
        if (origins.size() > 1 && destinations.size() > 1) {
            body.addOption("allToAll", true);
        } else if (destinations.size() == 1) {
            body.addOption("manyToOne", true);
        }

        params.put("key", "YOUR_MAPQUEST_KEY");
        params.put("json", body.toJson());

        MapquestService service = getService(MapquestService.class, MAPQUEST_DOMAIN);
        service.getRouteMatrix(params, new Callback<com.gallavo.model.mapquest.DistanceDuration>() {
            @Override
            public void success(com.gallavo.model.mapquest.DistanceDuration distanceDuration, Response response) {
                if (callback != null) {
                    // Converted to the Google DistanceDuration shape so that getDistanceDuration
                    // callers get the same type from either service.
                    callback.success(distanceDuration.toGoogleMatrixData(), response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    callback.failure(retrofitError);
                }
            }
        });
    }

    /**
     * Overrides the resource default for every later getDistanceDuration call in this process.
     */
    static public void setUseMapquestMatrix(boolean useMapquest) {
        USE_MAPQUEST_MATRIX_CALL = useMapquest;
    }

    // Uses MapQuest or Google for the distance matrix depending on USE_MAPQUEST_MATRIX_CALL
    public static void getDistanceDuration(ArrayList<LatLng> origins, ArrayList<LatLng> destinations,
                                                  boolean sensor, String units, TransportMode mode,
                                                  final Callback<DistanceDuration> callback) {
        // sensor, units and mode take effect only on the Google path; the MapQuest request is
        // built from the points alone.
        if (USE_MAPQUEST_MATRIX_CALL) {
            getMapquestDistanceDuration(origins, destinations, callback);
        } else {
            getGoogleDistanceDuration(origins, destinations, sensor, units, mode, callback);
        }
    }

    /**
     * Asks the backend, version 4, for providers around the point within the radius, with bus,
     * details and dedup enabled by default.
     */
    public static void getProviders(double latitude, double longitude, int radius, Integer[] driveTypes,
                                    Callback<ProvidersResponse> callback, int offset, int limit) {
        HashMap<String, String> params = rsparams();
        params.put("lat", String.valueOf(latitude));
        params.put("lng", String.valueOf(longitude));
        params.put("radius", String.valueOf(radius));

        params.put("v", "4");

        params.put("bus", "true");
        params.put("details", "true");
        params.put("dedup", "true");

        // A non-null driveTypes array switches the request to those ride types and turns bus
        // results off. For [1, 3] ride_types is "1,3,", trailing comma included; an empty array
        // sends "".
        if (driveTypes != null) {
            StringBuffer buffer = new StringBuffer();
            for (Integer driveType : driveTypes) {
                buffer.append(driveType)
                        .append(",");
            }

            params.put("ride_types", buffer.toString());
            params.put("bus", "false");
        }

        // The log line uses a copy without api_key; params itself keeps the key for the request.
        HashMap<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("api_key");
        Log.d(TAG, "api getProviders: " + loggedParams);
        final GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN, RestAdapter.LogLevel.FULL);

        // Same configuration gate as getDirections: outside the current radius the provider
        // request runs only after a configuration for this point has loaded.
        if (sInstance.needsConfig(latitude, longitude)) {
            ConfigCall configCall = new ConfigCall(latitude, longitude, new Runnable() {
                @Override
                public void run() {
                    service.getProviders(params, callback);
                }
            });

            getConfig(latitude, longitude,
                    sInstance.mHandler,
                    configCall);
        } else {
            service.getProviders(params, callback);
        }
    }

    /**
     * Fetches real-time data for one transit position id; start marks the request time so that
     * both outcomes log the elapsed milliseconds.
     */
    public static void getRealtime(final Transit transit, final Callback<ApiResponse<ArrayList<RealTime>>> callback) {
        final long start = System.currentTimeMillis();
        final HashMap<String, String> params = rsparams();
        params.put("position_ids", transit.getId());
        params.put("v", "4");

        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.getRealtime(params, new Callback<ApiResponse<ArrayList<RealTime>>>() {
            @Override
            public void success(ApiResponse<ArrayList<RealTime>> arrayListApiResponse, Response response) {
                try {
                    // The schedule is stored on the transit before the callback runs, so the
                    // callback already sees it; the finally block logs the timing even if storing
                    // or the callback throws.
                    transit.setRealTimeSchedule(arrayListApiResponse.result);
                    if (callback != null) {
                        callback.success(arrayListApiResponse, response);
                    }
                } finally {
                    Log.d(TAG, "SUCCESS /api/transit/real-time/: " + (System.currentTimeMillis() - start));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                try {
                    if (callback != null) {
                        callback.failure(retrofitError);
                    }
                } finally {
                    // Logs the parameters with api_key removed, in a finally block so the line is
                    // written even when the callback throws.
                    HashMap<String, String> loggedParams = new HashMap<>(params);
                    loggedParams.remove("api_key");
                    Log.d(TAG, "ERROR /api/transit/real-time/: " + (System.currentTimeMillis() - start) +
                            ", " + String.valueOf(loggedParams));
                }
            }
        });
    }

    /**
     * Requests details for one route key and hands the caller a single Transit built by
     * TransitResponse.process, wrapped in a new ApiResponse.
     */
    public static void getRouteDetails(String routeKeyName, final Callback<ApiResponse<Transit>> callback) {
        HashMap<String, String> params = rsparams();
        params.put("route_key_name", routeKeyName);

        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.getRouteDetails(params, new Callback<TransitResponse>() {
            @Override
            public void success(TransitResponse transitResponse, Response response) {
                Transit transit = transitResponse.process();
                if (callback != null) {
                    callback.success(new ApiResponse<>(transit), response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    callback.failure(retrofitError);
                }
            }
        });
    }

    public static void getTaxiFare(LatLng start, LatLng end,
                                   Callback<ApiResponse<Taxi>> callback) {
        HashMap<String, String> params = rsparams();
        // "%f" gives six decimals, e.g. 40.7 becomes "40.700000", always with a '.' as in the
        // other calls, whatever the device's locale.
        params.put("lat", String.format(Locale.US, "%f", start.latitude));
        params.put("lng", String.format(Locale.US, "%f", start.longitude));
        params.put("end_lat", String.format(Locale.US, "%f", end.latitude));
        params.put("end_lng", String.format(Locale.US, "%f", end.longitude));
        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.getTaxiFare(params, callback);
    }

    /**
     * Exchanges a third-party access token for a backend profile; provider.backendKey() names the
     * backend, and oauth_secret is sent only when a secret is given.
     */
    public static void login(AuthProviderType provider, String accessToken, String secret,
                             Callback<ApiResponse<Profile>> callback) {
        HashMap<String, String> params = rsparams();
        params.put("backend", provider.backendKey());
        params.put("access_token", accessToken);
        if (secret != null) {
            params.put("oauth_secret", secret);
        }
        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.login(params, callback);
    }

    /**
     * Sends only the api key and uid; the server decides which session ends.
     */
    public static void logout(Callback<ApiResponse<Void>> callback) {
        HashMap<String, String> params = rsparams();
        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.logout(params, callback);
    }

    /**
     * Sends only the api key and uid from rsparams.
     */
    public static void getProfile(Callback<ApiResponse<Profile>> callback) {
        HashMap<String, String> params = rsparams();
        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.getProfile(params, callback);
    }

    public static void addCC(String ccAuth, CreditCard cc, Callback<ApiResponse<Profile.CreditCard>> callback) {
        HashMap<String, String> params = rsparams();

        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.addCC(params, callback);
    }

    /**
     * Places a hail at the point and address for the given user; user must be non-null, since its
     * name and phone fields are read directly.
     */
    public static void taxiHail(LatLng position, String street, String city, String zip, String state, Profile user,
                                Callback<ApiResponse<TaxiBooking>> callback) {
        HashMap<String, String> params = rsparams();
        params.put("lat", String.valueOf(position.latitude));
        params.put("lng", String.valueOf(position.longitude));

        params.put("address_street", street);
        params.put("address_city", city);
        params.put("address_zipcode", zip);
        params.put("address_state", state);

        params.put("passenger_first_name", user.firstName);
        params.put("passenger_last_name", user.lastName);
        params.put("passenger_phone", user.phone);

        params.put("test","true");

        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.taxiHail(params, callback);
    }


    /**
     * Requests taxi vehicles within the radius of the point and address.
     */
    public static void getTaxis(LatLng position, String street, String city, String zip, String state, int radius,
                                Callback<ApiResponse<ArrayList<TaxiVehicle>>> callback) {
        HashMap<String, String> params = rsparams();
        params.put("lat", String.valueOf(position.latitude));
        params.put("lng", String.valueOf(position.longitude));
        params.put("address_street", street);
        params.put("address_city", city);
        params.put("address_zip", zip);
        params.put("address_state", state);
        params.put("radius", String.valueOf(radius));
        params.put("test","true");

        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.taxiVehicles(params, callback);
    }

    /**
     * Books a ride from the start point and address to the end point and address, with the user's
     * name and phone as passenger details.
     */
    public static void taxiBook(LatLng position, String street, String city, String zip, String state,
                                LatLng end_position, String end_street, String end_city, String end_zip, String end_state, Profile user,
                                Callback<ApiResponse<TaxiBooking>> callback) {

        HashMap<String, String> params = rsparams();

        params.put("lat", String.valueOf(position.latitude));
        params.put("lng", String.valueOf(position.longitude));
        params.put("address_street", street);
        params.put("address_city", city);
        params.put("address_zip", zip);
        params.put("address_state", state);

        params.put("end_lat", String.valueOf(end_position.latitude));
        params.put("end_lng", String.valueOf(end_position.longitude));
        params.put("end_address_street", end_street);
        params.put("end_address_city", end_city);
        params.put("end_address_zip", end_zip);
        params.put("end_address_state", end_state);

        params.put("passenger_first_name", user.firstName);
        params.put("passenger_last_name", user.lastName);
        params.put("passenger_phone", user.phone);
        params.put("test","true");

        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.taxiBook(params, callback);
    }


    /**
     * Identifies the booking by id and repeats the passenger name and phone with it.
     */
    public static void taxiCancelBooking(String id, Profile user, Callback<ApiResponse<Boolean>> callback) {
        HashMap<String, String> params = rsparams();
        params.put("id", id);
        params.put("passenger_first_name", user.firstName);
        params.put("passenger_last_name", user.lastName);
        params.put("passenger_phone", user.phone);
        params.put("test","true");

        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.taxiCancelBooking(params, callback);
    }


    /**
     * Asks for the status of booking id, sending the rider's current coordinates with it.
     */
    public static void taxiStatus(String id, double lat, double lng, Callback<ApiResponse<TaxiStatus>> callback) {
        HashMap<String, String> params = rsparams();
        params.put("id", id);
        params.put("lat", String.valueOf(lat));
        params.put("lng", String.valueOf(lng));
        params.put("test","true");

        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN);
        service.taxiStatus(params, callback);
    }

    /**
     * Requests a fare estimate between two points and addresses, with full request logging unlike
     * the other taxi calls.
     */
    public static void taxiEstimate(LatLng position, String street, String city, String zip, String state,
                                    LatLng end_position, String end_street, String end_city, String end_zip, String end_state,
                                    Callback<ApiResponse<TaxiEstimate>> callback) {

        HashMap<String, String> params = rsparams();
        params.put("lat", String.valueOf(position.latitude));
        params.put("lng", String.valueOf(position.longitude));
        params.put("address_street", street);
        params.put("address_city", city);
        params.put("address_zip", zip);
        params.put("address_state", state);

        params.put("end_lat", String.valueOf(end_position.latitude));
        params.put("end_lng", String.valueOf(end_position.longitude));
        params.put("end_address_street", end_street);
        params.put("end_address_city", end_city);
        params.put("end_address_zip", end_zip);
        params.put("end_address_state", end_state);
        params.put("test","true");

        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN, RestAdapter.LogLevel.FULL);
        service.taxiEstimate(params, callback);
    }


    /**
     * Sends the events list as the request body and ignores both the response and any failure.
     */
    public static void sendEvents(List<HashMap> events) {
        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN, RestAdapter.LogLevel.FULL);
        service.createEvents(events, new Callback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                return;
            }
        });
    }
    /**
     * Uses a plain map rather than rsparams, so neither api_key nor uid is sent with this request.
     */
    public static void getRouteData(String agency, String routes,
                                    Callback<ApiResponse<ArrayList<TransitRoute>>> callback) {
        GallaVoService service = getService(GallaVoService.class, ROOT_DOMAIN, RestAdapter.LogLevel.FULL);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("agency_name", agency);
        params.put("route_numbers", routes);
        service.getRouteData(params, callback);

    }

    /**
     * Defaults to no Retrofit logging; backend calls that log pass LogLevel.FULL explicitly.
     */
    private static <T> T getService(Class<T> clazz, String domain) {
        return getService(clazz, domain, RestAdapter.LogLevel.NONE);
    }

    /**
     * Builds a new RestAdapter and service proxy on every call; nothing is cached between
     * requests.
     */
    private static <T> T getService(Class<T> clazz, String domain, RestAdapter.LogLevel logLevel) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(domain)
                .setLogLevel(logLevel)
                .build();
        return adapter.create(clazz);
    }
}
