// Stand-in for Facebook SDK 3.x's SessionLoginBehavior: how the sign-in is shown.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
