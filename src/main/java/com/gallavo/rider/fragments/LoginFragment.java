/*
 * Shows the social login screen: tapping one of three provider buttons shows a progress view and
 * asks the shared SessionManager to log in with that provider, passing this fragment as the
 * listener. The tapped button's id is kept in lastViewClicked so that onSuccess can send the
 * matching analytics event before dismiss pops the back stack. onUpdate also dismisses, and
 * onError hides the progress view and shows an alert. onCreateView must run before any click or
 * callback, since it sets up the tracker and the root view they use. onStart and onStop switch the
 * host MainActivity into and out of full-screen mode.
 */
package com.gallavo.rider.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mobileapptracker.MobileAppTracker;
import com.gallavo.auth.AuthProviderType;
import com.gallavo.auth.SessionManager;
import com.gallavo.model.Profile;
import com.gallavo.rider.activities.MainActivity;
import com.ridescoutapp.android.gallavo.R;

import retrofit.RetrofitError;

public class LoginFragment extends Fragment implements View.OnClickListener, SessionManager.LoginListener {

    private Tracker mTracker;
    private View mRoot;
    /**
     * Id of the provider button tapped last, or -1 before any tap, in which case onSuccess sends
     * no provider event. A later tap overwrites it, so a login that completes after a second tap
     * is reported under the second provider.
     */
    private int lastViewClicked = -1;

    @Override
    public void onClick(final View view) {
        // The progress view is shown before the switch, so it appears for any clicked view; only
        // dismiss or onError hide it again.
        mRoot.findViewById(R.id.login_progress_view).setVisibility(View.VISIBLE);
        switch (view.getId()) {
            case R.id.fb_button:
                // Each case passes this fragment as the LoginListener, so the result arrives
                // through onSuccess, onUpdate or onError.
                SessionManager.getInstance(getActivity()).login(this, AuthProviderType.FACEBOOK);
                mTracker.send(MapBuilder.createEvent("Login Action", "UserTappedFacebookLogin", "User tapped facebook login button.", null)
                                .build()
                );
                lastViewClicked = R.id.fb_button;
                break;
            case R.id.twitter_button:
                SessionManager.getInstance(getActivity()).login(this, AuthProviderType.TWITTER);
                mTracker.send(MapBuilder.createEvent("Login Action", "UserTappedTwitterLogin", "User tapped twitter login button.", null)
                                .build()
                );
                lastViewClicked = R.id.twitter_button;
                break;
            case R.id.gplus_button:
                SessionManager.getInstance(getActivity()).login(this, AuthProviderType.GPLUS);
                mTracker.send(MapBuilder.createEvent("Login Action", "UserTappedGooglePlusLogin", "User tapped gplus login button.", null)
                                .build()
                );
                lastViewClicked = R.id.gplus_button;
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mTracker = EasyTracker.getInstance(getActivity());
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        mRoot = inflater.inflate(R.layout.fragment_login, container, false);
        mRoot.findViewById(R.id.fb_button).setOnClickListener(this);
        mRoot.findViewById(R.id.twitter_button).setOnClickListener(this);
        mRoot.findViewById(R.id.gplus_button).setOnClickListener(this);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // &cd is the tracker's screen-name parameter; set on the tracker, it applies to this hit
        // and to later hits until it is changed.
        mTracker.set("&cd", "Social Login");
        mTracker.send(MapBuilder.createAppView().build());
        mTracker.send(MapBuilder.createEvent("Screen Loaded", "LoginScreen_Loaded", "Login screen has finished loading for user.", null).build());
    }

    /**
     * Hides the progress view and pops the top entry of the activity's back stack. It does nothing
     * when the fragment has no activity or the activity is finishing, so a callback that arrives
     * late does not touch a dead activity.
     */
    public void dismiss() {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            mRoot.findViewById(R.id.login_progress_view).setVisibility(View.GONE);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onSuccess(Profile user) {
        // Maps the stored button id to a provider-specific success event; with -1 no case matches,
        // and only the MobileAppTracker action below is sent.
        switch(lastViewClicked){
            case R.id.fb_button:
                mTracker.send(MapBuilder.createEvent("Login Action", "Login_Facebook", "User logged in via facebook.", null)
                                .build()
                );
                break;
            case R.id.twitter_button:
                mTracker.send(MapBuilder.createEvent("Login Action", "Login_Twitter", "User logged in via twitter.", null)
                                .build()
                );
                break;
            case R.id.gplus_button:
                mTracker.send(MapBuilder.createEvent("Login Action", "Login_Google", "User logged in via google.", null)
                                .build()
                );
                break;
        }

        MobileAppTracker.getInstance().measureAction("Logged in");

        dismiss();
    }

    @Override
    public void onUpdate(Profile user) {
        // An updated profile is treated like a finished login and closes the screen, but it sends
        // no analytics event.
        dismiss();
    }

    @Override
    public void onError(Exception error) {
        // For a RetrofitError the message comes from the response body's toString if there is a
        // body, otherwise from the HTTP reason phrase.
        String message = null;

        if (error != null && (error instanceof RetrofitError)) {
            try {
                Object body = ((RetrofitError) error).getBody();
                if (body != null) {
                    message = body.toString();
                } else {
                    message = ((RetrofitError) error).getResponse().getReason();
                }
            } catch (RuntimeException e) {
                if (((RetrofitError) error).isNetworkError()) {
                    message = "A network error occurred";
                } else {
                    message = error.getMessage();
                }
            }
        } else {
            if (error == null) {
                message = "Unable to connect";
            } else {
                message = error.getMessage();
            }
            // Reached only for a non-null error whose getMessage is null; toString then gives at
            // least the exception's class name.
            if (message == null) {
                message = error.toString();
            }
        }

        mRoot.findViewById(R.id.login_progress_view).setVisibility(View.GONE);

        // Once the user has left the screen there is no activity to show the dialog in.
        if (getActivity() == null) {
            return;
        }
        // For example, a null error gives the text "An error occurred while trying to log on:
        // Unable to connect".
        new AlertDialog.Builder(getActivity())
                .setTitle("Error logging in")
                .setMessage(String.format("An error occurred while trying to log on: %s", message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast requires a MainActivity host; the full-screen mode set here is undone in
        // onStop.
        MainActivity activity = (MainActivity) getActivity();
        activity.setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);
        // Sets the screen name and sends an app view each time the fragment starts, including a
        // return from the background, in addition to the one sent from onViewCreated.
        EasyTracker t = EasyTracker.getInstance(getActivity());
        t.set("&cd", "Social Login");
        t.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);
    }
}
