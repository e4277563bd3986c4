package com.gallavo.auth;

import android.app.Activity;

import com.gallavo.auth.providers.FacebookSessionProvider;
import com.gallavo.auth.providers.GoogleOAuth2SessionProvider;
import com.gallavo.auth.providers.TwitterSessionProvider;

import java.util.HashMap;

/**
 * Caches one provider per type for the whole process. Later calls return the cached instance and
 * ignore the context.
 */
public class SessionProviderFactory {

    private static final HashMap<AuthProviderType, SessionProvider> sProviders = new HashMap<>();

    public static SessionProvider getProvider(Activity context, AuthProviderType type) {
        SessionProvider provider = sProviders.get(type);
        // With a null context or type, whatever is cached is returned, which is null for an
        // uncached type.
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
                // PHONE builds no provider, so getProvider returns null for it.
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
