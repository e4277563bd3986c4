/*
 * Callbacks a SessionProvider uses to report session start, session end, and the failure of
 * either.
 */
package com.gallavo.auth;

public interface SessionProviderListener {
    void onSessionStarted(String token, String secret, long expires);
    void onSessionEnded();
    void onSessionStartFailed(Exception e);
    void onSessionEndFailed(Exception e);
}
