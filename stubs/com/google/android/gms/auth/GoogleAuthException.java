// Stand-in for Google Play services' GoogleAuthException (Play services is not available here):
// getting a token failed for good.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
