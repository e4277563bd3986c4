/*
 * Signs in to Twitter through the app's event bus: login posts a request carrying this provider's
 * backend key, and the matching completion event received by onLoginCompleted is turned into
 * listener calls. The token secret lives only in memory; restore or a successful login sets it and
 * logout clears it. The instance registers on the bus at construction, unregisters in onDestroy
 * and registers again in onCreate, with mRegistered keeping it from registering twice.
 */
package com.gallavo.auth.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.gallavo.auth.AuthProviderType;
import com.gallavo.rider.activities.OAuthActivity;
import com.gallavo.rider.events.oauth.LoginCompletedEvent;
import com.gallavo.rider.events.oauth.LoginRequestEvent;
import com.gallavo.util.BusProvider;

public class TwitterSessionProvider extends BaseSessionProvider {

  private boolean mRegistered;
  private String mTokeSecret;

  public TwitterSessionProvider(Activity context) {
    super(context);
    BusProvider.getInstance().register(this);
    mRegistered = true;
  }

  @Override public void login(String cachedToken, String tokeSecret, long tokenExpiration) {
    // The cached token, secret and expiration are ignored; each call starts a fresh sign-in.
    BusProvider.getInstance().post(new LoginRequestEvent(getType().backendKey()));
  }

  @Override public void logout() {
    mTokeSecret = null;
    // force fire
    if (mListener != null) {
      mListener.onSessionEnded();
    }
  }

  @Override public boolean restore(String cachedToken, String tokeSecret, long tokenExpiration) {
    // No network work: the secret is stored even when this returns false, and true only means both
    // token and secret are non-empty.
    mTokeSecret = tokeSecret;
    return !TextUtils.isEmpty(cachedToken) && !TextUtils.isEmpty(tokeSecret);
  }

  @Override public AuthProviderType getType() {
    return AuthProviderType.TWITTER;
  }

  // LifeCycle Methods
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a cancelled sign-in screen is a failed login; other screens' results are not ours.
    if(requestCode == OAuthActivity.OAUTH_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED
        && mListener != null) {
      mListener.onSessionStartFailed(new RuntimeException("User Cancelled Login"));
    }
  }

  @Override public void onSaveInstanceState(Bundle bundle) {
    //nothing
  }

  @Override public void onDestroy() {
    if (mRegistered) {
      BusProvider.getInstance().unregister(this);
      mRegistered = false;
    }
  }

  @Override public void onPause() {
    // nothing to do
  }

  @Override public void onResume() {
    // nothing to do
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    if (!mRegistered) {
      BusProvider.getInstance().register(this);
      mRegistered = true;
    }
  }

  @Override public void onStart() {
    // nothing to do
  }

  @Override public void onStop() {
    // nothing to do
  }

  @Override public String getTokenSecret() {
    return mTokeSecret;
  }

  @Subscribe public void onLoginCompleted(LoginCompletedEvent event) {
    // Completion events for other providers share the bus, so only those with this provider's
    // backend key are handled.
    if (getType().backendKey().equals(event.getProvider())) {
      if (mListener != null) {
        if (event.success()) {
          mTokeSecret = event.getTokenSecret();
          // An expiration of -1 marks it as untracked, matching the Google provider.
          mListener.onSessionStarted(event.getToken(), mTokeSecret, -1);
        } else if (event.getUserCancelled()) {
          mListener.onSessionStartFailed(new RuntimeException("User Cancelled Login"));
        } else {
          // Failures other than a user cancel are reported without an exception.
          mListener.onSessionStartFailed(null);
        }
      }
    }
  }

}
