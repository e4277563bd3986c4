// Stand-in for Google Play services' Plus (Play services is not available here): the Google+ API
// and sign-in scope, and the account the client signs in with. The stand-in device has one Google
// account, ACCOUNT_NAME, which every connection picks.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Account AccountApi = new Account();

    private static final String ACCOUNT_NAME = "rider@example.com";

    private Plus() {
    }

    public static final class Account {
        private Account() {
        }

        /** Forgets the account chosen for the app; with one account, the next connection picks it again. */
        public void clearDefaultAccount(GoogleApiClient client) {
        }

        public String getAccountName(GoogleApiClient client) {
            return ACCOUNT_NAME;
        }
    }
}
