// Stand-in for Facebook SDK 3.x's AccessTokenSource: where a token came from.
package com.facebook;

public enum AccessTokenSource {
    /** The stand-in's sign-in, which takes the place of the SDK's web dialog. */
    WEB_VIEW
}
