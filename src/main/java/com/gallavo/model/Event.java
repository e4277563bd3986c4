/*
 * Event holds a category and a creation time in whole seconds, and builds a map holding that time,
 * the category's number and name, and a message map that each subclass supplies through
 * `getMessage`. The subclasses add Gson-mapped fields for a location fix, a profile, a search or a
 * provider detail view. `toString` prints the same map, and positions become nested lat/lng maps,
 * or null, through a shared helper.
 */
package com.gallavo.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

abstract public class Event {

  /**
   * Each category carries a numeric value and a name. `toString` returns the number rather than
   * the name, so Search converts to "3".
   */
  public static enum Category {
    Location(1, "location"),
    Profile(2, "profile"),
    Search(3, "search"),
    ProviderDetail(4, "provider_detail")
    ;

    private int mValue;
    private String mName;

    Category(int value, String name) {
      mValue = value;
      mName = name;
    }

    @Override
    public String toString() {
      return String.valueOf(mValue);
    }

    public String getName() {
      return mName;
    }

    public int getValue() {
      return mValue;
    }
  }

  @SerializedName("category")
  public Category category;

  @SerializedName("category_name")
  public String categoryName;

  @SerializedName("date_created")
  public long dateCreated;

  protected Event(Category category) {
    this.category = category;
    // Stores epoch seconds; the integer division drops the milliseconds.
    this.dateCreated = System.currentTimeMillis() / 1000L;
  }

  /**
   * The `categoryName` field is not read here, because the name always comes from the enum, so
   * `category` must be non-null. `getMessage` builds a fresh map on each call.
   */
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> object = new HashMap<String, Object>();
    object.put("date_created", dateCreated);
    object.put("category", category.getValue());
    object.put("category_name", category.getName());
    object.put("message", getMessage());

    return object;
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }

  /**
   * Turns a position into a nested lat/lng map. A null position gives null, so the caller's key
   * stays present with a null value.
   */
  protected HashMap<String, Object> toHashMap(LatLng location) {
    HashMap<String, Object> result;
    if (location == null) {
      result = null;
    } else {
      result = new HashMap<String, Object>();
      result.put("lat", location.latitude);
      result.put("lng", location.longitude);
    }
    return result;
  }

  abstract protected HashMap<String, Object> getMessage();

  static public class LocationEvent extends Event {

    @SerializedName("lat")
    public double lat;

    @SerializedName("lng")
    public double lng;

    @SerializedName("speed")
    public double speed;

    @SerializedName("heading")
    public double heading;

    @SerializedName("accuracy")
    public double accuracy;

    public LocationEvent() {
      super(Category.Location);
    }

    /**
     * Replaces the construction time set by the super call with the fix's own time.
     */
    public LocationEvent(Location location) {
      super(Category.Location);

      dateCreated = location.getTime() / 1000L; // milliseconds -> seconds

      lat = location.getLatitude();
      lng = location.getLongitude();
      // Speed, bearing and accuracy come from the fix as floats and are widened to double.
      speed = location.getSpeed();
      heading = location.getBearing();
      accuracy = location.getAccuracy();
    }

    @Override
    protected HashMap<String, Object> getMessage() {
      HashMap<String, Object> message = new HashMap<String, Object>();
      message.put("lat", lat);
      message.put("lng", lng);
      message.put("speed", speed);
      message.put("heading", heading);
      message.put("accuracy", accuracy);

      return message;
    }
  }

  static public class ProfileEvent extends Event {
      @SerializedName("age")
      public int age;

      @SerializedName("gender")
      public String gender;

      public ProfileEvent() {
          super(Category.Profile);
      }

      @Override
      protected HashMap<String, Object> getMessage() {
          HashMap<String, Object> message = new HashMap<String, Object>();
          message.put("age", age);
          message.put("gender", gender);
          return message;
      }
  }

  static public class SearchEvent extends Event {
      @SerializedName("origin")
      public String origin;

      @SerializedName("origin_location")
      public LatLng originLocation;

      @SerializedName("destination")
      public String destination;

      @SerializedName("destination_location")
      public LatLng destinationLocation;

      public SearchEvent() {
          super(Category.Search);
      }

      /**
       * Both place names and both position keys are always included, and the positions may be
       * null.
       */
      @Override
      protected HashMap<String, Object> getMessage() {
          HashMap<String, Object> message = new HashMap<String, Object>();
          message.put("origin", origin);
          message.put("origin_location", toHashMap(originLocation));
          message.put("destination", destination);
          message.put("destination_location", toHashMap(destinationLocation));
          return message;
      }
  }

  static public class ProviderDetailEvent extends Event {
      @SerializedName("name")
      public String name;

      @SerializedName("provider_id")
      public String providerId;

      @SerializedName("position_id")
      public String positionId;

      @SerializedName("marker_id")
      public String markerId;

      @SerializedName("view")
      public String view;

      @SerializedName("location")
      public LatLng location;

      public ProviderDetailEvent() {
          super(Category.ProviderDetail);
      }

      public ProviderDetailEvent(MapMarker marker, String view) {
          super(Category.ProviderDetail);

          // Uses the provider's name, and falls back to the marker's display name only when the
          // marker has no provider.
          this.name = marker.getProvider() == null ? marker.getDisplayName() : marker.getProvider().getName();
          this.providerId = marker.provider_id;
          this.positionId = marker.positionId;
          this.markerId = marker.markerId;
          this.view = view;
          this.location = marker.getPosition();
      }

      @Override
      protected HashMap<String, Object> getMessage() {
          HashMap<String, Object> message = new HashMap<String, Object>();
          message.put("name", name);

          // Each id is left out when it is null, while the name, view and location keys are always
          // present.
          if (providerId != null) {
            message.put("provider_id", providerId);
          }
          if (positionId != null) {
            message.put("position_id", positionId);
          }
          if (markerId != null) {
            message.put("marker_id", markerId);
          }
          message.put("view", view);
          message.put("location", toHashMap(location));
          return message;
      }
  }

}
