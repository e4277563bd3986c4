// Stand-in for Facebook SDK 3.x's UiLifecycleHelper (no Facebook server): ties the active
// session to an activity's lifecycle. The stand-in's sign-in shows no screen and its token
// lives in the session's cache, so results and saved state need no handling here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity mActivity;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /** Makes an active session if there is none. */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session.Builder(mActivity).build());
        }
    }

    /** Follows the active session, opening it when a cached token was loaded. */
    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (mCallback != null) {
                session.addCallback(mCallback);
            }
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
                session.openForRead(null);
            }
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null && mCallback != null) {
            session.removeCallback(mCallback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
