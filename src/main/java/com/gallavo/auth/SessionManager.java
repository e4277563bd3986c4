/*
 * Coordinates sign-in in two steps. A SessionProvider chosen by AuthProviderType obtains the
 * third-party token, then the nested SPListener stores it and startSession exchanges it with the
 * backend for a Profile. Results reach the listener passed to each call, the registered
 * LoginListeners, and the event bus, where SessionStarted and SessionEnded are posted through
 * runOnUiThread. Logout runs the other way: the backend logout comes first, and only its success
 * tells the provider to log out, whose end callback clears the stored token. The host Activity's
 * lifecycle calls are forwarded to the current provider.
 */
package com.gallavo.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.gallavo.analytics.UA;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ApiResponse;
import com.gallavo.auth.events.SessionEnded;
import com.gallavo.auth.events.SessionStarted;
import com.gallavo.model.Profile;
import com.gallavo.util.BitmapManager;
import com.gallavo.util.BusProvider;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Process-wide singleton. It runs login, restore and logout through one SessionProvider, and keeps
 * the provider type, token, secret and expiry in the "GallaVo" preferences.
 */
public class SessionManager {

    private static final String PREFS_NAME = "GallaVo";
    private static final String KEY_LOGIN_PROVIDER = "login_provider";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_TOKEN_SECRET = "oauth_secret";
    private static final String KEY_TOKEN_EXPIRES = "token_expires";

    private static SessionManager sInstance;
    private static final Object LOCK = new Object();

    /**
     * Replaced on each getInstance call with a non-null Activity. It is used for preferences,
     * runOnUiThread and the provider factory.
     */
    private Activity mContext;
    /**
     * Set by restore, login and the logout success callback, and never cleared here.
     */
    private SessionProvider mProvider;
    /**
     * Filled only by a successful backend login. It becomes null after a failed login, a failed
     * backend logout or a session end.
     */
    private Profile mCurrentUser;
    /**
     * Makes login ignore new calls while one is running. It is cleared when the backend login
     * answers or when the provider reports a start or end failure.
     */
    private boolean mLoggingIn = false;

    /**
     * Registered listeners hear backend login results and session ends, each after the per-call
     * listener. Provider start and end failures reach only the per-call listener.
     */
    private ArrayList<LoginListener> mListeners = new ArrayList<LoginListener>();
    /**
     * The list is iterated while this lock is held, so a listener must not add or remove listeners
     * from inside its own callback. Doing so would modify the list during iteration on the same
     * thread.
     */
    private final Object mListenerLock = new Object();


    private SessionManager(Activity context) {
        mContext = context;
    }

    /**
     * The latest caller's Activity is kept, so a destroyed one is replaced by the Activity that
     * follows it.
     */
    public static SessionManager getInstance(Activity context) {
        // The first call should pass a non-null Activity, because the constructor stores whatever
        // it gets until a later non-null one replaces it. A null context leaves the stored
        // Activity unchanged.
        synchronized (LOCK) {
            if (sInstance == null)
                sInstance = new SessionManager(context);
            else if (context != null)
                sInstance.mContext = context;
            return sInstance;
        }
    }

    /**
     * This and each lifecycle forward below do nothing until restore, login or logout has chosen a
     * provider.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mProvider != null)
            mProvider.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mProvider != null)
            mProvider.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        if (mProvider != null)
            mProvider.onDestroy();
    }

    public void onPause() {
        if (mProvider != null)
            mProvider.onPause();
    }

    public void onResume() {
        if (mProvider != null)
            mProvider.onResume();
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mProvider != null)
            mProvider.onCreate(savedInstanceState);
    }

    public void onStart() {
        if (mProvider != null)
            mProvider.onStart();
    }

    public void onStop() {
        if (mProvider != null)
            mProvider.onStop();
    }

    /**
     * Interface definition for login listener.
     * To be notified after the current user logs in or logs out.
     *
     */
    public interface LoginListener {
        /**
         * Also called with null when a session ends, so onSuccess(null) means logged out.
         */
        void onSuccess(Profile profile);
        void onError(Exception ex);
        void onUpdate(Profile profile); // Indicate profile is updated.
    }


    /**
     * Restore the logged in session
     *
     */
    public boolean restore(LoginListener loginListener) {

        // Returns false when there is no current provider and none is stored, when the stored type
        // is PHONE (the factory builds nothing for it), or when the token or expiry is missing.
        // Otherwise it returns the provider's own answer.
        boolean restored = false;

        mProvider = getProvider();

        if (mProvider != null) {
            // The listener is attached before restore, so provider callbacks, which lead on to
            // startSession, reach this call's loginListener.
            mProvider.setSessionProviderListener(new SPListener(mContext, mProvider.getType(), loginListener));

            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Both token and expiry must be stored. A missing secret is passed as null.
            if (prefs.contains(KEY_ACCESS_TOKEN) && prefs.contains(KEY_TOKEN_EXPIRES))
                restored = mProvider.restore(prefs.getString(KEY_ACCESS_TOKEN, null),
                        prefs.getString(KEY_TOKEN_SECRET, null),
                        prefs.getLong(KEY_TOKEN_EXPIRES, 0));
        }
        return restored;
    }

    public boolean restore() {
        return restore(null);
    }

    /**
     * Reuses the current provider, or else builds one for the type saved in preferences. An empty
     * or unknown saved key gives a null type, and the factory then returns null.
     */
    private SessionProvider getProvider() {

        SessionProvider sp;
        if (mProvider != null)
            sp = mProvider;
        else {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String providerName = prefs.getString(KEY_LOGIN_PROVIDER, "");
            AuthProviderType type = AuthProviderType.fromString(providerName);
            sp = SessionProviderFactory.getProvider(mContext, type);
        }

        return sp;
    }


    /**
     * Start the sign in process for the selected provider
     *
     */
    public synchronized void login(AuthProviderType provider) {
        login(null, provider);
    }

    /**
     * Ignored while a login is running. The stored token, secret and expiry go to the new
     * provider, as null, null and 0 when nothing is stored. If the factory returns no provider, as
     * for PHONE, nothing happens and mLoggingIn stays false.
     */
    public synchronized void login(LoginListener loginListener, AuthProviderType type) {
        if (!mLoggingIn) {
            mProvider = SessionProviderFactory.getProvider(mContext, type);
            if (mProvider != null) {
                mLoggingIn = true;
                mProvider.setSessionProviderListener(new SPListener(mContext, mProvider.getType(), loginListener));
                SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String cachedToken = prefs.getString(KEY_ACCESS_TOKEN, null);
                long tokenExpiration = prefs.getLong(KEY_TOKEN_EXPIRES, 0);
                mProvider.login(cachedToken, prefs.getString(KEY_TOKEN_SECRET, null), tokenExpiration);
            }
        }
    }

    /**
     * Reads a string from the application's manifest meta-data. Returns null when there is no
     * meta-data, no string under key, or the package lookup fails.
     */
    public static String getMetadataApplicationId(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
        }

        return null;
    }



    /**
     * Second half of login: sends the provider token and secret to the backend, which answers with
     * the Profile. On success the profile is stored, then the call's listener and the registered
     * listeners are told, mLoggingIn is cleared, and SessionStarted is posted.
     */
    private void startSession(final AuthProviderType providerType, String token, final LoginListener loginListener) {

        if (providerType == AuthProviderType.FACEBOOK)
            BitmapManager.fb_token = token;

        // getTokenSecret() is read from mProvider at this moment, so mProvider must still be the
        // provider that started this session.
        GallaVoApi2.login(providerType, token, mProvider.getTokenSecret(),
                new Callback<ApiResponse<Profile>>() {
                    public void success(ApiResponse<Profile> result, Response response) {
                        mCurrentUser = result.result;

                        if (loginListener != null) {
                            loginListener.onSuccess(mCurrentUser);
                        }
                        fireOnSuccess(mCurrentUser);
                        // mLoggingIn is cleared only after the listeners run, so a login call made
                        // from inside a success callback is ignored.
                        mLoggingIn = false;
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BusProvider.getInstance().post(new SessionStarted(mCurrentUser, providerType));
                            }
                        });

                        UA.setTag(mContext, UA.TAG_COMPLETED_SOCIAL_LOGIN);
                    }

                    // The stored token is kept. Clearing mLoggingIn lets a new login start.
                    public void failure(RetrofitError error) {
                        mCurrentUser = null;
                        if (loginListener != null)
                            loginListener.onError(error);
                        fireOnError(error);
                        mLoggingIn = false;
                    }

                });
    }


    /**
     * Returns the current user account profile.
     *
     * @return An authenticated user profile, or null
     */
    public synchronized Profile getProfile() {
        return mCurrentUser;
    }


    /**
     * Logout of the active session
     *
     */
    public synchronized void logout() {
        logout(null);
    }

    /**
     * Runs the backend logout first. On success the provider is found or rebuilt from preferences
     * and told to log out, and its onSessionEnded clears the token and notifies listeners. On
     * failure only the profile is dropped, and the stored token is kept.
     */
    public synchronized void logout(final LoginListener loginListener) {

        GallaVoApi2.logout(new Callback<ApiResponse<Void>>() {
            @Override
            public void success(ApiResponse<Void> voidApiResponse, Response response) {
                // If no provider can be found, as for PHONE, the success path does nothing: the
                // profile stays set and no listener is called.
                mProvider = getProvider();
                if (mProvider != null) {
                    mProvider.setSessionProviderListener(new SPListener(mContext, mProvider.getType(), loginListener));
                    mProvider.logout();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mCurrentUser = null;
                if (loginListener != null)
                    loginListener.onError(error);
                fireOnError(error);
            }
        });
    }


    public void addLoginListener(LoginListener l) {
        synchronized (mListenerLock) {
            mListeners.add(l);
        }
    }

    public void removeLoginListener(LoginListener l) {
        synchronized (mListenerLock) {
            mListeners.remove(l);
        }
    }

    /**
     * Sends the current profile, possibly null, to each registered listener's onUpdate. Per-call
     * listeners are not told.
     */
    public void profileUpdated() {
        synchronized (mListenerLock) {
            if (mListeners.size() > 0) {
                for(LoginListener l : mListeners)
                    l.onUpdate(mCurrentUser);
            }
        }
    }

    private void fireOnSuccess(Profile profile) {
        synchronized (mListenerLock) {
            if (mListeners.size() > 0) {
                for(LoginListener l : mListeners)
                    l.onSuccess(profile);
            }
        }
    }

    private void fireOnError(Exception error) {
        synchronized (mListenerLock) {
            if (mListeners.size() > 0) {
                for(LoginListener l : mListeners)
                    l.onError(error);
            }
        }
    }


    /**
     * Bridges a provider's callbacks back into the manager. One is created per restore, login or
     * logout call, carrying that call's Activity, provider type and listener.
     */
    class SPListener implements SessionProviderListener {
        private AuthProviderType mType;
        private Activity mContext;
        private LoginListener mLoginListener;


        public SPListener(Activity context, AuthProviderType type, LoginListener loginListener) {
            mContext = context;
            mType = type;
            mLoginListener = loginListener;
        }

        @Override
        public void onSessionStarted(String token, String secret, long expires) {
            // Credentials are saved before the backend exchange, so a later restore finds them
            // even if startSession then fails.
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            try {
                prefs.edit()
                        .putString(KEY_LOGIN_PROVIDER, mType.backendKey())
                        .putString(KEY_ACCESS_TOKEN, token)
                        .putString(KEY_TOKEN_SECRET, secret)
                        .putLong(KEY_TOKEN_EXPIRES, expires)
                        .apply();
            } catch (Exception e) {
                Log.d("SessionManager", "unexpected exception:", e);
            }

            startSession(mType, token, mLoginListener);
        }

        @Override
        public void onSessionEnded() {
            // Only token and expiry are removed; the provider type and secret stay. Because
            // restore requires both removed keys, a missing token means no session.
            mCurrentUser = null;
            try {
                SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                prefs.edit()
                        .remove(KEY_ACCESS_TOKEN)
                        .remove(KEY_TOKEN_EXPIRES)
                        .apply();
            } catch (Exception e) {
                Log.d("SessionManager", "unexpected exception:", e);
            }
            // onSuccess with a null profile signals the logout to both the call's listener and the
            // registered ones.
            if (mLoginListener != null)
                mLoginListener.onSuccess(mCurrentUser);
            fireOnSuccess(mCurrentUser);
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(new SessionEnded());
                }
            });
        }

        @Override
        public void onSessionStartFailed(Exception e) {
            // Only this call's listener hears of the failure; registered listeners are not told.
            // Clearing mLoggingIn lets a new login start.
            if (mLoginListener != null)
                mLoginListener.onError(e);
            mLoggingIn = false;
        }

        @Override
        public void onSessionEndFailed(Exception e) {
            // Only this call's listener is told. The profile and stored credentials stay as they
            // were.
            if (mLoginListener != null)
                mLoginListener.onError(e);
            mLoggingIn = false;
        }

    };
}
