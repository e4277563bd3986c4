/*
 * Computes a distance and a duration for every origin-destination pair, either locally from
 * straight-line distance or through a Google or MapQuest matrix request made by GallaVoApi2.
 * `getDistanceMatrix` picks the service from a boolean resource and calls `fetch`, which fills
 * `pairs` with a placeholder `Value` for each pair before starting the chosen method. Results are
 * written into those `Value` objects, and the Listener hears of success or error: synchronously on
 * the haversine path, and from the request callbacks on the service paths. Response rows and
 * elements are matched to origins and destinations by index.
 */
package com.gallavo.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.model.google.directions.DistanceDuration;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.util.Utils;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DistanceMatrix {

  public enum ComputeMethod {
      HAVERSINE, GOOGLE_MATRIX, MAPQUEST_MATRIX
  }

  public interface Listener {
    void onReady(DistanceMatrix matrix);
    void onError(DistanceMatrix matrix, Exception e);
  }

  /**
   * Holds one pair's result: raw meters and seconds, plus display strings that are either
   * formatted from those numbers or taken from the service text.
   */
  static public class Value {
    private LatLng start;
    private LatLng end;
    private ComputeMethod computeMethod;
    private TransportMode mode;

    public double distance;
    public double duration;
    private String distanceString;
    private String durationString;

    /**
     * Formats meters as miles to one decimal and seconds as whole minutes. Only durations over one
     * minute are rounded up, so 90 s gives "2 mins", 60 s gives "1 min", and 45 s (0.75) prints as
     * "1 min".
     */
    public Value(MapMarker start, MapMarker end, ComputeMethod method, double distance, double duration) {
        this.start = start.getPosition();
        this.end = end.getPosition();
        this.computeMethod = method;
        this.distance = distance;
        this.duration = duration;
        distanceString = String.format("%.1f mi", this.distance / 1609.0);
        double dur = this.duration / 60;
        if (dur > 1) {
            dur = Math.ceil(dur);
        }
        durationString = String.format("%.0f %s", dur, dur > 1 ? "mins" : "min");

    }

    /**
     * `fetch` uses this as the placeholder: the numbers stay 0 and the strings stay null until
     * `computeHaversine` or `setResult` fills them.
     */
    public Value(LatLng start, LatLng end, ComputeMethod computeMethod, TransportMode mode) {
      this.start = start;
      this.end = end;
      this.computeMethod = computeMethod;
      this.mode = mode;
    }
    
    /**
     * Uses the same formatting as the marker constructor; for example, 3218 m gives "2.0 mi".
     */
    public Value(LatLng start,
                 LatLng end,
                 double distance,
                 double duration,
                 ComputeMethod computeMethod,
                 TransportMode mode
    ) {
        this.start = start;
        this.end = end;
        this.computeMethod = computeMethod;
        this.mode = mode;

        this.distance = distance;
        this.duration = duration;
        distanceString = String.format("%.1f mi", this.distance / 1609.0);
        double dur = this.duration / 60;
        if (dur > 1) {
            dur = Math.ceil(dur);
        }
        durationString = String.format("%.0f %s", dur, dur > 1 ? "mins" : "min");

    }

      /**
       * Keeps the caller's display strings as given, without deriving them from the numbers.
       */
      public Value(LatLng start,
                   LatLng end,
                   double distance,
                   double duration,
                   String strdist,
                   String strdur,
                   ComputeMethod computeMethod,
                   TransportMode mode
      ) {
          this.start = start;
          this.end = end;
          this.computeMethod = computeMethod;
          this.mode = mode;

          this.distance = distance;
          this.duration = duration;
          distanceString = strdist;
          durationString = strdur;
      }
    
    /**
     * Serves both as the HAVERSINE method and as the fallback for a failed service element, and it
     * needs `start` and `end` to be set. A null mode is not walking or biking, so it falls to the
     * 45 mph case.
     */
    void computeHaversine() {
      double miles;

      // straight-line km scaled by 1.3 to approximate road distance, in meters
      distance = Utils.haversine(start.latitude, start.longitude, end.latitude, end.longitude) * 1.3 * 1000.0;
      miles = distance / 1609.0;

      if (mode == TransportMode.WALKING) {
        // Assumed speeds in mph: walking 3.2, biking 15, anything else 45. Duration here is in
        // minutes for the text, with no rounding up, then kept in seconds like the matrix results.
        // For example, 2 mi walking gives "37.5 mins" and 2250 s.
        duration = (miles/3.2) * 60;
      }
      else if (mode == TransportMode.BIKING) {
        duration = (miles/15.0) * 60;
      }
      else {
        duration = (miles/45.0) * 60;
      }
      distanceString = String.format("%.1f mi", miles);
      durationString = String.format("%.1f %s", duration, duration > 1 ? "mins" : "min");
      duration *= 60;
    }
    
    /**
     * An OK element supplies the service's meters, seconds and text, and the traffic-aware
     * duration wins when it is present and positive. Any other status falls back to the local
     * estimate, so the pair still gets numbers.
     */
    void setResult(DistanceDuration.DistanceDurationStatus dds) {

      if ("OK".equalsIgnoreCase(dds.status)) { //Success!
        distance = dds.distance.value;
        distanceString = dds.distance.text;

        if(dds.durationInTraffic != null && dds.durationInTraffic.value > 0) { //Check if traffic data is supported, otherwise use default data.
          // The int cast drops any fractional seconds before they are stored.
          duration = (int)dds.durationInTraffic.value;
          durationString = dds.durationInTraffic.text;
        } else {
          duration = (int)dds.duration.value;
          durationString = dds.duration.text;
        }
      } else { // If no Data from API found, use computed distance
        Log.d("DistanceMatrix", dds.status);
         computeHaversine();
      }
    }

    public String getDistance() {
      return distanceString;
    }

    public String getDuration() {
      return durationString;
    } 
  }

  /**
   * Number of pairs created by the last `fetch`: origins times destinations, or zero before any
   * fetch. A duplicated point shares one map entry, so this count can exceed the number of
   * distinct stored pairs.
   */
  private int count;
  private ArrayList<LatLng> origins;
  private ArrayList<LatLng> destinations;
  private boolean sensor;
  private String units;
  private TransportMode mode;
  /**
   * Maps each origin to its destinations and their Values. It stays null until `fetch` runs, so
   * calling `getResult` before that throws.
   */
  private HashMap<LatLng, HashMap<LatLng, Value>> pairs;

  public int getResultCount() {
    return this.count;
  }

  /**
   * Returns null for an unknown origin or destination. The lookup uses LatLng equality, so the
   * caller must pass the same coordinates that were used for the fetch.
   */
  public Value getResult(LatLng from, LatLng to) {
    HashMap<LatLng, Value> tmp = pairs.get(from);
    return tmp != null ? tmp.get(to) : null;
  }

  DistanceMatrix(
                 ArrayList<LatLng> origins,
                 ArrayList<LatLng> destinations,
                 boolean sensor,
                 String units,
                 TransportMode mode
  ) {
      this.origins = origins;
      this.destinations = destinations;
      this.sensor = sensor;
      this.units = units;
      this.mode = mode;
  }

  /**
   * Each call resets `count` and `pairs`, so a refetch throws away earlier results. Every Value
   * exists before any work starts, so the callbacks only fill them in.
   */
  void fetch(ComputeMethod method, final Listener listener) {
    this.count = 0;
    this.pairs = new HashMap<LatLng, HashMap<LatLng, Value>>();
    for(LatLng start : this.origins) {
      HashMap<LatLng, Value> vals = new HashMap<LatLng, Value>();
      this.pairs.put(start, vals);
      for(LatLng end : this.destinations) {
        vals.put(end, new Value(start, end, method, this.mode));
        this.count += 1;
      }
    }
    
    switch(method) {
    case HAVERSINE:
      fetchHaversine(listener);
      break;
    case GOOGLE_MATRIX:
      fetchGoogle(listener);
      break;
    case MAPQUEST_MATRIX:
      fetchMQ(listener);
      break;
    default:
      break;
    }
  }

  /**
   * Computes every pair on the calling thread and calls `onReady` before returning.
   */
  private void fetchHaversine(final Listener listener) {
    for(LatLng start : this.pairs.keySet()) {
      HashMap<LatLng, Value> vals = this.pairs.get(start);
      for (Value v : vals.values()) {
        v.computeHaversine();
      }
    }
    listener.onReady(this);
  }

  /**
   * Only this path sends sensor, units and mode with the request, and the listener is called from
   * the request callback.
   */
  private void fetchGoogle(final Listener listener) {
    GallaVoApi2.getDistanceDuration(
        this.origins,
        this.destinations,
        this.sensor,
        this.units,
        this.mode,
        new Callback<DistanceDuration>() {
      @Override
      public void success(DistanceDuration distanceDuration, Response response) {
        processDistanceDuration(distanceDuration);
        listener.onReady(DistanceMatrix.this);
      }

      @Override
      public void failure(RetrofitError error) {
        listener.onError(DistanceMatrix.this, error);
      }
    });
  }

  /**
   * The MapQuest request sends only the two point lists, so mode, sensor and units have no effect
   * on its results.
   */
  private void fetchMQ(final Listener listener) {
    GallaVoApi2.getMapquestDistanceDuration(
        this.origins,
        this.destinations,
        new Callback<DistanceDuration>() {
          @Override
          public void success(DistanceDuration distanceDuration, Response response) {
            processDistanceDuration(distanceDuration);
            listener.onReady(DistanceMatrix.this);
          }

          @Override
          public void failure(RetrofitError error) {
            listener.onError(DistanceMatrix.this, error);
          }
        });
  }

  /**
   * Row i belongs to `origins[i]` and element j to `destinations[j]`. Extra rows or elements would
   * index past the lists, and missing ones leave those placeholders unset.
   */
  private void processDistanceDuration(DistanceDuration distanceDuration) {
    for (int i = 0; i < distanceDuration.rows.size(); ++i) {
        LatLng start = this.origins.get(i);
        DistanceDuration.Element row = distanceDuration.rows.get(i);
        HashMap<LatLng, Value> values = this.pairs.get(start);
        for (int j = 0; j < row.elements.size(); ++j) {
            LatLng end = this.destinations.get(j);
            DistanceDuration.DistanceDurationStatus dds = row.elements.get(j);
            Value value = values.get(end);
            value.setResult(dds);
        }
    }
  }

  /**
   * Builds a matrix and starts its fetch right away. With a service method the returned matrix is
   * filled later, so results should be read only after `onReady`.
   */
  static public DistanceMatrix getDistanceMatrix(
                                                 Context context,
                                                 ArrayList<LatLng> origins,
                                                 ArrayList<LatLng> destinations,
                                                 boolean sensor,
                                                 String units,
                                                 TransportMode mode,
                                                 Listener listener
                                                 ) {

    DistanceMatrix matrix = new DistanceMatrix(origins, destinations, sensor, units, mode);

    Resources res = context.getResources();
    // Google is the default, and the boolean resource switches to MapQuest. This factory never
    // selects HAVERSINE.
    ComputeMethod method = ComputeMethod.GOOGLE_MATRIX;
    if (res.getBoolean(R.bool.use_mapquest_matrix)) {
      method = ComputeMethod.MAPQUEST_MATRIX;
    }
    
    matrix.fetch(method, listener);
    return matrix;
  }
}
