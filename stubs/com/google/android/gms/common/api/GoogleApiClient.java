// Stand-in for Google Play services' GoogleApiClient (Play services is not available here): the
// client the Builder makes connects at once, as the device's account is always available, and
// calls onConnected(null).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public interface GoogleApiClient {
    void connect();

    void disconnect();

    boolean isConnected();

    boolean isConnecting();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    final class Builder {
        private final ConnectionCallbacks mCallbacks;
        private final List<Api> mApis = new ArrayList<Api>();
        private final List<Scope> mScopes = new ArrayList<Scope>();

        /**
         * The context and the failure listener are ignored, so this stub never reports a failed
         * connection, unlike Play services.
         */
        public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
            mCallbacks = connectedListener;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        /**
         * The APIs and scopes are collected but never read by the client that build() returns.
         */
        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            final ConnectionCallbacks callbacks = mCallbacks;
            return new GoogleApiClient() {
                private boolean mConnected;

                @Override
                public void connect() {
                    if (!mConnected) {
                        mConnected = true;
                        callbacks.onConnected(null);
                    }
                }

                @Override
                public void disconnect() {
                    mConnected = false;
                }

                @Override
                public boolean isConnected() {
                    return mConnected;
                }

                // Always false, since connect() completes before returning; the real client
                // reports true while a connection is pending.
                @Override
                public boolean isConnecting() {
                    return false;
                }
            };
        }
    }
}
