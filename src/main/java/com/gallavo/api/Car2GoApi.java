/*
 * Calls car2go's v2.1 endpoints for accounts and bookings with OAuth 1.0a signed requests and
 * hands parsed results to a Listener. getInstance builds one shared instance whose Scribe
 * OAuthService uses the consumer key and secret from resources and the endpoints from
 * Car2GoOAuthApi, with an access token pair read once from the "GallaVo" preferences. Each request
 * method builds and signs an OAuthRequest, then passes an ApiCall to the shared API_ENGINE.
 * ApiCall sends it, checks the "returnValue" status object and maps the named response node to
 * model objects, while errors at any stage go through fail.
 */
package com.gallavo.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallavo.model.car2go.Account;
import com.gallavo.model.car2go.ApiResult;
import com.gallavo.model.car2go.Booking;
import com.gallavo.model.car2go.CancelBooking;
import com.gallavo.util.BackgroundExecutor;
import com.ridescoutapp.android.gallavo.R;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

import java.util.ArrayList;

public class Car2GoApi {

    /**
     * These URLs are built during class initialisation from the application instance's
     * car2go_domain string, so that instance must exist before this class is first touched.
     */
    private static final String ACCOUNTS_V21        = com.gallavo.rider.GallaVoApp.getInstance().getString(R.string.car2go_domain) + "/api/v2.1/accounts";
    private static final String BOOKINGS_V21        = com.gallavo.rider.GallaVoApp.getInstance().getString(R.string.car2go_domain) + "/api/v2.1/bookings";
    private static final String DELETE_BOOKING_V21  = com.gallavo.rider.GallaVoApp.getInstance().getString(R.string.car2go_domain) + "/api/v2.1/booking/%s";

    private static final String TAG = "Car2Go";

    /**
     * Static, so one executor serves every request.
     */
    private static final BackgroundExecutor API_ENGINE = new BackgroundExecutor();

    private OAuthService mService;

    /**
     * Assigned only in the constructor, so a token saved to preferences after the singleton exists
     * is not picked up; null when none was saved.
     */
    private String mAccessToken;
    private String mTokenSecret;

    private static Car2GoApi s_instance;

    private Car2GoApi(Context context) {
        Resources res = context.getResources();
        mService = new ServiceBuilder()
                .provider(Car2GoOAuthApi.class)
                .apiKey(res.getString(R.string.car2go_consumer_key))
                .apiSecret(res.getString(R.string.car2go_consumer_secret))
                .build();

        // load token
        SharedPreferences prefs = context.getSharedPreferences("GallaVo", Context.MODE_PRIVATE);
        mAccessToken = prefs.getString("car2go_oauth_token", null);
        mTokenSecret = prefs.getString("car2go_oauth_token_secret", null);
    }

    /**
     * ApiCall calls just one success form per response: the list form when the response node is a
     * JSON array, the single form otherwise.
     */
    public interface Listener<T> {
        void onSuccess(T response);
        void onSuccess(ArrayList<T> responses);
        void onError(Exception exception);
    }

    @SuppressWarnings("serial")
    public static class Car2GoException extends Exception {
        private int mCode;
        private String mDescription;

        public Car2GoException(int code, String description) {
            mCode = code;
            mDescription = description;
        }

        public int getCode() {
            return mCode;
        }

        public String getDescription() {
            return mDescription;
        }

        @Override
        public String toString() {
            return mDescription;
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized Car2GoApi getInstance(Context context) {
        if (s_instance == null) s_instance = new Car2GoApi(context);
        return s_instance;
    }

    /**
     * Non-static so that run can reach the enclosing instance's fail. mClazz picks the parsing
     * path and mResponseNode names the top-level field read on success.
     */
    class ApiCall<T> implements Runnable {
        private Listener<T> mListener;
        private OAuthRequest mRequest;
        private Gson mGson;
        private JsonParser mParser;
        private Class<?> mClazz;
        private String mResponseNode;

        ApiCall(OAuthRequest request, Class<?> clazz, String responseNode, Listener<T> listener) {
            mRequest = request;
            mListener = listener;
            mGson = new Gson();
            mParser = new JsonParser();
            mClazz = clazz;
            mResponseNode = responseNode;
        }

        @Override
        public void run() {
            try {
                Response response = mRequest.send();
                String json = response.getBody();
                Log.d(TAG, json);

                // A body that is not a JSON object makes this cast throw, which lands in the catch
                // and goes to fail.
                JsonObject baseObject = (JsonObject) mParser.parse(json);
                if (baseObject != null) {
                    // If "returnValue" is missing, getAsJsonObject yields null and fromJson then
                    // gives a null result, handled below.
                    ApiResult result = mGson.fromJson(baseObject.getAsJsonObject("returnValue"), ApiResult.class);
                    // When ApiResult itself is requested, the status object is the payload; a
                    // failure here reaches onError with a null exception rather than a
                    // Car2GoException.
                    if (mClazz == ApiResult.class) {
                        if (mListener != null) {
                            if (result != null && result.success()) {
                                mListener.onSuccess((T) result);
                            }
                            else {
                                mListener.onError(null);
                            }
                        }
                    }
                    else {
                        if (result != null) {
                            if (result.success()) {
                                JsonElement node = baseObject.get(mResponseNode);
                                // For example, a node holding two bookings yields a two-item list
                                // through onSuccess(ArrayList), while a single object goes through
                                // onSuccess(T).
                                if (node instanceof JsonArray) {
                                    ArrayList<T> items = new ArrayList<T>();
                                    for (int i=0; i<((JsonArray) node).size(); i++) {
                                        JsonObject item = ((JsonArray) node).get(i).getAsJsonObject();
                                        items.add((T) mGson.fromJson(item, mClazz));
                                    }
                                    mListener.onSuccess(items);
                                }
                                else {
                                    mListener.onSuccess((T) mGson.fromJson(node, mClazz));
                                }
                            }
                            else {
                                fail(mListener, new Car2GoException(result.code, result.description));
                            }
                        }
                        else {
                            fail(mListener, new Car2GoException(-1, json));
                        }
                    }
                }
            }
            catch (Exception e) {
                fail(mListener, e);
            }
        }
    }

    /**
     * The listener may be null; the error is logged either way.
     */
    private void fail(Listener<?> listener, Exception e) {
        if (listener != null) listener.onError(e);
        Log.d(TAG, "Car2Go API failure: ", e);
    }

    /**
     * Unlike the other requests, this signs with the token pair passed in rather than the stored
     * one; GenericUrl puts loc and format into the query string before signing.
     */
    public void getAccounts(String accessToken, String accessTokenSecret, String coordinates, Listener<Account> listener) {
        com.google.api.client.http.GenericUrl url = new com.google.api.client.http.GenericUrl(ACCOUNTS_V21);
        url.set("loc", coordinates);
        url.set("format","json");

        try {
            Token token = new Token(accessToken, accessTokenSecret);
            OAuthRequest request = new OAuthRequest(Verb.GET, url.toString());
            mService.signRequest(token, request);
            API_ENGINE.execute(new ApiCall<Account>(request, Account.class, "account", listener));
        } catch (Exception e) {
            fail(listener, e);
        }
    }

    /**
     * Sends a POST to the bookings URL with location, vin and account as query parameters; the
     * reply is read from the "booking" node.
     */
    public void bookCar(String location, String vin, long account, Listener<Booking> listener) {
        try {
            Token token = new Token(mAccessToken, mTokenSecret);
            OAuthRequest request = new OAuthRequest(Verb.POST, BOOKINGS_V21);
            request.addQuerystringParameter("format", "json");
            request.addQuerystringParameter("loc", location);
            request.addQuerystringParameter("vin", vin);
            request.addQuerystringParameter("account", String.valueOf(account));
            // Every parameter is set before mService.signRequest receives the request with the token, and
            // the call is queued only afterwards.
            mService.signRequest(token, request);
            API_ENGINE.execute(new ApiCall<Booking>(request, Booking.class, "booking", listener));
        } catch (Exception e) {
            fail(listener, e);
        }
    }

    /**
     * The booking id is sent twice: in the path through DELETE_BOOKING_V21 and as the bookingId
     * query parameter.
     */
    public void cancelBooking(long bookingId, Listener<CancelBooking> listener) {
        try {
            Token token = new Token(mAccessToken, mTokenSecret);
            OAuthRequest request = new OAuthRequest(Verb.DELETE, String.format(DELETE_BOOKING_V21, String.valueOf(bookingId)));
            request.addQuerystringParameter("format", "json");
            request.addQuerystringParameter("bookingId", String.valueOf(bookingId));
            mService.signRequest(token, request);
            API_ENGINE.execute(new ApiCall<CancelBooking>(request, CancelBooking.class, "cancelBooking", listener));
        } catch (Exception e) {
            fail(listener, e);
        }
    }

    /**
     * Uses the same URL and "booking" node as bookCar but with GET, so an array of bookings
     * arrives through the list callback.
     */
    public void getBookings(String coordinates, Listener<Booking> listener) {

        try {
            Token token = new Token(mAccessToken, mTokenSecret);
            OAuthRequest request = new OAuthRequest(Verb.GET, BOOKINGS_V21);
            request.addQuerystringParameter("format", "json");
            request.addQuerystringParameter("loc", coordinates);
            mService.signRequest(token, request);
            API_ENGINE.execute(new ApiCall<Booking>(request, Booking.class, "booking", listener));
        } catch (Exception e) {
            fail(listener, e);
        }
    }

    /**
     * Supplies the OAuth 1.0a endpoints to Scribe's ServiceBuilder; each URL is rebuilt from
     * car2go_domain on every call.
     */
    public static class Car2GoOAuthApi extends org.scribe.builder.api.DefaultApi10a {

        @Override
        public String getAccessTokenEndpoint() {
            return com.gallavo.rider.GallaVoApp.getInstance().getString(R.string.car2go_domain) + "/api/accesstoken";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {

            com.google.api.client.http.GenericUrl url = new com.google.api.client.http.GenericUrl(com.gallavo.rider.GallaVoApp.getInstance().getString(R.string.car2go_domain) + "/api/authorize");

            // With a null request token the bare authorize URL is returned.
            if (requestToken != null) {
                url.set("oauth_token", requestToken.getToken());
            }
            return url.toString();
        }

        @Override
        public String getRequestTokenEndpoint() {
            return com.gallavo.rider.GallaVoApp.getInstance().getString(R.string.car2go_domain) + "/api/reqtoken";
        }
    }

}
