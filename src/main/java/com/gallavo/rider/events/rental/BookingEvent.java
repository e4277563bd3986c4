/*
 * Reports whether creating or deleting a booking succeeded, with an untyped result object the
 * receiver must cast itself.
 */
package com.gallavo.rider.events.rental;

public class BookingEvent {
  public enum BookingType { CREATE_BOOKING, DELETE_BOOKING }
  
  private BookingType mType;
  private boolean mSuccess;
  private Object mResult; 
  
  public BookingEvent(BookingType type, boolean success, Object result) {
    mType = type;
    mSuccess = success;
    mResult = result;
  }
  
  public Object getResult() {
    return mResult;
  }

  public boolean success() {
    return mSuccess;
  }

  public BookingType getType() {
    return mType;
  }
}
