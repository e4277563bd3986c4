package com.gallavo.rider.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.f;

import com.gallavo.rider.events.FragmentDismissedEvent;
import com.gallavo.util.BusProvider;

public class BaseFragment extends Fragment {

  /**
   * Does nothing unless visible, so a hidden or detached fragment posts no FragmentDismissedEvent.
   */
  public void dismiss() {
    if (isVisible()) {
      f fragmentManager  = getActivity().getSupportFragmentManager();
      fragmentManager.c();
      BusProvider.getInstance().c(new FragmentDismissedEvent(this));      
    }
  }

}
