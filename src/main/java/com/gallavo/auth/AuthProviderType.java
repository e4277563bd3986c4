/*
 * Maps each login provider to the key string used in the stored preferences and sent to the
 * backend. fromString reverses the mapping and returns null for any other key, including null.
 */
package com.gallavo.auth;

/**
 * Authentication provider types supported.
 */

public enum AuthProviderType {
    PHONE("mobile"),
    FACEBOOK("facebook"),
    GPLUS("google"),
    TWITTER("twitter")
    ;

    private String mKey;
    AuthProviderType(String key) {
        mKey = key;
    }

    public String backendKey() {
        return mKey;
    }

    public static AuthProviderType fromString(String key) {
        return (FACEBOOK.mKey.equals(key)) ? FACEBOOK :
                (GPLUS.mKey.equals(key)) ? GPLUS :
                (TWITTER.mKey.equals(key)) ? TWITTER :
                (PHONE.mKey.equals(key)) ? PHONE :
                        null;
    }
}
