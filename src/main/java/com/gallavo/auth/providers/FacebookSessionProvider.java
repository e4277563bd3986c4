/*
 * Signs in through the Facebook SDK's Session API and reports the outcome to the shared listener.
 * login and restore first try the SDK's cached session, then a token passed in by the caller; only
 * login goes on to open a new read session with fixed permissions. Open and close transitions
 * arrive on a one-shot callback from getCallback, which detaches itself after OPENED or a closed
 * state and forwards the token with its expiry in epoch milliseconds. The Activity must forward
 * its lifecycle calls to the UiLifecycleHelper so the SDK can finish login results and keep
 * session state.
 */
package com.gallavo.auth.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.gallavo.auth.AuthProviderType;
import com.gallavo.auth.SessionManager;

import java.util.Arrays;
import java.util.Date;

public class FacebookSessionProvider extends BaseSessionProvider implements
    Session.StatusCallback {

  /**
   * Built with this object as its status callback, but this class's own call method does nothing,
   * so all state handling rests on the callbacks from getCallback.
   */
  private UiLifecycleHelper mUiHelper;

  public FacebookSessionProvider(Activity context) {
    super(context);
    mUiHelper = new UiLifecycleHelper(context, this);
  }

  @Override public String getTokenSecret() {
    return null;
  }

  @Override public void login(String cachedToken, String tokenSecret, long tokenExpiration) {
    // try and restore from cache
    if (Session.getActiveSession() != null && Session.openActiveSessionFromCache(mContext) != null) {
      Session s = Session.getActiveSession();
      mListener.onSessionStarted(s.getAccessToken(), null, s.getExpirationDate().getTime());
    } else {

      Session.StatusCallback callback = getCallback(mContext);

      Session session = Session.getActiveSession();
      // The caller's token is used only when there is no active session, the token is non-null and
      // the expiration is nonzero; the expiration is epoch milliseconds, as fed to Date. An empty
      // token still goes this way here, while restore requires a length above zero.
      if (session == null && cachedToken != null && tokenExpiration != 0) {
        Date expirationDate = new Date(tokenExpiration);
        //restore from the given token
        AccessToken token =
            AccessToken.createFromExistingAccessToken(cachedToken, expirationDate, null, null,
                null);

        Session.openActiveSessionWithAccessToken(mContext, token, callback);
      } else {
        Session currentSession = Session.getActiveSession();
        // A missing or closed session is replaced by a fresh one whose application id is looked up
        // under the com.facebook.sdk.ApplicationId metadata key.
        if (currentSession == null || currentSession.getState().isClosed()) {
          currentSession = new Session.Builder(mContext)
              .setApplicationId(
                  SessionManager.getMetadataApplicationId(mContext, "com.facebook.sdk.ApplicationId"))
              .build();
          Session.setActiveSession(currentSession);
        }

        // An unopened session asks for read permissions with SSO that falls back to a dialog; the
        // result comes back through onActivityResult and then the callback.
        if (!currentSession.isOpened()) {
          Session.OpenRequest request = new Session.OpenRequest(mContext);
          request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
          request.setPermissions(Arrays.asList("email", "user_birthday", "user_about_me",
              "user_website"));
          request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
          request.setCallback(callback);
          currentSession.openForRead(request);
          Session.setActiveSession(currentSession);
        } else {
          // Already open: reopening with login UI allowed still routes the outcome through the
          // callback.
          Session.openActiveSession(mContext, true, callback);
        }
      }
    }
  }

  /**
   * The listener is told the session ended even when no open session existed; closing also clears
   * the stored token.
   */
  @Override public void logout() {
    Session session = Session.getActiveSession();
    if (session != null) {
      if (session.isOpened()) {
        session.closeAndClearTokenInformation();
      }
    }
    mListener.onSessionEnded();
  }

  /**
   * Never shows login UI. True means either the cache restore already reported a start, or a
   * token-based open was started whose outcome arrives later through the callback.
   */
  @Override public boolean restore(String cachedToken, String tokenSecret, long tokenExpiration) {
    boolean restored = false;
    // try and restore from cache
    if (Session.getActiveSession() != null && Session.openActiveSessionFromCache(mContext) != null) {
      Session s = Session.getActiveSession();
      mListener.onSessionStarted(s.getAccessToken(), null, s.getExpirationDate().getTime());
      restored = true;
    } else {

      Session.StatusCallback callback = getCallback(mContext);

      Session session = Session.getActiveSession();
      if (session == null && cachedToken != null && cachedToken.length() > 0
          && tokenExpiration != 0) {
        Date expirationDate = new Date(tokenExpiration);
        //restore from the given token
        AccessToken token =
            AccessToken.createFromExistingAccessToken(cachedToken, expirationDate, null, null,
                null);

        Session.openActiveSessionWithAccessToken(mContext, token, callback);
        restored = true;
      }
    }
    return restored;

  }

  @Override public void call(Session session, SessionState state, Exception exception) {
    // state changes are handled by the callback from getCallback
  }

  /**
   * Events are dropped once the Activity is finishing. States other than OPENED, CLOSED and
   * CLOSED_LOGIN_FAILED leave the callback attached and report nothing.
   */
  private Session.StatusCallback getCallback(final Activity context) {
    return new Session.StatusCallback() {

      @Override public void call(Session session, SessionState state, Exception exception) {
        if (!context.isFinishing()) {
          // Both closed states clear tokens and detach; a failed login passes the SDK's exception,
          // a plain close reports the end.
          if (state.equals(SessionState.CLOSED) || state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
            session.closeAndClearTokenInformation();
            session.removeCallback(this);
            if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
              mListener.onSessionStartFailed(exception);
            } else {
              mListener.onSessionEnded();
            }
          } else if (state.equals(SessionState.OPENED)) {
            // Detaching before reporting means a later token update or close on this session is
            // not forwarded by this callback.
            session.removeCallback(this);
            mListener.onSessionStarted(session.getAccessToken(), null,
                session.getExpirationDate().getTime());
          }
        }
      }
    };
  }

  @Override public AuthProviderType getType() {
    return AuthProviderType.FACEBOOK;
  }

  // LifeCycle Methods
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Hands the login screen's result to the SDK, which in turn drives the status callback.
    mUiHelper.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    mUiHelper.onSaveInstanceState(outState);
  }

  @Override public void onDestroy() {
    mUiHelper.onDestroy();
  }

  @Override public void onPause() {
    mUiHelper.onPause();
  }

  @Override public void onResume() {
    mUiHelper.onResume();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    mUiHelper.onCreate(savedInstanceState);
  }

  @Override public void onStart() {
    // nothing needed
  }

  @Override public void onStop() {
    // nothing needed
  }
}
