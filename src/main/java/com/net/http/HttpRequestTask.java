/*
 * Sends one HTTP GET to scheme, host and path with the given parameters, headers and timeout, with
 * request logging switched off. A RequestResult made per task is handed to the client. Its status
 * is read back only when no response arrives. That status is then passed to the callback, and the
 * callback is told the request finished. When a response does arrive, its body is read and a
 * non-200 code is logged, but the callback is never invoked.
 */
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
    RequestResult result = null;
    private String scheme, host, path;
    private int timeout;
    private com.turbomanage.httpclient.ParameterMap params = null;
    private Map<String, String> headers;
    private ResponseListener callback;
    private ResponseListener.Status status;

    public HttpRequestTask(String scheme, String host, String path, com.turbomanage.httpclient.ParameterMap params, int timeout,
            Map<String, String> headers, ResponseListener callback) {

        this.scheme = scheme;
        this.host = host;
        this.path = path;
        this.timeout = timeout;
        this.params = params;
        this.headers = headers;
        this.callback = callback;
        // Starts as THM_OK and changes only when the GET returns no response.
        this.status = ResponseListener.Status.THM_OK;
        result = new RequestResult(); // collects the error status of the request
    }

    @Override
    public void run() {

        // The base URL holds only scheme and host, because the path and parameters are passed to
        // get() separately.
        String url = scheme + "://" + host;
        com.turbomanage.httpclient.android.AndroidHttpClient client = new com.turbomanage.httpclient.android.AndroidHttpClient(url, result);
        // One timeout value bounds both connecting and reading.
        client.setConnectionTimeout(timeout);
        client.setReadTimeout(timeout);

        // logger that does nothing
        client.setRequestLogger(new com.turbomanage.httpclient.RequestLogger() {
            @Override
            public final void log(String arg0) {
                // nothing
            }

            @Override
            public final void logRequest(HttpURLConnection arg0, Object arg1)
                    throws IOException {
                // nothing
            }

            @Override
            public final boolean isLoggingEnabled() {
                return false;
            }

            @Override
            public final void logResponse(com.turbomanage.httpclient.HttpResponse arg0) {
                // nothing
            }
        });

        // set 'em headers...
        if (headers != null) {
            for (Map.Entry<String, String> pairs : headers.entrySet()) {
                client.addHeader(pairs.getKey(), pairs.getValue());
            }
        }

        // Runs on whatever thread executes this task, and a null response is treated as failure.
        com.turbomanage.httpclient.HttpResponse response = client.get(path, params);

        if (response == null) {

            status = result.status;
            Log.w(TAG, "failed to retrieve from " + host);
            // A null callback means the failure is only logged.
            if (callback != null) {
                callback.setStatus(status);
                callback.finishRequest();
            }
        } else {
            // the body is read but not logged
            response.getBodyAsString();
            // A non-200 code is only logged, so callers learn nothing of it through the callback.
            if (response.getStatus() != 200) {
                Log.w(TAG, "error (" + response.getStatus() + ") status on request to " +
                        scheme + "://" + host);
            }
        } // else
    }
}// HttpRequestTask
