/*
 * Names the provider a login is being requested for.
 */
package com.gallavo.rider.events.oauth;

public class LoginRequestEvent {
  private String mProvider;
  
  public LoginRequestEvent(String provider) {
    mProvider = provider;
  }

  public String getProvider() {
    return mProvider;
  }
  
}
