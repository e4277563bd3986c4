/*
 * Contract for one third-party login method: restore or log in with stored credentials, log out,
 * report results to the listener it is given, and receive the host Activity's lifecycle and result
 * callbacks.
 */
package com.gallavo.auth;

import android.content.Intent;
import android.os.Bundle;

public interface SessionProvider {

    AuthProviderType getType();
    void setSessionProviderListener(SessionProviderListener l);
    boolean restore(String token, String secret, long expires);
    void login(String token, String secret, long expires);
    void logout();
    String getTokenSecret();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onStart();
    void onStop();
    void onDestroy();
    void onSaveInstanceState(Bundle outState);
    void onPause();
    void onResume();
    void onCreate(Bundle savedInstanceState);
}
