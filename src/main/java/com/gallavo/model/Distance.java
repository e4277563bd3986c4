/*
 * Two Gson-mapped distances: current position to ride, ride to destination.
 */
package com.gallavo.model;

import com.google.gson.annotations.SerializedName;

public class Distance {

  @SerializedName("currentToRide")
  public float currentToRide;

  @SerializedName("rideToDestination")
  public float rideToDestination;

}
