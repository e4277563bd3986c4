/*
 * Event pairing the signed-in Profile with the AuthProviderType that produced it; both are set
 * once in the constructor and only read through the getters.
 */
package com.gallavo.auth.events;

import com.gallavo.auth.AuthProviderType;
import com.gallavo.model.Profile;

public class SessionStarted {

  private Profile mProfile;
  private AuthProviderType mType;

  public SessionStarted(Profile profile, AuthProviderType type) {
    mProfile = profile;
    mType = type;
  }

  public Profile getProfile() {
    return mProfile;
  }

  public AuthProviderType getType() {
    return mType;
  }

}
