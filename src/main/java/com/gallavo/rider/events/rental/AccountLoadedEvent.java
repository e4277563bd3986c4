/*
 * Reports whether loading the account succeeded.
 */
package com.gallavo.rider.events.rental;

public class AccountLoadedEvent {
  private boolean mSuccess;

  public AccountLoadedEvent(boolean success) {
    mSuccess = success;
  }

  public boolean success() {
    return mSuccess;
  }

}
