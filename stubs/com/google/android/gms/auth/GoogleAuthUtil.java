// Stand-in for Google Play services' GoogleAuthUtil (Play services is not available here): a local
// sign-in stand-in that hands back an OAuth token derived from the account and the scope, with no
// server involved; the same account and scope always give the same token.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "ya29." + UUID.nameUUIDFromBytes((accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8));
    }
}
