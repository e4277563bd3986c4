// Stand-in for Google Play services' Scope (Play services is not available here): an OAuth 2.0
// scope a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
