package com.gallavo.rider.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.gallavo.model.MapMarker;
import com.gallavo.model.google.directions.Directions;
import com.gallavo.model.providers.TaxiProvider;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.adapters.RideListAdapter;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.data.trips.TransitTrip;
import com.gallavo.rider.events.ModelUpdatedEvent;
import com.gallavo.rider.events.ProvidersUpdatedEvent;
import com.gallavo.rider.events.RideScoutingEvent;
import com.gallavo.util.BusProvider;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RideListFragment extends Fragment implements View.OnClickListener {

  /**
   * Static, so one adapter is shared by every instance of this fragment. onCreateView always
   * replaces it, while the portrait rebuild reuses it.
   */
  private static RideListAdapter mAdapter;
  private CalendarEventsFragment.Event mEvent;
  private Tracker mTracker;
  private TextView mSortByDeparture;
  private TextView mSortByArrival;
  private TextView mSortByCost;
  private View mProgressDropdown;

  /**
   * Picks the background of the next landscape row. It flips after each row, so rows alternate
   * colors.
   */
  private boolean mToggle;
  private float mScreenDensity;
  private DisplayMetrics mDisplayMetrics;
  /**
   * Holds 0 until onResume sets portrait. onModelUpdated rebuilds only for the portrait or
   * landscape value.
   */
  private int mActivityOrientation;
  /**
   * -1 means not computed yet. Integer.MAX_VALUE means no departure could be parsed. Either one
   * forces a recompute.
   */
  private int mEarliestMinutes = -1;
  /**
   * Departure of each trip in minutes since midnight. It is filled while parsing and emptied by
   * resetLandscapeVariables.
   */
  private HashMap<GallaVoTrip, Integer> mTripDepartureMinutes = new HashMap<>();
  /**
   * Becomes true once scouting has ended. After that, rotation is unlocked again in
   * onRideScoutingEvent and onResume.
   */
  private boolean loaded = false;

  /**
   * Minutes per time header. -1 means not chosen yet.
   */
  private int minutesIncrement = -1;

  /**
   * Kept for an adapter created later, and passed on at once if one already exists.
   */
  public void setEvent(CalendarEventsFragment.Event event) {
    mEvent = event;
    if (mAdapter != null) {
      mAdapter.setEvent(event);
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Expects onCreateView to have run, because mAdapter is dereferenced below.
    LayoutInflater inflater = LayoutInflater.from(getActivity());

    // clear trip icons so that the icons will be recreated
    for (GallaVoTrip trip : mAdapter.getTripGroup().getTrips()) {
      trip.resetTripIcons();
    }

    // Checks the orientation of the screen
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

      // set toggle to true so the layout in landscape fragment begins with a dark background
      mToggle = true;
      // set activity orientation so that screen rotations can be updated
      // appropriately
      mActivityOrientation = Configuration.ORIENTATION_LANDSCAPE;
      // Rows start dark because mToggle was set just above.
      populateViewForLandscapeOrientation(inflater, (ViewGroup) getView());

    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

      // set activity orientation so that screen rotations can be updated
      // appropriately
      mActivityOrientation = Configuration.ORIENTATION_PORTRAIT;
      // Replaces the buttons, so onClick below must run after this call to reach the new views.
      populateViewForPortraitOrientation(inflater, (ViewGroup) getView());
      // set sort by arrival button colored to indicate the sorting scheme of
      // the listview after coming from landscape to portrait mode
      onClick(mSortByArrival);
    }
  }

  /**
   * Method that populates the fragments listview when it is in landscape
   * orientation
   */
  private void populateViewForLandscapeOrientation(LayoutInflater inflater, ViewGroup viewGroup) {

    // Remove all views and re-inflate them to only show the landscape view
    viewGroup.removeAllViewsInLayout();
    View v = inflater.inflate(R.layout.fragment_ride_list, viewGroup);

    // Disable hardware acceleration rendering for dotted lines
    v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // Get screen density in order to use for conversions from pixels to dps
    if (mDisplayMetrics == null) {
      mDisplayMetrics = getActivity().getResources().getDisplayMetrics();
      mScreenDensity = mDisplayMetrics.density;
    }

    // Set temporary variables to find the earliest departure time and the
    // longest trip duration
    int earliest_minutes = Integer.MAX_VALUE;
    int longest_trip_minutes = Integer.MIN_VALUE;

    // Compute the departure minutes unless they are already cached
    if (mEarliestMinutes == Integer.MAX_VALUE || mEarliestMinutes <= 0 || minutesIncrement == -1) {
      // Iterate through trip objects in order to get the time of departure
      for (GallaVoTrip trip : mAdapter.getTripGroup().getTrips()) {
        // A departure that does not parse is skipped. It gets no map entry and does not count
        // toward the earliest time.
        try {
          // Get the departure string from the trip (HH:MM PM)
          String current_time = trip.getDeparture();

          // Convert trip time from HH:MM format to minutes; 12 o'clock counts
          // as zero hours before the PM offset is added
          int minutes = Integer.parseInt(current_time.substring(0, current_time.indexOf(':'))) % 12
              * 60 +
              Integer.parseInt(current_time.substring(current_time.indexOf(':') + 1,
                  current_time.indexOf(' ')));

          // Add 12 hours to time if time is PM
          if (current_time.contains("PM")) {
            // For example, "3:45 PM" gives 3 * 60 + 45 = 225, plus 720 = 945. "12:10 AM" gives 10
            // and "12:10 PM" gives 730.
            minutes += 720;
          }


          if (trip.getDistanceDuration() != null &&
              (trip.getDistanceDuration().duration > longest_trip_minutes)) {
            longest_trip_minutes = (int) trip.getDistanceDuration().duration;
          }

          // Remember the departure minutes of each trip
          mTripDepartureMinutes.put(trip, minutes);

          // Set the earliest minute for the earliest minute trip
          if (minutes < earliest_minutes) {
            earliest_minutes = minutes;
          }
        } catch (StringIndexOutOfBoundsException | NumberFormatException e1) {
        }
      }
      // If nothing parsed, MAX_VALUE is stored here, so the next rebuild tries again.
      mEarliestMinutes = earliest_minutes;
    }
    // The time headers start at the earliest departure, whether just computed or cached.
    earliest_minutes = mEarliestMinutes;

    // Choose the time header increment from the longest trip duration
    if (minutesIncrement == -1) {
      // The longest duration is divided by 60 first. For example, 3000 gives 50, which selects 10.
      // With no trips it stays Integer.MIN_VALUE, goes negative, and selects 5.
      if ((longest_trip_minutes / 60) < 40)
        minutesIncrement = 5;
      else if ((longest_trip_minutes / 60) < 80)
        minutesIncrement = 10;
      else if ((longest_trip_minutes / 60) < 240)
        minutesIncrement = 30;
      else if ((longest_trip_minutes / 60) < 480)
        minutesIncrement = 60;
      else
        minutesIncrement = 90;
    }

    // Initialize the linearlayouts that will be used to hold each trip icon
    // view and each trip's lines
    final LinearLayout trip_list = (LinearLayout) v.findViewById(R.id.layout_trip_list);
    final LinearLayout line_list = (LinearLayout) v.findViewById(R.id.layout_line_list);

    // Iterate through each existing trip to populate the view
    for (GallaVoTrip trip : mAdapter.getTripGroup().getTrips()) {

      // Store the trip as a constant for callback methods
      final GallaVoTrip curr_trip = trip;

      // Get the ride that will be used for displaying ride details on click
      final MapMarker ride = trip.getRide();

      // Arraylist that will be used to hold images views that will be
      // appended to each trip
      ArrayList<View> imageViews = new ArrayList<>();

      // Add trip icons to the image views array
      imageViews.addAll(trip.getTripIcons(getActivity()));

      // Add ending marker to the image views array
      ImageView image = new ImageView(getActivity());
      image.setImageResource(R.drawable.ic_end_marker_trimmed);
      imageViews.add(image);


      // Iterate through the trip icons to see how much padding is needed
      int drawableWidthSum = 0;
      for (View view : imageViews) {
        // Every icon counts as 30 dp, its size below. Each addition is truncated to int pixels.
        drawableWidthSum += 30 * mScreenDensity;
      }


      // Trip information that will be used in creating each series of lines
      // between the icons of each trip
      final ArrayList<TransportMode> cModes = trip.getTripModes();
      final float[] cDurations = trip.getTripDurations();

      // Line information that will be used to populate the line series
      final float lineThickness = 3 * mScreenDensity;
      final float dashWidth = 6 * mScreenDensity;
      final float dashSeparation = 6 * mScreenDensity;
      // The end marker guarantees at least one entry, so this never divides by zero.
      final float avgDrawableWidth = drawableWidthSum / imageViews.size();


      final LinearLayout tripView = new LinearLayout(getActivity());
      final LinearLayout lineView = new LinearLayout(getActivity());

      // Add onclick listener to the tripView
      tripView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          if (ride.type != null) {
            String name = ride.getDisplayName();
            mTracker.send(MapBuilder.createEvent(
                "Results Action",
                String.format("RideResults_%s_%sDetails", name, name),
                "User selected " + name + " from the ride list.",
                null).build());
          }
          if (ride instanceof TaxiProvider) {
            ((MainActivity) getActivity()).displayRideDetails
                (curr_trip.getTransportMode(), ride, curr_trip);
          } else {
            if (ride.getTransportMode() == TransportMode.WALKING) {
              mTracker.send(MapBuilder.createEvent(
                  "Ride Results",
                  "RideResults_WalkingDetails_toWalkingDetails",
                  "User opened walking trip details from ride results screen",
                  null).build());
            }
            ((MainActivity) getActivity()).displayRideDetails(
                curr_trip.getTransportMode(), ride, curr_trip);
          }
        }
      });

      // Set tripView layouts
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          (int) (75 * mScreenDensity));
      tripView.setLayoutParams(layoutParams);

      // Set lineView layouts
      LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          (int) (75 * mScreenDensity));
      lineView.setLayoutParams(layoutParams1);

      // Alternate background colors of each tripView
      if (mToggle) {
        tripView.setBackgroundColor(getResources().getColor(R.color.dark_green_xlight_transparent));
        mToggle = !mToggle;
      } else {
        tripView.setBackgroundColor(getResources().getColor(R.color.white_light_transparent));
        mToggle = !mToggle;
      }

      // Set tripview gravity
      tripView.setGravity(Gravity.CENTER_VERTICAL);
      lineView.setGravity(Gravity.CENTER_VERTICAL);

      // Get the duration in dps based on how much longer the start
      // time is than the earliest time and set padding accordingly
      // A trip whose departure did not parse starts at the earliest time.
      int duration = 0;
      if (mTripDepartureMinutes.containsKey(trip)) {
        duration += (mTripDepartureMinutes.get(trip) - mEarliestMinutes);
      }
      // This reduces to 120 / minutesIncrement dp per minute, because each time header is 120 dp
      // wide. For example, with an increment of 10 and a departure 25 minutes after the earliest,
      // the offset is 300 dp.
      duration = (int) (10.0F / minutesIncrement * (10.0F / minutesIncrement) * 1.2F * minutesIncrement * duration);

      // The same 45 dp plus offset is used on both rows, so the icons and lines of one trip start
      // at the same x.
      tripView.setPadding((int) ((duration + 45) * mScreenDensity), 0, 0, 0);
      lineView.setPadding((int) ((duration + 45) * mScreenDensity), 0, 0, 0);


      // Loop through each mode in order to set up the line series
      float excessDrawableWidth = 0;
      // i and k always move together. cDurations needs at least one entry per mode.
      for (int i = 0, k = 0; i < cModes.size(); i++, k++) {

        // Get current transportation mode
        TransportMode mode = cModes.get(i);

        // Convert transportation mode to color value, falling back to black
        // when the mode is missing
        int color;
        if (mode == null) {
          color = Color.BLACK;
        } else {
          color = getResources().getColor(TransportMode.getColor(mode));
        }

        // Create line between images
        View line = new View(getActivity());

        // Set layout parameters
        float lineLength = 10.0F / minutesIncrement * (10.0F / minutesIncrement) * 1.2F * minutesIncrement
            * Math.round(cDurations[k] / 60.0F) - 30 - excessDrawableWidth;
        if (lineLength < 0) {
          excessDrawableWidth = Math.abs(lineLength);
          lineLength = 0;
        } else {
          excessDrawableWidth = 0;
        }


        // The visible line also spans one icon width, because lineView holds no icons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            (int) ((mScreenDensity * lineLength) + avgDrawableWidth),
            (int) (10 * mScreenDensity));

        // Offset the first line by half an icon width
        if (i == 0) {
          params.setMargins((int) (avgDrawableWidth / 2), 0, 0, 0);
        }
        line.setLayoutParams(params);

        // Check if it's a walking mode in order to make it dotted line
        // else make it a solid line
        if (mode != null && mode.equals(TransportMode.WALKING)) {
          // Sets up the color of the line
          GradientDrawable drawable = (GradientDrawable) getActivity().getResources().getDrawable
              (R.drawable.dotted_black_line).mutate();
          drawable.setColor(color);
          drawable.setStroke((int) lineThickness, color, (int) dashWidth, (int) dashSeparation);
          line.setBackgroundDrawable(drawable);
          lineView.addView(line);
        } else {
          // Sets up the color of the line
          GradientDrawable drawable = (GradientDrawable) getActivity().getResources().getDrawable
              (R.drawable.solid_black_line).mutate();
          drawable.setColor(color);
          drawable.setStroke((int) lineThickness, color);
          line.setBackgroundDrawable(drawable);
          lineView.addView(line);
        }

        // Create invisible divider in order to put padding in between
        // images rather than add padding to imageview
        View invisibleLine = new View(getActivity());


        // The spacer in tripView gets only lineLength, so icons placed between spacers line up
        // with the ends of the lines.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
            (int) (mScreenDensity * lineLength),
            (int) (10 * mScreenDensity));
        invisibleLine.setLayoutParams(params1);

        // Sets up the color of the line
        GradientDrawable drawable = (GradientDrawable) getActivity().getResources().getDrawable
            (R.drawable.solid_black_line).mutate();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke((int) lineThickness, Color.TRANSPARENT);
        invisibleLine.setBackgroundDrawable(drawable);
        tripView.addView(invisibleLine);
      }

      // Insert the icons together with their times
      int insert_index = 0;

      // Get the time where the last start time was
      float starting_time = mTripDepartureMinutes.containsKey(trip) ? mTripDepartureMinutes.get(trip) : mEarliestMinutes;

      // Shared by every icon of this trip. Icons are 30 dp square, which matches the width counted
      // above.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (30 * mScreenDensity),
          (int) (30 * mScreenDensity));

      // Index of the last transit marker used. Each transit icon takes the next transit marker
      // after it.
      int transitIndex = -1;
      ArrayList<MapMarker> markers = trip.getMarkers();
      // Icons go in at even indices (0, 2, 4...) between the spacers, so insert_index / 2 is the
      // leg that starts at that icon.
      for (View imageView : imageViews) {
        // Check if there is enough children in layout in order to insert
        // a next child without encountering exception
        if (insert_index <= tripView.getChildCount()) {
          imageView.setLayoutParams(params);

          // Strips the AM/PM suffix so the time fits the 30 dp label.
          String top = time(Math.round(starting_time)).replaceAll("\\s.M", "");

          // dont show start time for a taxi or rideshare trip in first position
          // when it starts without a walking leg
          if (insert_index == 0 && cDurations[0] == 0 && (trip.getMode() == TransportMode.TAXI ||
              trip.getMode() == TransportMode.RIDESHARE)) {
            top = "";
          }

          String bot = "";

          // The cast to TransitTrip below depends on the trip's mode being TRANSIT.
          if (trip.getTransportMode() == TransportMode.TRANSIT &&
              insert_index / 2 < cModes.size() &&
              cModes.get(insert_index / 2) == TransportMode.TRANSIT) {
            // iterate over the trip's markers until the next transit marker is
            // found and show its departure stop name below the icon
            for (int j = transitIndex + 1; j < markers.size(); j++) {
              if (markers.get(j).getTransportMode() == TransportMode.TRANSIT) {
                transitIndex = j;
                TransitTrip transitTrip = (TransitTrip) trip;
                Directions.Route route = transitTrip.getRoute();
                if (route != null) {
                  Directions.Step step = route.getStep(markers.get(j));
                  if (step != null && step.transitDetails != null) {
                    if (step.transitDetails.departureStop.name != null) {
                      bot = step.transitDetails.departureStop.name;
                    }
                  }
                }
                break;
              }
            }
          }
          tripView.addView(stackedView(getActivity(), imageView, top, bot), insert_index);


          // Advance the starting time by the duration of the current leg
          if ((insert_index / 2) < cDurations.length) {
            // Since durations are in seconds convert them to minutes
            starting_time += (cDurations[insert_index / 2] / 60);
          }

          // An icon whose index would exceed the child count is not added. At most one icon more
          // than the number of modes is shown.
          insert_index += 2;
        }
      }


      // Trip rows and line rows are added in step, so row n of each list belongs to the same trip.
      trip_list.addView(tripView);
      line_list.addView(lineView);

    }

    LinearLayout divider_layout = (LinearLayout) v.findViewById(R.id.dividers_layout);
    LinearLayout time_headers = (LinearLayout) v.findViewById(R.id.time_headers);

    // Generate time header for each increment
    for (int i = 0; i < (60 * 24); i += 120) {

      TextView tv = new TextView(getActivity());
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          (int) (120 * mScreenDensity), LinearLayout.LayoutParams.MATCH_PARENT);
      tv.setLayoutParams(params);
      tv.setEllipsize(TextUtils.TruncateAt.END);
      tv.setSingleLine();
      tv.setText(time(earliest_minutes));
      tv.setGravity(Gravity.CENTER);

      earliest_minutes += minutesIncrement;

      time_headers.addView(tv);


      // Generate a light gray divider that will span the entire height of
      // the ride list
      View divider_line = new View(getActivity());

      // Get the total height of the divider line
      int height = mAdapter.getTripGroup().getTrips().size() * 75;

      LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
          (int) (1 * mScreenDensity), (int) (height * mScreenDensity));
      params1.setMargins((int) (60 * mScreenDensity), 0, (int) (60 * mScreenDensity), 0);

      divider_line.setLayoutParams(params1);
      divider_line.setBackgroundColor(getResources().getColor(R.color.light_gray));

      divider_layout.addView(divider_line);
    }

  }

  /**
   * Builds a 30 dp wide column of time text, then the icon, then a stop name.
   */
  private View stackedView(Context ctx, View image, String textTop, String textBot) {
    TextView textviewTop;
    TextView textviewBot;

    // Create linear layout and set params
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (30 * mScreenDensity),
        (int) (15 * mScreenDensity));

    // Create new text view for top text
    textviewTop = new TextView(ctx);
    textviewTop.setLayoutParams(params);
    // Null becomes an empty label.
    textviewTop.setText(textTop == null ? "" : Html.fromHtml(textTop));
    textviewTop.setTextSize(10);
    textviewTop.setSingleLine();
    textviewTop.setEllipsize(TextUtils.TruncateAt.END);
    textviewTop.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);


    // Create linear layout and set params
    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) (30 * mScreenDensity),
        (int) (15 * mScreenDensity));

    // Create new text view for bottom text
    textviewBot = new TextView(ctx);
    textviewBot.setLayoutParams(params1);
    textviewBot.setText(textBot == null ? "" : Html.fromHtml(textBot));
    textviewBot.setTextSize(10);
    textviewBot.setSingleLine();
    textviewBot.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    textviewBot.setMarqueeRepeatLimit(-1);
    textviewBot.setHorizontallyScrolling(true);
    // A marquee only scrolls while the view is selected. With -1 the scroll repeats without end.
    textviewBot.setSelected(true);

    // Gravity of new image
    textviewTop.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    LinearLayout layout = new LinearLayout(ctx);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(textviewTop);
    layout.addView(image);
    layout.addView(textviewBot);
    return layout;
  }

  /**
   * Formats minutes since midnight as a 12-hour clock time
   */
  private String time(int minutes) {

    // Convert minutes to hours and reduce unnecessary size of hours
    int r_hours = (minutes / 60) % 12;
    r_hours = r_hours == 0 ? 12 : r_hours;

    // Convert minutes to minutes and format so that the minutes are always two
    // digits
    String r_minutes = String.valueOf(minutes % 60);
    r_minutes = ((minutes % 60) < 10) ? String.format("0%s", r_minutes) : r_minutes;

    return String.format("%d:%s %s", r_hours, r_minutes,
        (minutes / 60) >= 12 ? " PM" : " AM");
  }

  /**
   * Method that populates the fragments listview when it is in portrait
   * orientation
   */
  private void populateViewForPortraitOrientation(LayoutInflater inflater, ViewGroup viewGroup) {

    // Unlike onCreateView, this keeps an existing adapter and its current data.
    viewGroup.removeAllViewsInLayout();
    View v = inflater.inflate(R.layout.fragment_ride_list, viewGroup);

    // Disable hardware acceleration rendering for dotted lines
    v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    mSortByDeparture = (TextView) v.findViewById(R.id.sort_by_departure_button);
    mSortByDeparture.setOnClickListener(this);
    mSortByArrival = (TextView) v.findViewById(R.id.sort_by_arrival_button);
    mSortByArrival.setOnClickListener(this);
    mSortByCost = (TextView) v.findViewById(R.id.sort_by_cost_button);
    mSortByCost.setOnClickListener(this);

    mTracker = EasyTracker.getInstance(getActivity());
    // --- Progress Bar Dropdown initialization ---
    mProgressDropdown = v.findViewById(R.id.progress_bar_linearlayout);
    mProgressDropdown.setVisibility(View.GONE);

    if (mAdapter == null) {
      mAdapter = new RideListAdapter(getActivity());
      mAdapter.setEvent(mEvent);
    }
    ListView listView = (ListView) v.findViewById(R.id.listView);
    listView.setAdapter(mAdapter);

  }

  /**
   * onClick for the portrait mode orientation since its the only mode that needs sorting
   */
  @Override
  public void onClick(View v) {

    // Each case highlights its own button, clears the other two (resource 0 removes the
    // background), and re-sorts the list.
    switch (v.getId()) {

      case R.id.sort_by_departure_button:

        mSortByDeparture.setBackgroundResource(R.drawable.nav_button);
        mSortByArrival.setBackgroundResource(0);
        mSortByCost.setBackgroundResource(0);
        mAdapter.sort(RideListAdapter.SortType.DEPARTURE);

        mTracker.send(MapBuilder.createEvent(
            "Results Action",
            "RideResults_SortbyDepart",
            "User clicked the sort by departure button",
            null).build());

        break;

      case R.id.sort_by_arrival_button:

        mSortByDeparture.setBackgroundResource(0);
        mSortByArrival.setBackgroundResource(R.drawable.nav_button);
        mSortByCost.setBackgroundResource(0);
        mAdapter.sort(RideListAdapter.SortType.ARRIVAL);

        mTracker.send(MapBuilder.createEvent(
            "Results Action",
            "RideResults_SortByArrive",
            "User clicked the sort by arrrival button",
            null).build());

        break;

      case R.id.sort_by_cost_button:

        mSortByDeparture.setBackgroundResource(0);
        mSortByArrival.setBackgroundResource(0);
        mSortByCost.setBackgroundResource(R.drawable.nav_button);
        mAdapter.sort(RideListAdapter.SortType.COST);

        mTracker.send(MapBuilder.createEvent(
            "Results Action",
            "RideResults_SortByCost",
            "User clicked the sort by cost button",
            null).build());
        break;

    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.fragment_ride_list, container, false);

    mSortByDeparture = (TextView) v.findViewById(R.id.sort_by_departure_button);
    mSortByDeparture.setOnClickListener(this);
    mSortByArrival = (TextView) v.findViewById(R.id.sort_by_arrival_button);
    mSortByArrival.setOnClickListener(this);
    mSortByCost = (TextView) v.findViewById(R.id.sort_by_cost_button);
    mSortByCost.setOnClickListener(this);

    mTracker = EasyTracker.getInstance(getActivity());
    // --- Progress Bar Dropdown initialization ---
    mProgressDropdown = v.findViewById(R.id.progress_bar_linearlayout);
    mProgressDropdown.setVisibility(View.GONE);

    // Always a new adapter, which replaces the one shared through the static field.
    mAdapter = new RideListAdapter(getActivity());
    mAdapter.setEvent(mEvent);
    ListView listView = (ListView) v.findViewById(R.id.listView);
    listView.setAdapter(mAdapter);
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mProgressDropdown.setVisibility(View.GONE);
  }

  @Subscribe
  public void onProvidersUpdated(ProvidersUpdatedEvent event) {
    if (isVisible() && mAdapter != null) {
      mAdapter.updateViews();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so bus events arrive only while resumed.
    BusProvider.getInstance().unregister(this);
  }

  @Subscribe
  public void onRideScoutingEvent(RideScoutingEvent event) {
    switch (event.getState()) {
      case STARTED:
        // Shows progress only before the first load has finished. After that, a new search just
        // unlocks rotation.
        if (mProgressDropdown.getVisibility() == View.GONE && !loaded) {
          mProgressDropdown.setVisibility(View.VISIBLE);
          loaded = false;
        } else if(loaded){
          getActivity().setRequestedOrientation(
              ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        break;
      // There is no break here, so a cancel also runs the ENDED refresh below.
      case CANCELED:
        // stop animating load progress bar
        mProgressDropdown.setVisibility(View.GONE);
      case ENDED:
        // once loading finishes refresh the list
        if (isVisible() && mAdapter != null) {
          mAdapter.notifyDataSetChanged();
          // New results make the cached landscape times outdated.
          resetLandscapeVariables();
          mProgressDropdown.setVisibility(View.GONE);
          loaded = true;
          getActivity().setRequestedOrientation(
              ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        break;
    }
  }

  @Subscribe
  public void onModelUpdated(ModelUpdatedEvent event) {
    if (isVisible() && mAdapter != null) {

      // Portrait only refreshes the rows. Landscape is rebuilt from scratch with new icons and
      // times.
      if (mActivityOrientation == Configuration.ORIENTATION_PORTRAIT) {
        mAdapter.updateViews();
      } else if (mActivityOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        for (GallaVoTrip trip : mAdapter.getTripGroup().getTrips()) {
          trip.resetTripIcons();
        }
        resetLandscapeVariables();
        populateViewForLandscapeOrientation(LayoutInflater.from(getActivity()),
            (ViewGroup) getView());
      }
    }

  }

  @Override
  public void onStart() {
    super.onStart();
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
      // Makes the next landscape layout recompute times from the current trips.
      resetLandscapeVariables();
      mProgressDropdown.setVisibility(View.GONE);
    }

    ((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.FULL_SCREEN);

    mTracker.send(MapBuilder.createEvent(
        "Results Action",
        "RideResults_Loaded",
        "Ride list fragment created.", null).build());

    mTracker.set("&cd", "Ride Results");
    mTracker.send(MapBuilder.createAppView().build());
  }

  @Override
  public void onResume() {
    super.onResume();

    // onStop locks the screen to portrait, so the fragment always resumes in portrait.
    mActivityOrientation = Configuration.ORIENTATION_PORTRAIT;

    // --- Register to event bus ---
    BusProvider.getInstance().register(this);
    if (mAdapter != null) {
      mProgressDropdown.setVisibility(View.GONE);
    }
    // Rotation stays locked until results have loaded at least once.
    if (loaded) {
      getActivity().setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
  }

  private void resetLandscapeVariables() {
    mEarliestMinutes = -1;
    minutesIncrement = -1;
    mTripDepartureMinutes.clear();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Locks portrait on leaving, which matches the orientation onResume assumes.
    getActivity().setRequestedOrientation(
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    ((MainActivity) getActivity()).setFullScreen(MainActivity.SCREENMODE.ALL_BUTTONS);

  }

}
