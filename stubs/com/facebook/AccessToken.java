// Stand-in for Facebook SDK 3.x's AccessToken (no Facebook server): a token string with its
// expiration, source and permissions.
package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AccessToken {

    private final String mToken;
    private final Date mExpires;
    private final Date mLastRefresh;
    private final AccessTokenSource mSource;
    private final List<String> mPermissions;

    AccessToken(String token, Date expires, Date lastRefresh, AccessTokenSource source, List<String> permissions) {
        mToken = token;
        mExpires = expires;
        mLastRefresh = lastRefresh;
        mSource = source;
        mPermissions = permissions;
    }

    /** Null dates mean "never expires" and "now"; null permissions mean none, as in the SDK. */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken,
                expirationTime != null ? expirationTime : new Date(Long.MAX_VALUE),
                lastRefreshTime != null ? lastRefreshTime : new Date(),
                accessTokenSource,
                permissions != null ? permissions : Collections.<String>emptyList());
    }

    public String getToken() {
        return mToken;
    }

    public Date getExpires() {
        return mExpires;
    }
}
