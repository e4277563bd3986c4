package com.gallavo.auth.providers;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.gallavo.auth.AuthProviderType;

import java.io.IOException;

/**
 * Signs in through GoogleApiClient with the Plus login scope, resolving connection errors by
 * launching resolution intents.
 */
public class GoogleOAuth2SessionProvider extends BaseSessionProvider
    implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
  private static final String TAG = GoogleOAuth2SessionProvider.class.getSimpleName();

  /**
   * Identifies resolution results in onActivityResult.
   */
  private static final int REQUEST_CODE = 9009;
  // Bool to track whether the app is already resolving an error
  private boolean mIntentInProgress;

  // Bool to track the user clicked the sign-in button
  private boolean mSignInClicked;

  // The connection result to resolve
  private ConnectionResult mResult;

  private GoogleApiClient mClient;
  private String mAccessToken;

  private static final String SCOPES = "https://www.googleapis.com/auth/plus.login";

  public GoogleOAuth2SessionProvider(Activity context) {
    super(context);
    mClient = new GoogleApiClient.Builder(context, this, this)
        .addApi(Plus.API)
        .addScope(Plus.SCOPE_PLUS_LOGIN)
        .build();
  }

  @Override public void login(String cachedToken, String tokenSecret, long tokenExpiration) {
    if (!mClient.isConnecting()) {
      // We only process button clicks when GoogleApiClient is not transitioning
      // between connected and not connected.
      mSignInClicked = true;
      resolveSignInError();
    }
  }

  @Override public void logout() {
    // The next sign-in, perhaps with another account, fetches a token of its own.
    mAccessToken = null;
    if (mClient.isConnected()) {
      // Clearing the default account before disconnecting makes the next sign-in ask for an
      // account again.
      Plus.AccountApi.clearDefaultAccount(mClient);
      mClient.disconnect();
      // force fire
      if (mListener != null) {
        mListener.onSessionEnded();
      }
    }
  }

  @Override public boolean restore(String cachedToken, String tokenSecret, long tokenExpiration) {
    boolean succeeded = false;
    // A non-empty cached token only triggers connect; the token itself is never used, and true is
    // returned before the connection succeeds.
    if (cachedToken != null && cachedToken.length() > 0) {
      if (!mClient.isConnected()) {
        // nothing to do on connect
        mClient.connect();
      }
      succeeded = true;
    }
    return succeeded;
  }

  @Override public AuthProviderType getType() {
    return AuthProviderType.GPLUS;
  }

  @Override public void onConnectionFailed(ConnectionResult result) {
    if (!result.hasResolution()) {
      // Show a localized error dialog.
      GooglePlayServicesUtil.getErrorDialog(
          result.getErrorCode(), mContext, 0).show();
      return;
    }

    // While a resolution is showing, new failures are ignored, so only one resolution intent runs
    // at a time.
    if (!mIntentInProgress) {
      // Store the ConnectionResult for later usage
      mResult = result;

      if (mSignInClicked) {
        // The user has already clicked 'sign-in' so we attempt to
        // resolve all errors until the user is signed in,
        // or they cancel.
        resolveSignInError();
      }
    }
  }

  private void resolveSignInError() {
    if (mResult != null && mResult.hasResolution()) {
      try {
        // Set before launching, so onConnectionFailed skips new results until onActivityResult
        // clears it.
        mIntentInProgress = true;
        mResult.startResolutionForResult(mContext, REQUEST_CODE);
      }
      catch (IntentSender.SendIntentException e) {
        // The intent was canceled before it was sent.  Return to the default
        // state and attempt to connect to get an updated ConnectionResult.
        mIntentInProgress = false;
        mClient.connect();
      }
    } else {
      // With no resolvable result, connect again to get a fresh ConnectionResult.
      mIntentInProgress = false;
      mClient.connect();
    }
  }

  @Override public void onConnected(Bundle bundle) {
    // We've resolved any connection errors.
    mSignInClicked = false;
    if (mListener != null) {
      // GoogleAuthUtil.getToken blocks on the network, so the token is fetched on a worker thread,
      // and the listener is called off the main thread. A failed fetch is reported by getToken.
      Thread t = new Thread() {
        public void run() {
          String token = getToken();
          if (token != null) {
            mListener.onSessionStarted(token, null, getTokenExpiration());
          }
        }
      };
      t.start();
    }
  }

  @Override public void onConnectionSuspended(int i) {
    // try again
    mClient.connect();
  }

  private String getToken() {
    // The first token obtained is kept in mAccessToken and reused on later connections.
    String token = mAccessToken;
    try {
      if (token == null) {
        String accountName = Plus.AccountApi.getAccountName(mClient);
        token = GoogleAuthUtil.getToken(
            mContext,
            accountName,
            "oauth2:" + SCOPES
        );
        mAccessToken = token;
      }
    } catch (IOException transientEx) {
      // network or server error, the call is expected to succeed if you try again later.
      // Don't attempt to call again immediately - the request is likely to
      // fail, you'll hit quotas or back-off.
      startFailed(transientEx);
    } catch (UserRecoverableAuthException e) {
      // Every checked failure returns a null token and is reported as a failed start; no consent
      // intent is launched. Unexpected exceptions are rethrown unchecked on the worker thread.
      token = null;
      startFailed(e);
    } catch (GoogleAuthException authEx) {
      token = null;
      // Failure. The call is not expected to ever succeed so it should not be
      // retried.
      startFailed(authEx);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    Log.d(TAG, token != null ? "token obtained" : "no token");
    return token;
  }

  private void startFailed(final Exception e) {
    // Reported on the main thread, where the listener shows the error.
    mContext.runOnUiThread(new Runnable() {
      public void run() {
        mListener.onSessionStartFailed(e);
      }
    });
  }

  private long getTokenExpiration() {
    // expiration is not tracked for Google tokens
    return -1;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      // Dropping the resolved result lets the next failure store a fresh one.
      mResult = null;
      mClient.connect();
    }

    // provide some user feedback
    if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
      if (mListener != null) {
        mListener.onSessionStartFailed(new RuntimeException("User Cancelled Login"));
      }
    }

    // Any result other than OK, including cancel, ends the click-driven retry loop in
    // onConnectionFailed.
    if (resultCode != Activity.RESULT_OK) {
      mSignInClicked = false;
    }

    mIntentInProgress = false;

    // Skipped while an earlier connect is still in progress.
    if (!mClient.isConnecting()) {
      mClient.connect();
    }
  }

  @Override public String getTokenSecret() {
    // irrelevant for google
    return null;
  }

  @Override public void onSaveInstanceState(Bundle bundle) {
    // nothing to do
  }

  @Override public void onDestroy() {
  }

  @Override public void onPause() {
  }

  @Override public void onResume() {
  }

  @Override public void onCreate(Bundle savedInstanceState) {
  }

  @Override public void onStart() {
    // Connecting on start lets a previously signed-in account reach onConnected without a click;
    // failures are stored for a later login.
    mClient.connect();
  }

  @Override public void onStop() {
    if (mClient.isConnected()) {
      mClient.disconnect();
    }
  }

}
