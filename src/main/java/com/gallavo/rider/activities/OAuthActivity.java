/*
 * Runs an OAuth 1.0a sign-in with Scribe for car2go or Twitter inside a WebView and returns the
 * resulting access token to the caller. onResume builds the service for the provider named in the
 * intent extra, a background thread fetches a request token and authorization URL, and the UI
 * thread loads that URL. When a page finishes on the provider's redirect, another thread trades
 * the verifier for an access token and finishes with RESULT_OK and the credentials, or with
 * OAUTH_ERROR. mService, mRequestToken and mProvider are shared by these threads in that order.
 */
package com.gallavo.rider.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavo.api.Car2GoApi;
import com.ridescoutapp.android.gallavo.R;

import org.scribe.builder.api.TwitterApi;
import org.scribe.model.Token;
import org.scribe.model.Verifier;

import java.io.UnsupportedEncodingException;

public class OAuthActivity extends FragmentActivity {
	private static final String TAG = "OAuthActivity";
	/**
	 * Computed from the application instance when the class loads, so GallaVoApp.onCreate must
	 * already have run; it is matched as a prefix of finished page URLs.
	 */
	private static final String CAR2GO_REDIRECT_URI = com.gallavo.rider.GallaVoApp.getInstance().getString(R.string.car2go_domain) + "/api/authorize/granted.jsp?oauth_token";
	public static final String OAUTH_PROVIDER = "oauth_provider";
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String OAUTH_VERIFIER = "oauth_verifier";
	public static final int OAUTH_REQUEST_CODE = 2676;
	public static final int OAUTH_ERROR = -5;

	private org.scribe.oauth.OAuthService mService;
	private WebView mWebView;
	private Token mRequestToken;
	private String mProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_activity);
		mWebView = (WebView) findViewById(R.id.web_view);
		setupWebView(mWebView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first resume starts the sign-in; later ones keep its request token and page.
		if (mService != null) {
			return;
		}

		Resources res = getResources();

		Intent intent = getIntent();
		mProvider = intent.getStringExtra(OAUTH_PROVIDER);

		// Any other provider leaves mService null, so the thread below fails and finishes with
		// OAUTH_ERROR.
		if ("car2go".equals(mProvider)) {
			mService = new org.scribe.builder.ServiceBuilder().provider(Car2GoApi.Car2GoOAuthApi.class)
					.apiKey(res.getString(R.string.car2go_consumer_key))
					.apiSecret(res.getString(R.string.car2go_consumer_secret))
					.debug()
					.build();
		} else if ("twitter".equals(mProvider)) {
			mService = new org.scribe.builder.ServiceBuilder()
					.provider(TwitterApi.Authenticate.class)
					.apiKey(res.getString(R.string.twitter_app_key))
					.apiSecret(res.getString(R.string.twitter_app_secret))
					.callback("gallavo://oauth")
					.debug()
					.build();
		}

		// The network calls for the request token must stay off the UI thread; on failure the
		// activity finishes with OAUTH_ERROR.
		new Thread() {
			@Override
			public void run() {
				try {
					loadAuthUrl();
				} catch (Exception e) {
					Log.e(TAG, "OAUTH ERROR: ", e);
					setResult(OAUTH_ERROR);
					finish();
				}
			}
		}
		.start();
	}

	private void loadAuthUrl() throws UnsupportedEncodingException {
		// Stored in a field because the later access-token exchange needs the same request token.
		mRequestToken = mService.getRequestToken();

		final String url = mService.getAuthorizationUrl(mRequestToken);

		// The WebView may only be touched on the UI thread, hence the hop back.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadAuthUrl(url);
			}
		});
	}

	private void loadAuthUrl(String url) {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, final String url) {
				if (url.startsWith(CAR2GO_REDIRECT_URI) || url.indexOf("gallavo://oauth") >= 0) {

					// exchange the verifier for an access token off the UI thread
					new Thread() {
						public void run() {
							try {
								// A URL with oauth_token= carries the verifier query parameter,
								// which is exchanged for an access token; a URL with error=
								// finishes with OAUTH_ERROR; any other URL, or an exception,
								// finishes with no result set here.
								if (url.indexOf("oauth_token=") != -1) {
									Uri uri = Uri.parse(url);
									Verifier verifierRequest = new Verifier(uri.getQueryParameter(OAUTH_VERIFIER));
									Token token = mService.getAccessToken(mRequestToken,
											verifierRequest);
									Intent intent = doLogin(token.getToken(), token.getSecret(), verifierRequest.getValue());
									setResult(RESULT_OK, intent);
								} else if (url.indexOf("error=") != -1) {
									clearCredentials();
									setResult(OAUTH_ERROR);
								}

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								finish();
							}

						};
					}.start();

					// Hides the redirect page while the exchange runs.
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
		Log.d(TAG, "loading " + url);
		mWebView.loadUrl(url);
	}

	private void clearCredentials() {
	}

	private Intent doLogin(String accessToken, String tokenSecret,
			String verifier) {
		// The Intent is returned as result data, not started here; its extras use the public key
		// constants so the caller can read them.
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(OAUTH_PROVIDER, mProvider);
		bundle.putString(OAUTH_TOKEN, accessToken);
		bundle.putString(OAUTH_TOKEN_SECRET, tokenSecret);
		bundle.putString(OAUTH_VERIFIER, verifier);
		intent.putExtras(bundle);
		return intent;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(final WebView webView) {
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
	}
}
