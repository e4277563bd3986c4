/*
 * Shows a detail screen for one ride marker: its name or banner image, a background image, an HTML
 * description and buttons to go back, open the provider's app or store page, pay a fare, or open
 * trip details. setRide and setTrip store the data and redraw at once only when the fragment is
 * visible; otherwise onStart's updateUI call draws it. onStart registers on the event bus and
 * switches the activity to full screen, and onStop undoes both. Most steps also send analytics
 * events through a tracker created in onCreateView.
 */
package com.gallavo.rider.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Profile;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.util.BitmapManager;
import com.gallavo.util.BusProvider;
import com.ridescoutapp.android.gallavo.R;

public class BounceFragment extends BaseFragment {
  private static final String TAG = BounceFragment.class.getSimpleName();
  /**
   * The ride being shown; setTrip overwrites it with the trip's ride.
   */
  private MapMarker mRide;
  /**
   * Set only by setTrip; decides whether the details button is shown.
   */
  private GallaVoTrip mTrip;
  private Button mOpenApp;
  private ImageView mBackground;
  private TextView mMessage;
  private WebView mText;
  private ImageView mDetailsButton;
  private TextView mRideName;
  private ImageView mRideBanner;
  /**
   * Used by updateUI to load the background and banner images, so it must be supplied through
   * setBitmapManager or getInstance before a ride with bounce data is shown.
   */
  private BitmapManager mBitmapManager;
  private Button mPayFare;
  /**
   * Assigned at the end of onCreateView; the click handlers, onViewCreated and onStart all use it,
   * so they depend on onCreateView having run first.
   */
  private Tracker mTracker;

  public void setBitmapManager(BitmapManager bitmapManager) {
    mBitmapManager = bitmapManager;
  }
  /**
   * Factory that attaches the bitmap manager this fragment needs for its images.
   */
  public static BounceFragment getInstance(BitmapManager bm) {
    BounceFragment fragment = new BounceFragment();
    fragment.setBitmapManager(bm);
    return fragment;
  }

  /**
   * Only looks up views and wires listeners; no ride data is drawn here, since updateUI runs later
   * in onStart or from the setters.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.fragment_bounce, container, false);
    View button = v.findViewById(R.id.back_button);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mTracker.send(MapBuilder.createEvent("Details Action","BounceDetails_UserTappedBackButton", "User tapped back button from bounce details page.", null).build());
        dismiss();
      }
    });
    mOpenApp = (Button) v.findViewById(R.id.open_app);
    mOpenApp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mTracker.send(MapBuilder.createEvent("Details Action","BounceDetails_UserTappedGoToApp", "User tapped open app from bounce details fragment.", null).build());
        openApp();
      }
    });
    mPayFare = (Button) v.findViewById(R.id.pay_fare);
    mPayFare.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        payFare();
      }
    });
    mRideName = (TextView) v.findViewById(R.id.ride_name);
    mRideBanner = (ImageView) v.findViewById(R.id.ride_banner);
    mBackground = (ImageView) v.findViewById(R.id.background);
    mMessage = (TextView) v.findViewById(R.id.message);
    mText = (WebView) v.findViewById(R.id.text);
    mDetailsButton = (ImageView) v.findViewById(R.id.details);
    mDetailsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The activity is taken before dismiss pops this fragment so the trip details can still be
        // opened from it afterwards.
        MainActivity activity = (MainActivity) getActivity();
        dismiss();
        activity.openTripDetails(mTrip);
      }
    });
    
    mTracker = EasyTracker.getInstance(this.getActivity());
    return v;
  }

  /**
   * When not visible the new ride is only stored and is drawn by the updateUI call in onStart.
   */
  public void setRide(MapMarker ride) {
    mRide = ride;
    if (isVisible()) {
      updateUI();
    }
  }
  
  /**
   * The trip must be non-null because its ride is read straight away; the ride it returns replaces
   * any ride set earlier.
   */
  public void setTrip(GallaVoTrip trip) {
    mTrip = trip;
    mRide = trip.getRide();
    if (isVisible()) {
      updateUI();
    }
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    
    // Picks the screen-loaded analytics event by provider type, Car2Go or any other ride.
    if (mRide instanceof Car2GoProvider) {
      mTracker.send(MapBuilder.createEvent("Screen Loaded", "Car2GoDetailsScreen_Loaded", "Car2Go details screen loaded.", null).build());
    } else {
      mTracker.send(MapBuilder.createEvent("Screen Loaded", "BounceDetailsScreen_Loaded", "Bounce details screen loaded.", null).build());
    }
  }

  /**
   * Lists the user's stored credit cards for the payment spinner; it shows zero rows when the
   * user, its braintreeProfile or its card array is null.
   */
  class CreditCardSpinnerAdapter extends BaseAdapter {
    Profile user;
  
    CreditCardSpinnerAdapter(Profile user) {
      this.user = user;
    }

    @Override
    public int getCount() {
      return user != null && user.braintreeProfile != null && user.braintreeProfile.creditCards != null ? user.braintreeProfile.creditCards.length : 0;
    }

    @Override
    public Object getItem(int position) {
      return user != null && user.braintreeProfile != null && user.braintreeProfile.creditCards != null ? user.braintreeProfile.creditCards[position] : null;
    }

    @Override
    public long getItemId(int position) {
      Profile.CreditCard cc = (Profile.CreditCard) getItem(position);
      // Uses the card token's hash as the row id, or 0 when there is no card.
      return cc != null ? cc.token.hashCode() : 0;
    }

    @SuppressLint("InflateParams") 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      MainActivity activity = (MainActivity) getActivity();
      Profile.CreditCard cc = (Profile.CreditCard) getItem(position);
      // Reuses a recycled row view and inflates a new one only when none is given.
      if (convertView == null) {
        convertView = activity.getLayoutInflater().inflate(R.layout.creditcard_item, null);
      }
      ImageView imageView = (ImageView) convertView.findViewById(R.id.logo);
      activity.getBitmapManager().setImage(cc.image, imageView, 0);
      TextView textView = (TextView) convertView.findViewById(R.id.card_number);
      textView.setText(cc.maskedNumber);
      return convertView;
    }
    
  }

  @SuppressLint("InflateParams") 
  private void payFare() {
    Resources res = getResources();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(res.getString(R.string.pay_fare));
    Profile user = ((MainActivity) getActivity()).getProfile();
    if (user == null) {
      builder.setMessage("Login is required for in-app payments")
        .setPositiveButton(res.getString(R.string.login), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            login();
          }
        })
        .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });
    } else {
      View view = getActivity().getLayoutInflater().inflate(R.layout.payment_dialog, null);
      Spinner spinner = (Spinner) view.findViewById(R.id.payment);
      spinner.setAdapter(new CreditCardSpinnerAdapter(user));
      builder.setView(view);
      builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });
      builder.setPositiveButton(res.getString(R.string.pay_fare), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            sendPayment();
          }
        });
      
    }
    builder.show();
  }
  private void sendPayment() {
  }

  /**
   * Swaps the trip container to a LoginFragment and puts the change on the back stack so Back
   * returns to this screen.
   */
  private void login() {
    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.replace(R.id.trip_container, new LoginFragment());
    transaction.addToBackStack(null);
    transaction.commit();
  }

  /**
   * Looks up the package name and store link from the ride's provider data, fills them in for
   * Hailo or Sidecar rides when either is missing, then launches the app or falls back to its
   * store page.
   */
  private void openApp() {
    String namespace = null;
    String downloadUrl = null;

    if (mRide != null && mRide.providerData != null) {
      namespace = mRide.providerData.androidNamespace;
      downloadUrl = mRide.providerData.androidDownload;
      mTracker.send(MapBuilder.createEvent("Details Action",String.format("%sDetails_Book_to%sApp", mRide.getDisplayName(), mRide.getDisplayName()), "User opened third party app", null).build());
    }
    // The built-in values replace the provider data only for Hailo and Sidecar; for other rides
    // whatever the provider data held is kept, even if only one of the two is set.
    if (namespace == null || downloadUrl == null) {
      if (mRide != null) {
        if (mRide.isHailo()) {
          namespace = "com.hailocab.consumer";
          downloadUrl = "market://details?id=" + namespace;
        } else if (mRide.isSideCar()) {
          namespace = "com.sidecarPassenger";
          downloadUrl = "market://details?id=" + namespace;
        }
        mTracker.send(MapBuilder.createEvent("Details Action", "HailoDetails_BookNow_toHailoApp", "User opened Hailo app", null).build());
      }
    }
    // Nothing is opened when no package name was found.
    if (namespace != null) {
      mTracker.send(MapBuilder.createEvent("Details Action", String.format("%sDetails_Book_to%sOnAppStore", mRide.getDisplayName(), mRide.getDisplayName()), "User opened third party app", null).build());
      PackageManager pm = this.getActivity().getPackageManager();
      Intent intent;
      Log.d(TAG, "openApp: " + namespace + ", " + downloadUrl);
      try {
        // The package name is trimmed before the lookup; if the package has no launch intent the
        // call returns null, the next line throws, and control goes to the store fallback.
        intent = pm.getLaunchIntentForPackage(namespace.trim());
        intent.setPackage(namespace);
        startActivity(intent);
      } catch (Exception e) {
        // app not installed: fall back to the store page
        try {
          Uri uri = Uri.parse(downloadUrl);
          intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
        } catch (Exception e2) {
        }
      } 

    }
  }

  /**
   * Fills the views from mRide and so needs the views from onCreateView.
   */
  private void updateUI() {
    if (mRide != null) {
      mRideName.setText(mRide.getDisplayName());
      // Taxis get a "book now" label; any other ride gets "open app" and a note that it is not
      // fully integrated.
      if (mRide instanceof TaxiProvider) {
        mPayFare.setVisibility(View.GONE);
        mOpenApp.setText(getResources().getString(R.string.book_now));
      } else {
        mPayFare.setVisibility(View.GONE);
        mOpenApp.setText(getResources().getString(R.string.open_app));
        mMessage.setText(String.format("%s is not fully integrated into GallaVo yet.", mRide.getDisplayName()));
      }
      // Without bounce data the background, banner and description keep whatever they showed
      // before.
      if (mRide.providerData != null && mRide.providerData.bounce != null) {
        mBitmapManager.setImage(mRide.providerData.bounce.bounceBackground, mBackground, 0);
        if (!TextUtils.isEmpty(mRide.providerData.bounce.bounceDescription)) {
          // Newlines and carriage returns become spaces before the HTML is loaded, so "a\nb" is
          // shown as "a b".
          mText.loadData(mRide.providerData.bounce.bounceDescription.replace('\n', ' ').replace('\r', ' '), "text/html", "utf-8");  
        }
        // A header banner replaces the text name; without one the name is shown and the banner
        // hidden.
        if (mRide.providerData.bounce.headerBanner != null) {
          mRideBanner.setVisibility(View.VISIBLE);
          mRideName.setVisibility(View.GONE);
          mBitmapManager.setImage(mRide.providerData.bounce.headerBanner, mRideBanner, 0);
        } else {
          mRideName.setVisibility(View.VISIBLE);
          mRideBanner.setVisibility(View.GONE);
        }
      }
    } else {
      // With no ride the name, message and background are cleared, but the banner and description
      // view keep their content.
      mRideName.setText("");
      mMessage.setText("");
      mBackground.setImageBitmap(null);
    }
    // The details button only appears when a trip was given through setTrip.
    mDetailsButton.setVisibility( mTrip != null ? View.VISIBLE : View.GONE);
  }

  /**
   * Registers on the bus, switches to full screen, redraws from the stored ride, then records the
   * screen view.
   */
  public void onStart() {
    super.onStart();
    BusProvider.getInstance().register(this);
    ((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);
    
    updateUI();
    
    mTracker.send(MapBuilder.createEvent("Details Action", "BounceFragment_Loaded", "Bounce fragment created.", null).build());
    // The screen name is set on the tracker before the app-view hit is built so that hit is
    // recorded under "Bounce Details".
    mTracker.set("&cd", "Bounce Details");
    mTracker.send(MapBuilder.createAppView().build());
  }
  
  /**
   * Reverses onStart: unregisters from the bus and restores the all-buttons screen mode.
   */
  public void onStop() {
    super.onStop();
    BusProvider.getInstance().unregister(this);
    ((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);

  }
}
