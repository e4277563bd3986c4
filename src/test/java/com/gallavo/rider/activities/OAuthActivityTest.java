/*
 * Drives the OAuth sign-in screen under Robolectric against the local server that
 * AppHarness.server() brings up. The test waits for the web view to load the authorize page, then
 * checks that a pause and resume and an ordinary finished page both leave the screen open. It then
 * feeds the redirect that BookingJobsTest.redirectOf builds and checks the result intent. The
 * steps have to run in this order, because each assertion reads the URL or finishing state that
 * the step before it left behind.
 */
package com.gallavo.rider.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.gallavo.rider.BookingJobsTest;
import com.gallavo.testing.AppHarness;
import com.ridescoutapp.android.gallavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OAuthActivityTest {

    /**
     * Pages before car2go's granted redirect are left alone, and so is a pause and resume (screen off
     * and on), which keeps the page and its request token; the redirect's verifier buys the access token.
     */
    @Test
    public void onlyTheGrantedRedirectEndsTheSignInWithTokens() throws Exception {
        AppHarness.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OAuthActivity.class)
                .putExtra(OAuthActivity.OAUTH_PROVIDER, "car2go");
        ActivityController<OAuthActivity> c = Robolectric.buildActivity(OAuthActivity.class, intent)
                .create().start().resume().visible();
        OAuthActivity oauth = c.get();
        WebView web = (WebView) oauth.findViewById(R.id.web_view);
        // Polls in 200 ms settles for up to 10 s because the page is not loaded during create; if
        // the time runs out the URL stays null and startsWith throws instead of failing cleanly.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(web).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            AppHarness.settle(200);
        }
        String authorize = shadowOf(web).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith("http://127.0.0.1:8089/api/authorize?oauth_token="));
        // Comparing against the same string after a 2 s settle shows that resuming neither reloads
        // nor replaces the page.
        c.pause().resume();
        AppHarness.settle(2000);
        assertEquals(authorize, shadowOf(web).getLastLoadedUrl());

        // Calls the client's onPageFinished directly, as a real load would; the authorize page
        // itself must not end the activity.
        shadowOf(web).getWebViewClient().onPageFinished(web, authorize);
        AppHarness.settle(1000);
        assertFalse(oauth.isFinishing());

        String redirect = BookingJobsTest.redirectOf(authorize);
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        end = System.currentTimeMillis() + 10000;
        // The verifier is exchanged for the access token before the activity finishes, so this
        // waits up to 10 s for isFinishing rather than checking at once.
        while (!oauth.isFinishing() && System.currentTimeMillis() < end) {
            AppHarness.settle(200);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        Intent result = shadowOf(oauth).getResultIntent();
        assertEquals("car2go", result.getStringExtra(OAuthActivity.OAUTH_PROVIDER));
        assertEquals(Uri.parse(redirect).getQueryParameter("oauth_verifier"), result.getStringExtra(OAuthActivity.OAUTH_VERIFIER));
        assertNotNull(result.getStringExtra(OAuthActivity.OAUTH_TOKEN_SECRET));
        // The redirect carries the request token, so a returned token that appears in it would be
        // the wrong one.
        assertFalse(redirect.contains(result.getStringExtra(OAuthActivity.OAUTH_TOKEN))); // the access token, not the request token
        c.pause().stop().destroy();
    }
}
