/*
 * Picks the provider class for a login type: Facebook, Google and Twitter each have their own
 * class, and PHONE has none. A null Activity leaves the cache and the current Activity untouched.
 * A null type returns null.
 */
package com.gallavo.auth;

import android.app.Activity;

import com.gallavo.auth.providers.FacebookSessionProvider;
import com.gallavo.auth.providers.GoogleOAuth2SessionProvider;
import com.gallavo.auth.providers.TwitterSessionProvider;

import java.util.HashMap;

/**
 * Caches one provider per type for the Activity they were built with. A call with another Activity
 * destroys and drops them, and builds new ones for that Activity.
 */
public class SessionProviderFactory {

    private static final HashMap<AuthProviderType, SessionProvider> sProviders = new HashMap<>();
    private static Activity sContext;

    public static SessionProvider getProvider(Activity context, AuthProviderType type) {
        // Compared by identity, so a new Activity instance, even of the same class, tears down
        // every cached provider.
        if (context != null && context != sContext) {
            for (SessionProvider p : sProviders.values())
                if (p != null)
                    p.onDestroy();
            sProviders.clear();
            sContext = context;
        }
        SessionProvider provider = sProviders.get(type);
        // Only a non-null Activity and type can build a provider. Otherwise the cached value,
        // possibly null, is returned.
        if (provider == null && context != null && type != null) {
            switch(type) {
                case FACEBOOK:
                    provider = new FacebookSessionProvider(context);
                    break;
                case GPLUS:
                    provider = new GoogleOAuth2SessionProvider(context);
                    break;
                case TWITTER:
                    provider = new TwitterSessionProvider(context);
                    break;
                // With no class for PHONE, provider stays null and null is cached, so later PHONE
                // calls return null without trying again.
                case PHONE:
                    break;
                default:
                    return null;
            }
            sProviders.put(type, provider);
        }
        return provider;
    }
}
