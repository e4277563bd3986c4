package com.net.http;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Runnable that sends a single HTTP request with the given headers and
 * parameters and reports a failed request to the callback.
 */
class HttpRequestTask implements Runnable {

    static final String TAG = HttpRequestTask.class.getName();
    /**
     * Passed to the client so it can record the failure status, which run reads back after a null
     * response.
     */
    RequestResult result = null;
    private String scheme, host, path;
    private int timeout;
    private com.e.a.k params = null;
    private Map<String, String> headers;
    private ResponseListener callback;
    private ResponseListener.Status status;

    public HttpRequestTask(String scheme, String host, String path, com.e.a.k params, int timeout,
            Map<String, String> headers, ResponseListener callback) {

        this.scheme = scheme;
        this.host = host;
        this.path = path;
        this.timeout = timeout;
        this.params = params;
        this.headers = headers;
        this.callback = callback;
        this.status = ResponseListener.Status.THM_OK;
        result = new RequestResult(); // collects the error status of the request
    }

    @Override
    public void run() {

        // Only scheme and host form the base URL; path is given to the request call below.
        String url = scheme + "://" + host;
        com.e.a.a.a_2 client = new com.e.a.a.a_2(url, result);
        client.a(timeout);
        client.b(timeout);

        // logger that does nothing
        client.a(new com.e.a.m() {
            @Override
            public final void a(String arg0) {
                // nothing
            }

            @Override
            public final void a(HttpURLConnection arg0, Object arg1)
                    throws IOException {
                // nothing
            }

            @Override
            public final boolean a() {
                return false;
            }

            @Override
            public final void a(com.e.a.j arg0) {
                // nothing
            }
        });

        // set 'em headers...
        if (headers != null) {
            // Headers are added in the map's iteration order; a null map sends none.
            for (Map.Entry<String, String> pairs : headers.entrySet()) {
                client.a(pairs.getKey(), pairs.getValue());
            }
        }

        com.e.a.j response = client.a(path, params);

        if (response == null) {

            // Status stays THM_OK unless the response is null; only then is it copied from result.
            status = result.status;
            Log.w(TAG, "failed to retrieve from " + host);
            // The callback is notified only on failure; a non-null response never calls
            // finishRequest.
            if (callback != null) {
                callback.setStatus(status);
                callback.finishRequest();
            }
        } else {
            // the body is read but not logged
            response.b();
            // A non-200 code is only logged; status and callback are left unchanged.
            if (response.a() != 200) {
                Log.w(TAG, "error (" + response.a() + ") status on request to " +
                        scheme + "://" + host);
            }
        } // else
    }
}// HttpRequestTask
