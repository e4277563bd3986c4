/*
 * Fragment base class whose dismiss pops the top back-stack entry and posts a
 * FragmentDismissedEvent for itself, only while visible.
 */
package com.gallavo.rider.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.gallavo.rider.events.FragmentDismissedEvent;
import com.gallavo.util.BusProvider;

public class BaseFragment extends Fragment {

  public void dismiss() {
    if (isVisible()) {
      FragmentManager fragmentManager  = getActivity().getSupportFragmentManager();
      fragmentManager.popBackStack();
      BusProvider.getInstance().post(new FragmentDismissedEvent(this));      
    }
  }

}
