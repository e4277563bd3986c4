/*
 * Drives taxi hailing from the main activity: a full-screen popup offers Book and Cancel, and
 * booking checks for a logged-in profile and a phone number, reverse-geocodes the pickup point and
 * sends a hail request. On success a Timer polls the booking status, and each result is posted to
 * the event bus and drives the popup's images, a one-time on-site alert, or the end of polling.
 * mDialog is the shared record of whether the popup is open, and each dismiss call here is paired
 * with setting it back to null so showDialog can build a new one. Errors from hailing or polling
 * appear as an alert posted through the handler, whose OK button also closes the popup.
 */
package com.gallavo.rider.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ApiResponse;
import com.gallavo.auth.SessionManager;
import com.gallavo.model.Profile;
import com.gallavo.model.taxi.TaxiBooking;
import com.gallavo.model.taxi.TaxiStatus;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.events.TaxiEvent;
import com.gallavo.rider.fragments.LoginFragment;
import com.gallavo.rider.ui.widgets.GifAnimationDrawable;
import com.gallavo.util.BusProvider;
import com.ridescoutapp.android.gallavo.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaxiController {

    private static final String TAG = TaxiController.class.getSimpleName();
    /**
     * Runs UI work such as alerts and bus posts on the thread that built this controller, since
     * status polls start from the Timer's own thread.
     */
    private Handler mHandler;
    private MainActivity mActivity;
    /**
     * Null whenever no popup is open; showDialog and isDialogShowing both rely on this.
     */
    private BookTaxiDialog mDialog;
    /**
     * Set on each successful booking and used by cancelBooking to decide whether there is a
     * booking to cancel.
     */
    private Timer mBookingMonitor;

    /**
     * The Handler binds to the looper of the thread calling this constructor, so runnables posted
     * later run on that thread.
     */
    public TaxiController(MainActivity mActivity) {
        this.mActivity = mActivity;
        mHandler = new Handler();
    }

    /**
     * Creates the popup only if none is open, so repeated hail events never stack popups; it is
     * centred over the drawer layout.
     */
    void showDialog(final TaxiEvent event) {
        if (mDialog == null) {
            mDialog = new BookTaxiDialog(mActivity, event);
            mDialog.showAtLocation((View) mActivity.findViewById(R.id.drawer_layout), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Reports the mDialog field, which stays set from creation until one of the dismiss paths
     * clears it.
     */
    public boolean isDialogShowing() {
        return mDialog != null;
    }

    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Only opens the popup; no request is sent until the user presses Book inside it.
     */
    public void hailTaxi(TaxiEvent event) {
        showDialog(event);
    }

    /**
     * Does nothing unless a booking monitor was started; otherwise it stops future polls and asks
     * the server to cancel, ignoring either outcome.
     */
    public void cancelBooking(TaxiBooking booking) {
        if (mBookingMonitor != null) {

            mBookingMonitor.cancel();
            GallaVoApi2.taxiCancelBooking(booking.id, SessionManager.getInstance(mActivity).getProfile(), new Callback<ApiResponse<Boolean>>() {
                @Override
                public void success(ApiResponse<Boolean> booleanApiResponse, Response response) {
                    // ignore
                }

                @Override
                public void failure(RetrofitError error) {
                    // ignore
                }
            });
        }
    }

    /**
     * Called from the popup's Book button; a null profile does nothing here because the popup has
     * already sent such users to log in.
     */
    private void book(final TaxiEvent event) {
        final Profile user = SessionManager.getInstance(mActivity).getProfile();
        if (user != null) {
            // With no phone on the profile, the user is asked for one first, prefilled with the
            // device's line number. "Update" keeps the number on the profile and runs this method
            // again from the top.
            if (TextUtils.isEmpty(user.phone)) {
                // getLine1Number may return null or an empty string, in which case the field
                // simply starts empty for the user to fill in.
                TelephonyManager tMgr =(TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                String number = tMgr.getLine1Number();

                View view = mActivity.getLayoutInflater().inflate(R.layout.user_phone_dialog, null);
                ((EditText)view.findViewById(R.id.phone)).setText(number);
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder
                    .setTitle("Hail A Cab")
                    .setView(view)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // If the user confirms an empty field, the rerun finds the phone
                                // still empty and shows this prompt again.
                                user.phone = ((EditText)view.findViewById(R.id.phone)).getText().toString();
                                book(event);
                            }
                        })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                builder.show();

            } else {
                LatLng location = event.getLocation();

                // Reverse geocoding turns the pickup coordinates into street, city, postal code
                // and region for the hail request.
                Geocoder geocoder = new Geocoder(mActivity);
                Address address = null;

                try {
                    // getFromLocation is a blocking lookup on the calling thread and asks for at
                    // most one match.
                    List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        address = addresses.get(0);
                    }
                } catch (IOException e) {
                    // On a lookup failure or no match, a blank Address is used; its
                    // getAddressLine(0), locality, postal code and admin area are all null, so the
                    // hail still goes out with just the coordinates and profile.
                    address = new Address(Locale.getDefault());
                }
                if (address == null) {
                    address = new Address(Locale.getDefault());
                }

                // The hail request carries the raw coordinates together with the geocoded fields
                // and the user's profile.
                GallaVoApi2.taxiHail(event.getLocation(), address.getAddressLine(0), address.getLocality(),
                        address.getPostalCode(), address.getAdminArea(), user,
                        new Callback<ApiResponse<TaxiBooking>>() {
                            @Override
                            public void success(ApiResponse<TaxiBooking> taxiBookingApiResponse, Response response) {
                                // A reply whose success flag is false still arrives here, and its
                                // server message is shown as the error text.
                                if (taxiBookingApiResponse.success) {
                                    onTaxiBooked(event.getLocation(), taxiBookingApiResponse.result);
                                } else {
                                    error(taxiBookingApiResponse.message);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // The error body is read as an ApiResponse to reuse the server's
                                // message; without a body, or when parsing throws, Retrofit's own
                                // error message is shown instead.
                                ApiResponse res = null;
                                try {
                                    if (error.getBody() != null) {
                                        res = (ApiResponse)error.getBodyAs(ApiResponse.class);
                                    }
                                } catch (RuntimeException e) {
                                    // not an ApiResponse, such as a gateway's error page
                                }
                                error(res == null ? error.getMessage() : res.message);
                            }
                        }
                );
            }
        }
    }

    /**
     * Replaces whatever is in trip_container with the login screen and adds it to the back stack,
     * so Back returns to the previous trip view.
     */
    private void login() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.trip_container, new LoginFragment())
                .addToBackStack(null).commit();
    }

    /**
     * Polls start one second after booking and repeat every 15 seconds at a fixed rate, for
     * example at 1 s, 16 s and 31 s.
     */
    private void onTaxiBooked(LatLng location, TaxiBooking booking) {
        mBookingMonitor = new Timer("taxi_booking");
        mBookingMonitor.scheduleAtFixedRate(new BookingStatusMonitor(location, booking), 1000, 15000);
    }

    /**
     * The task is also its own Retrofit callback: each timer tick sends a status request, and the
     * reply decides whether to update the popup, alert the user or stop polling.
     */
    class BookingStatusMonitor extends TimerTask implements Callback<ApiResponse<TaxiStatus>> {

        LatLng mLocation;
        TaxiBooking mBooking;
        TaxiStatus mCurrentStatus;
        /**
         * Keeps the on-site alert to one showing per booking even though DriverOnSite can come
         * back on many polls.
         */
        boolean mTaxiOnsiteAlertShown;

        BookingStatusMonitor(LatLng location, TaxiBooking booking) {
            mLocation = location;
            mBooking = booking;
        }

        @Override
        public void run() {
            // Sends the booking id with the pickup coordinates recorded when booking succeeded.
            GallaVoApi2.taxiStatus(mBooking.id, mLocation.latitude, mLocation.longitude, this);
        }

        @Override
        public void success(ApiResponse<TaxiStatus> taxiStatusApiResponse, Response response) {
            if (taxiStatusApiResponse.result != null) {
                mCurrentStatus = taxiStatusApiResponse.result;
                mCurrentStatus = taxiStatusApiResponse.result;
                // Every non-null status is posted to the bus through the handler, whatever branch
                // follows.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getInstance().post(TaxiEvent.taxiBookingStatusUpdated(mBooking, mCurrentStatus));
                    }
                });
                // While a driver is being located or is on the way, the popup's images are
                // updated, but only if the popup is still open.
                if ((mCurrentStatus.status.equalsIgnoreCase("LocatingDriver") ||
                        mCurrentStatus.status.equalsIgnoreCase("DriverOnTheWay")) && mDialog != null) {
                    mDialog.update(mCurrentStatus, mLocation, mBooking);
                } else if (mCurrentStatus.status.equalsIgnoreCase("DriverOnSite") && !mTaxiOnsiteAlertShown) {
                    mTaxiOnsiteAlertShown = true;
                    mHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          new AlertDialog.Builder(mActivity)
                                                  .setTitle("Taxi Status")
                                                  .setMessage("Your taxi driver is on site, please keep a look out for the taxi. If you cannot find the driver, please call dispatch")
                                                  .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                          call(mCurrentStatus.dispatch.telephone);
                                                      }
                                                  })
                                                  .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                          dialog.dismiss();
                                                      }
                                                  })
                                                  .show();
                                      }
                                  }
                    );
                } else if (mCurrentStatus.status.equalsIgnoreCase("cancelled") || mCurrentStatus.status.equalsIgnoreCase("completed")) {
                    cancel();
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // A single failed poll shows the error alert and stops all further polling for this
            // booking.
            error(retrofitError.getMessage());
            cancel();
        }

        /**
         * ACTION_DIAL only opens the dialer with the number filled in and places no call; an empty
         * or null number does nothing.
         */
        private void call(String phoneNumber) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                Intent intent = new Intent(
                        Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Posted through the handler so it works from callbacks on any thread; pressing OK closes both
     * the alert and the booking popup.
     */
    private void error(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setMessage(message)
                        .setTitle("Unable to book taxi")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int pos) {
                                dialogInterface.dismiss();
                                dismissDialog();
                            }
                        }).show();
            }
        });
    }

    /**
     * Full-screen popup whose background image changes with the booking's progress: buttons first,
     * then searching, then driver on the way.
     */
    class BookTaxiDialog extends PopupWindow implements View.OnClickListener {

        private GifAnimationDrawable mDrawable;
        private ImageView mAnimationView;
        private TaxiEvent mEvent;
        private View mButtonsLayout;
        DisplayMetrics mMetrics;
        private ImageView mDialogBackground;

        BookTaxiDialog(Context context, TaxiEvent event) {
            super(context);
            mEvent = event;
            View view = mActivity.getLayoutInflater().inflate(R.layout.taxi_dialog, null);
            setContentView(view);
            view.findViewById(R.id.cancel).setOnClickListener(this);
            view.findViewById(R.id.book).setOnClickListener(this);
            mDialogBackground = (ImageView)view.findViewById(R.id.dialog);
            mButtonsLayout = view.findViewById(R.id.buttons);
            mAnimationView = (ImageView)view.findViewById(R.id.dude);
            try {
                // The GIF is loaded stopped and only starts once booking begins. If loading fails,
                // mDrawable stays null and the animation is skipped in book() and update().
                mDrawable = new GifAnimationDrawable(mActivity, mActivity.getResources().openRawResource(R.raw.dude_animated), true);
                mAnimationView.setImageDrawable(mDrawable);
                mDrawable.stop();
            } catch (IOException e) {
                // ignore
            }
            mMetrics = context.getResources().getDisplayMetrics();
            // Sized one pixel smaller than the display width and height taken from the context's
            // display metrics.
            setWidth(mMetrics.widthPixels - 1);
            setHeight(mMetrics.heightPixels - 1);
        }

        @Override
        public void onClick(View view) {
            // Cancel closes the popup and clears mDialog so a later hail can open a new one.
            switch (view.getId()) {
                case R.id.cancel:
                    dismiss();
                    mDialog = null;
                    break;
                case R.id.book:
                    book();
                    break;
            }
        }

        /**
         * Without a profile, both choices close the popup; Log In also opens the login screen,
         * while Cancel just closes the prompt.
         */
        private void book() {

            Profile user = SessionManager.getInstance(mActivity).getProfile();
            if (user == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("Hail A Cab")
                        .setMessage("Log in is required to hail a cab")
                        .setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismiss();
                                mDialog = null;
                                login();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                dismiss();
                                mDialog = null;
                            }
                        });
                builder.show();

            } else {
                // Starts the GIF that the constructor left stopped, hides the buttons against
                // double booking, and shows the next background before handing off to the
                // controller's book.
                if (mDrawable != null) {
                    mDrawable.start();
                }
                mButtonsLayout.setVisibility(View.GONE);
                mDialogBackground.setImageResource(R.drawable.taxi_popup2);
                TaxiController.this.book(mEvent);
            }
        }

        /**
         * Called from status polls; LocatingDriver and DriverOnTheWay are the only statuses that
         * change anything here.
         */
        void update(TaxiStatus status, final LatLng location, final TaxiBooking booking) {
            if (status.status.equalsIgnoreCase("LocatingDriver")) {
                mButtonsLayout.setVisibility(View.GONE);
                mDialogBackground.setImageResource(R.drawable.taxi_popup4);
            } else if (status.status.equalsIgnoreCase("DriverOnTheWay")) {
                mButtonsLayout.setVisibility(View.GONE);
                if (mDrawable != null) {
                    mDrawable.stop();
                }
                mAnimationView.setVisibility(View.GONE);
                mDialogBackground.setImageResource(R.drawable.taxi_popup3);
                // Once the driver is on the way, taps on the background act as buttons by vertical
                // position alone.
                mDialogBackground.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        // touch zones on the background image, in dp scaled to pixels
                        float mY1 = 440 * mMetrics.density;
                        float mButtonHeight = 56 * mMetrics.density;

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                            Log.d(TAG, motionEvent.getX() + ", " + motionEvent.getY());

                            float y = motionEvent.getY();
                            // With density 2.0, mY1 is 880 px and the button height is 112 px, so
                            // a press between 656 and 768 px is logged as button 1.
                            if (y < (mY1 - mButtonHeight) && y > (mY1 - mButtonHeight * 2)) {
                                Log.d(TAG, "button 1");
                            }
                            // Any press below 656 px in that example, including the logged band,
                            // posts taxiBooked and closes the popup; presses higher up do nothing.
                            if (y > (mY1 - mButtonHeight * 2)) {
                                BusProvider.getInstance().post(TaxiEvent.taxiBooked(location, booking));
                                dismiss();
                                mDialog = null;
                            }
                        }
                        // Returning true consumes every touch on the background, including those
                        // outside the zones.
                        return true;
                    }
                });
            }
        }
    }
}
