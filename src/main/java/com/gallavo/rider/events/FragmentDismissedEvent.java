/*
 * Carries the support-library Fragment given at construction, read back through getFragment.
 */
package com.gallavo.rider.events;

import android.support.v4.app.Fragment;

public class FragmentDismissedEvent {
    private Fragment mFragment;

    public FragmentDismissedEvent(Fragment fragment) {
        mFragment = fragment;
    }

    public Fragment getFragment() {
        return mFragment;
    }
}
