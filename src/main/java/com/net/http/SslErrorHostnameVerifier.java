package com.net.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SslErrorHostnameVerifier implements HostnameVerifier {

    private RequestResult handler = null;

    /**
     * Takes the RequestResult that records a failed hostname check.
     */
    public SslErrorHostnameVerifier(RequestResult requResult) {
        handler = requResult;
    }

    /**
     * Delegates to the default hostname verifier and flags the handler when
     * the host is rejected.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The default verifier is fetched on every call, so a later change to the
        // HttpsURLConnection default applies here too.
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        boolean result = true;

        if (!hv.verify(hostname, session)) {
            // The flag marks a hostname mismatch for the caller; a null handler fails here only
            // when a host is rejected.
            handler.hostVerificationFailed = true;
            result = false;
        }

        return result;
    }
}
