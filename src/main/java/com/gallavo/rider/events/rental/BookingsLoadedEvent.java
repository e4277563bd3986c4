/*
 * Signals that bookings loaded, tagged with a type string.
 */
package com.gallavo.rider.events.rental;

public class BookingsLoadedEvent {
  private String mType;

  public BookingsLoadedEvent(String type) {
    mType = type;
  }
  
  public String getType() {
    return mType;
  }
}
