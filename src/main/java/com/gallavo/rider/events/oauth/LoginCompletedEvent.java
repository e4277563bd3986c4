/*
 * Carries the outcome of an OAuth login: provider, token, token secret, validator, whether the
 * user cancelled, and a result code. It can be filled all at once through the full constructor or
 * field by field through the setters, and success() judges the outcome from the token alone.
 */
package com.gallavo.rider.events.oauth;

public class LoginCompletedEvent {
  private String mProvider;
  private String mToken;
  private String mTokenSecret;
  private String mValidator;
  private boolean mUserCancelled;
  private int mResultCode;
  
  /**
   * Leaves every field at its default (null strings, false, 0) until the setters fill it.
   */
  public LoginCompletedEvent() {
  }
  
  public LoginCompletedEvent(String provider, String token, String secret, String validator, boolean userCancelled, int resultCode) {
    mProvider = provider;
    mToken = token;
    mTokenSecret = secret;
    mValidator = validator;
    mUserCancelled = userCancelled;
    mResultCode = resultCode;
  }

  public String getProvider() {
    return mProvider;
  }

  public void setProvider(String mProvider) {
    this.mProvider = mProvider;
  }

  public String getToken() {
    return mToken;
  }

  public void setToken(String mToken) {
    this.mToken = mToken;
  }

  public String getTokenSecret() {
    return mTokenSecret;
  }

  public void setTokenSecret(String mTokenSecret) {
    this.mTokenSecret = mTokenSecret;
  }

  public String getValidator() {
    return mValidator;
  }

  public void setValidator(String mValidator) {
    this.mValidator = mValidator;
  }
  
  /**
   * True only for a non-empty token, whatever mUserCancelled or mResultCode hold; a null or ""
   * token gives false.
   */
  public boolean success() {
    return (mToken != null && (mToken.length() > 0));
  }

  public void setUserCancelled(boolean userCancelled) {
    this.mUserCancelled = userCancelled;
    
  }

  public boolean getUserCancelled() {
    return mUserCancelled;
  }

  public int getResultCode() {
    return mResultCode;
  }

  public void setResultCode(int resultCode) {
    this.mResultCode = resultCode;
  }
}
