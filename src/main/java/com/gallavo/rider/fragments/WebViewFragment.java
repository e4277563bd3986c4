/*
 * Shows the page set through setUrl in a WebView and switches the activity to full screen while it
 * is started. onStart loads mUrl, so setUrl has to be called before the fragment starts, and
 * onStop sets the activity back to ALL_BUTTONS. The WebViewClient catches links that contain a
 * listed protocol (here only "tel:") and hands them to another app instead of the page. Any other
 * link is left for the WebView to load. The pause, resume and destroy calls are passed on to the
 * WebView.
 */
package com.gallavo.rider.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavo.rider.activities.MainActivity;
import com.ridescoutapp.android.gallavo.R;

/** general webpage, used with a url */
public class WebViewFragment extends Fragment
{
	private WebView mWebView;
	private String mUrl;

	public void setUrl(String url)
	{
		mUrl = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_webview, container, false);

		mWebView = (WebView) v.findViewById(R.id.webview);

		// use a webviewclient so we can launch secondary apps if possible
		mWebView.setWebViewClient(new WebViewClient()
		{
			// Each entry ties a URL protocol either to an app package, taken from a market URL, or
			// to an intent action; the tel: entry has no market URL, so it opens the dialer.
			private AppException[] exceptions = new AppException[] { new AppException("tel:", null, Intent.ACTION_DIAL) };

			class AppException
			{
				String mProtocol;
				String mMarketUrl;
				String mPkg;
				String mIntent;

				AppException(String protocol, String marketUrl, String intent)
				{
					mProtocol = protocol;
					mMarketUrl = marketUrl;
					mIntent = intent;

					try
					{
						// The package is the text after the first '='; with a null market URL this
						// throws, mPkg stays null, and the intent-action branch is used instead.
						mPkg = mMarketUrl.substring(mMarketUrl.indexOf("=") + 1);
					}
					catch (Exception e)
					{
					}
				}
			};

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// look for any exceptions that may match, and see if we can launch another app
				for (AppException except : exceptions)
				{
					try
					{
						// contains matches the protocol anywhere in the URL, not just at the
						// start.
						if (url.contains(except.mProtocol))
						{
							Intent i;

							if (except.mPkg != null)
							{
								// If the package is not installed this returns null and setPackage
								// throws, which is caught below and sends the user to the market
								// listing.
								i = getActivity().getPackageManager().getLaunchIntentForPackage(except.mPkg);
								i.setPackage(except.mPkg);
							}
							else
							{
								// Cuts the URL so the URI begins at the protocol.
								Uri uri = Uri.parse(url.substring(url.indexOf(except.mProtocol)));
								i = new Intent(except.mIntent, uri);
							}

							startActivity(i);

							return true;
						}
					}
					catch (Exception e)
					{
						// fall back to the market listing of the app
						try
						{
							Uri uri = Uri.parse(except.mMarketUrl);
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(i);
						}
						catch (Exception f)
						{
						}

						// Returns true even if the market listing could not be opened, so the
						// WebView never loads a matched URL itself.
						return true;
					}
				}

				// No protocol matched, so the WebView loads the URL as usual.
				return false;
			}
		});

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(false);

		// This setter exists only from this API level, so the call is skipped on older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			webSettings.setAllowFileAccessFromFileURLs(true);
		}

		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setLoadsImagesAutomatically(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webSettings.setAllowContentAccess(true);
		}

		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);
		// The page is loaded on every start, so coming back resets it to mUrl.
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pausing the WebView with the fragment stops the page's work while it is hidden.
		mWebView.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mWebView.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Frees the WebView's resources; it must not be used after this.
		mWebView.destroy();
	}
}
