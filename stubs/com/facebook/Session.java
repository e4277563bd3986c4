// Stand-in for Facebook SDK 3.x's Session (no Facebook server): the sign-in opens the session
// with a locally made access token, keeps the token in the app's preferences as the SDK's token
// cache does, and reports each state change to the callbacks on the calling thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String CACHE_PREFS = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final String CACHE_TOKEN = "token";
    private static final String CACHE_EXPIRES = "expires";
    /**
     * The token lifetime is fixed at 60 days (60 × 24 × 60 × 60 × 1000 = 5,184,000,000 ms), where
     * the SDK takes the expiry from the server's answer.
     */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static Session sActiveSession;

    private final SharedPreferences mCache;
    /**
     * The application ID is stored but never read here; the SDK falls back to the manifest's ID
     * and requires one.
     */
    private final String mApplicationId;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState;
    private AccessToken mToken;

    private Session(Context context, String applicationId) {
        mApplicationId = applicationId;
        mCache = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        String token = mCache.getString(CACHE_TOKEN, null);
        long expires = mCache.getLong(CACHE_EXPIRES, 0);
        if (token != null && expires > System.currentTimeMillis()) {
            mToken = AccessToken.createFromExistingAccessToken(token, new Date(expires), null, null, null);
            mState = SessionState.CREATED_TOKEN_LOADED;
        } else {
            mState = SessionState.CREATED;
        }
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Opens a new active session from the cached token; null when no valid token is cached. */
    public static Session openActiveSessionFromCache(Context context) {
        return openActiveSession(context, false, null);
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        return openActiveSession(activity, allowLoginUI, new OpenRequest(activity).setCallback(callback));
    }

    private static Session openActiveSession(Context context, boolean allowLoginUI, OpenRequest request) {
        Session session = new Builder(context).build();
        if (session.mState == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
            setActiveSession(session);
            session.openForRead(request);
            return session;
        }
        return null;
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
            StatusCallback callback) {
        Session session = new Builder(context).build();
        setActiveSession(session);
        session.open(accessToken, callback);
        return session;
    }

    /** Opens the session with the given token and caches it. */
    public final void open(AccessToken accessToken, StatusCallback callback) {
        checkNotOpened();
        if (callback != null) {
            addCallback(callback);
        }
        setToken(accessToken);
        changeState(SessionState.OPENED, null);
    }

    /**
     * Opens the session for reading: with the cached token if one was loaded, otherwise with a
     * new locally made token for the requested permissions (standing for the user's sign-in).
     */
    public final void openForRead(OpenRequest request) {
        checkNotOpened();
        if (request != null && request.mCallback != null) {
            addCallback(request.mCallback);
        }
        if (mState != SessionState.CREATED_TOKEN_LOADED) {
            changeState(SessionState.OPENING, null);
            long now = System.currentTimeMillis();
            setToken(AccessToken.createFromExistingAccessToken(UUID.randomUUID().toString().replace("-", ""),
                    new Date(now + TOKEN_LIFETIME_MS), new Date(now), AccessTokenSource.WEB_VIEW,
                    request != null ? request.mPermissions : null));
        }
        changeState(SessionState.OPENED, null);
    }

    public final SessionState getState() {
        return mState;
    }

    public final boolean isOpened() {
        return mState.isOpened();
    }

    public final String getAccessToken() {
        return mToken == null ? null : mToken.getToken();
    }

    public final Date getExpirationDate() {
        return mToken == null ? null : mToken.getExpires();
    }

    /** Closes the session, if not yet closed, and forgets the token here and in the cache. */
    public final void closeAndClearTokenInformation() {
        mToken = null;
        mCache.edit().clear().apply();
        if (mState == SessionState.CREATED || mState == SessionState.OPENING) {
            changeState(SessionState.CLOSED_LOGIN_FAILED, null);
        } else if (!mState.isClosed()) {
            changeState(SessionState.CLOSED, null);
        }
    }

    public final void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    private void checkNotOpened() {
        if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
        }
    }

    private void setToken(AccessToken token) {
        mToken = token;
        mCache.edit().putString(CACHE_TOKEN, token.getToken())
                .putLong(CACHE_EXPIRES, token.getExpires().getTime()).apply();
    }

    private void changeState(SessionState state, Exception exception) {
        mState = state;
        // a copy, since callbacks remove themselves while being called
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, exception);
        }
    }

    public static final class Builder {
        private final Context mContext;
        private String mApplicationId;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(mContext, mApplicationId);
        }
    }

    public static final class OpenRequest {
        private StatusCallback mCallback;
        private List<String> mPermissions = Collections.emptyList();
        private SessionDefaultAudience mDefaultAudience;
        private SessionLoginBehavior mLoginBehavior;

        /**
         * The activity is ignored; the SDK uses it to start the sign-in screen.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }

        /**
         * The audience is kept but never read in this stub, whereas the SDK applies it during
         * authorization.
         */
        public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            mDefaultAudience = defaultAudience;
            return this;
        }

        /**
         * The login behavior is kept but never read, so no sign-in screen is chosen or shown,
         * unlike the SDK.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            mLoginBehavior = loginBehavior;
            return this;
        }
    }
}
