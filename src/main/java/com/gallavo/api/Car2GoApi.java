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

import d.a.a.a_2;
import d.a.d.c_2;
import d.a.d.h;
import d.a.d.j;
import d.a.d.k;
import d.a.e.b_2;

import java.util.ArrayList;

public class Car2GoApi {

    private static final String ACCOUNTS_V21        = "https://www.car2go.com/api/v2.1/accounts";
    private static final String BOOKINGS_V21        = "https://www.car2go.com/api/v2.1/bookings";
    private static final String DELETE_BOOKING_V21  = "https://www.car2go.com/api/v2.1/booking/%s";

    private static final String TAG = "Car2Go";

    private static final BackgroundExecutor API_ENGINE = new BackgroundExecutor();

    private b_2 mService;

    private String mAccessToken;
    private String mTokenSecret;

    private static Car2GoApi s_instance;

    /**
     * Tokens are read only here. Because getInstance caches the instance, tokens saved later are
     * not seen by bookCar, cancelBooking or getBookings. Either value is null if it was never
     * stored.
     */
    private Car2GoApi(Context context) {
        Resources res = context.getResources();
        mService = new a_2()
                .a(Car2GoOAuthApi.class)
                .b(res.getString(R.string.car2go_consumer_key))
                .c(res.getString(R.string.car2go_consumer_secret))
                .b();

        // load token
        SharedPreferences prefs = context.getSharedPreferences("GallaVo", 0);
        mAccessToken = prefs.getString("car2go_oauth_token", null);
        mTokenSecret = prefs.getString("car2go_oauth_token_secret", null);
    }

    /**
     * Each successful response calls exactly one onSuccess overload: the list form when the
     * response node is a JSON array, and the single form otherwise. For ApiResult calls, onError
     * may receive null.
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
     * Only the first caller's context is used, and no reference to it is kept.
     */
    public static synchronized Car2GoApi getInstance(Context context) {
        if (s_instance == null) s_instance = new Car2GoApi(context);
        return s_instance;
    }

    class ApiCall<T> implements Runnable {
        private Listener<T> mListener;
        private c_2 mRequest;
        private Gson mGson;
        private JsonParser mParser;
        private Class<?> mClazz;
        private String mResponseNode;

        /**
         * The casts to T are unchecked. clazz must be T's class, or the mismatch surfaces only
         * inside the listener.
         */
        ApiCall(c_2 request, Class<?> clazz, String responseNode, Listener<T> listener) {
            mRequest = request;
            mListener = listener;
            mGson = new Gson();
            mParser = new JsonParser();
            mClazz = clazz;
            mResponseNode = responseNode;
        }

        @Override
        public void run() {
            // Callbacks are made from here, on whatever thread API_ENGINE runs this task.
            try {
                h response = mRequest.b();
                String json = response.b();
                Log.d(TAG, json);

                // A top-level value that is not an object fails this cast and ends in fail()
                // through the catch below.
                JsonObject baseObject = (JsonObject) mParser.parse(json);
                if (baseObject != null) {
                    ApiResult result = mGson.fromJson(baseObject.getAsJsonObject("returnValue"), ApiResult.class);
                    // When an ApiResult call fails, onError receives null and nothing is logged.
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
                                // A missing node gives null here, and Gson turns that into
                                // onSuccess(null) rather than an error.
                                JsonElement node = baseObject.get(mResponseNode);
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
                            // Code -1 marks a response with no usable returnValue; the raw JSON
                            // becomes the description.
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
     * The listener may be null. The error is logged in every case, after any notification.
     */
    private void fail(Listener<?> listener, Exception e) {
        if (listener != null) listener.onError(e);
        Log.d(TAG, "Car2Go API failure: ", e);
    }

    /**
     * Unlike the other calls, this one takes the token pair as arguments instead of using the pair
     * loaded at construction.
     */
    public void getAccounts(String accessToken, String accessTokenSecret, String coordinates, Listener<Account> listener) {
        com.google.b.a.b.b_2 url = new com.google.b.a.b.b_2(ACCOUNTS_V21);
        url.c("loc", coordinates);
        url.c("format","json");

        // Errors thrown while building the request reach onError synchronously, on the caller's
        // thread.
        try {
            j token = new j(accessToken, accessTokenSecret);
            c_2 request = new c_2(k.GET, url.toString());
            mService.a(token, request);
            API_ENGINE.execute(new ApiCall<Account>(request, Account.class, "account", listener));
        } catch (Exception e) {
            fail(listener, e);
        }
    }

    public void bookCar(String license, String vin, long account, Listener<Booking> listener) {
        try {
            j token = new j(mAccessToken, mTokenSecret);
            c_2 request = new c_2(k.POST, BOOKINGS_V21);
            request.c("format", "json");
            request.c("loc", license);
            request.c("vin", vin);
            request.c("account", String.valueOf(account));
            // Every parameter is set before mService.a receives the request with the token, and
            // the call is queued only afterwards.
            mService.a(token, request);
            API_ENGINE.execute(new ApiCall<Booking>(request, Booking.class, "booking", listener));
        } catch (Exception e) {
            fail(listener, e);
        }
    }

    public void cancelBooking(long bookingId, Listener<CancelBooking> listener) {
        try {
            j token = new j(mAccessToken, mTokenSecret);
            // For example, bookingId 42 gives the URL ending in booking/42. The id is also sent as
            // the bookingId parameter.
            c_2 request = new c_2(k.DELETE, String.format(DELETE_BOOKING_V21, String.valueOf(bookingId)));
            request.c("format", "json");
            request.c("bookingId", String.valueOf(bookingId));
            mService.a(token, request);
            API_ENGINE.execute(new ApiCall<CancelBooking>(request, CancelBooking.class, "cancelBooking", listener));
        } catch (Exception e) {
            fail(listener, e);
        }
    }

    public void getBookings(String coordinates, Listener<Booking> listener) {

        try {
            j token = new j(mAccessToken, mTokenSecret);
            c_2 request = new c_2(k.GET, BOOKINGS_V21);
            request.c("format", "json");
            request.c("loc", coordinates);
            mService.a(token, request);
            API_ENGINE.execute(new ApiCall<Booking>(request, Booking.class, "booking", listener));
        } catch (Exception e) {
            fail(listener, e);
        }
    }

    public static class Car2GoOAuthApi extends d.a.a.a.b_2 {

        @Override
        public String getAccessTokenEndpoint() {
            return "https://www.car2go.com/api/accesstoken";
        }

        @Override
        public String getAuthorizationUrl(j requestToken) {

            com.google.b.a.b.b_2 url = new com.google.b.a.b.b_2("https://www.car2go.com/api/authorize");

            // With a null request token, the bare authorize URL is returned without oauth_token.
            if (requestToken != null) {
                url.c("oauth_token", requestToken.a());
            }
            return url.toString();
        }

        @Override
        public String getRequestTokenEndpoint() {
            return "https://www.car2go.com/api/reqtoken";
        }
    }

}
