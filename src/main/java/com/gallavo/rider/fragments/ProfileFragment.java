/*
 * Shows the signed-in user's picture and name above a two-item menu. onStart reads the profile
 * from the host MainActivity and fills the header, and each menu row calls openItem with its
 * position. Position 0 opens ride settings in the trip container and puts it on the back stack.
 * Position 1 logs out through SessionManager and calls dismiss once the logout succeeds or fails.
 * Full-screen mode is set in onStart and reset in onStop.
 */
package com.gallavo.rider.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.auth.SessionManager;
import com.gallavo.model.Profile;
import com.gallavo.rider.activities.MainActivity;
import com.ridescoutapp.android.gallavo.R;

public class ProfileFragment extends BaseFragment {
  private View mRoot;
  private Profile mUser;
  private EasyTracker mTracker;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);


    mTracker = EasyTracker.getInstance(getActivity());

    mRoot = inflater.inflate(R.layout.fragment_profile, container, false);

    mRoot.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    ((ListView)mRoot.findViewById(R.id.profile_items)).setAdapter(new ProfileMenuAdapter());
    // mUser is first assigned in onStart, so on first creation this call changes nothing; it fills
    // the header only when the view is rebuilt for a fragment that has already read a profile.
    updateUI();

    return mRoot;
  }

  @Override
  public void onStart() {
    super.onStart();
    MainActivity activity = (MainActivity) getActivity();
    activity.setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);
    // The profile is read again on every start, so changes made while the fragment was stopped
    // show when it returns.
    mUser = activity.getProfile();
    updateUI();
  }

  @Override
  public void onStop() {
    super.onStop();
    ((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);
  }

  private void updateUI() {
    if(mUser != null) {
      MainActivity activity = (MainActivity) getActivity();
      // The header is filled only when there is a profile; otherwise the views keep their layout
      // defaults.
      activity.getBitmapManager().setRoundedImage(mUser.image, (ImageView) mRoot.findViewById(R.id.profile_image), 0, -1);
      ((TextView) mRoot.findViewById(R.id.profile_name)).setText(mUser.firstName + " " + mUser.lastName);
    }
  }

  class ProfileMenuAdapter extends BaseAdapter {
    /**
     * Labels in menu order; their positions are the cases in openItem, so reordering them here
     * changes what each row does.
     */
    String[] mMenus = new String[] {
      "Ride settings",
      "Logout",
    };

    @Override
    public int getCount() {
      return mMenus.length;
    }

    @Override
    public Object getItem(int position) {
      return mMenus[position];
    }

    @Override
    public long getItemId(int position) {
      // Ids come from the label's hash, so each label keeps the same id whatever its position.
      return mMenus[position].hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // Background colours are set only when a row is first inflated, and recycled rows keep them.
      // The text and the click listener are reset for every position because a recycled row may
      // have shown the other item.
      if(convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.leftmenu_item, null);
        int color = getResources().getColor(R.color.medium_gray);
        convertView.setBackgroundColor(color);
        convertView.findViewById(R.id.label).setBackgroundColor(color);
      }

      ((TextView)convertView.findViewById(R.id.label)).setText((String) getItem(position));
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openItem(position);
        }
      });

      return convertView;
    }
  }

  private void openItem(int idx) {
    // fragment stays null for logout and for any unknown position, so only the settings case
    // reaches the transaction below.
    Fragment fragment = null;
    switch(idx) {
      case 0:
        fragment = new RideSettingsFragment();
        mTracker.send(MapBuilder.createEvent("Settings", "MainMap_SettingsButton_toSettingsView", "User tapped the settings button.", null)
                        .build()
        );
        break;
      case 1:
        mTracker.send(MapBuilder.createEvent("Settings Action", "Settings_LogoutButton", "user pressed the logout button", null)
                        .build()
        );
        // Logout reuses LoginListener: success and error both send their own analytics event and
        // then dismiss, while onUpdate is ignored.
        SessionManager.getInstance(getActivity()).logout(new SessionManager.LoginListener() {
          @Override
          public void onSuccess(Profile user) {
            mTracker.send(MapBuilder.createEvent("Settings Event", "Settings_LoggedOut", "logout action succeeded", null)
                            .build()
            );
            dismiss();
          }

          @Override
          public void onUpdate(Profile user) {
            // do nothing...
          }

          @Override
          public void onError(Exception error) {
            mTracker.send(MapBuilder.createEvent("Settings Event", "Settings_LoggedOut-F", "logout action has failed.", null)
                            .build()
            );
            dismiss();
          }
        });
        break;
    }
    if(fragment != null) {
      FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      // replace together with addToBackStack lets back navigation return to this fragment.
      ft.replace(R.id.trip_container, fragment);
      ft.addToBackStack(null);
      ft.commit();
    }
  }
}
