// Stand-in for basic-http-client's AndroidHttpClient (the library is not served): a small
// HttpURLConnection client that sends GET requests under a base URL with its headers.
package com.turbomanage.httpclient.android;

import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.RequestHandler;
import com.turbomanage.httpclient.RequestLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only GET requests can be sent with this stub, while the library's client also offers post, put
 * and delete.
 */
public class AndroidHttpClient {

    private final String mBaseUrl;
    private final RequestHandler mRequestHandler;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private RequestLogger mRequestLogger;
    private int mConnectionTimeout;
    private int mReadTimeout;

    public AndroidHttpClient(String baseUrl, RequestHandler requestHandler) {
        mBaseUrl = baseUrl;
        mRequestHandler = requestHandler;
    }

    public void setConnectionTimeout(int milliseconds) {
        mConnectionTimeout = milliseconds;
    }

    public void setReadTimeout(int milliseconds) {
        mReadTimeout = milliseconds;
    }

    public void setRequestLogger(RequestLogger logger) {
        mRequestLogger = logger;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    /**
     * GETs base URL + path, with the params as query string. An error status still gives a
     * response; when none can be read, the handler's onError is called and null is returned.
     */
    public HttpResponse get(String path, ParameterMap params) {
        String url = mBaseUrl + (path == null ? "" : path);
        if (params != null && !params.isEmpty()) {
            url += "?" + params.urlEncode();
        }
        HttpURLConnection uc = null;
        HttpResponse response = null;
        try {
            uc = (HttpURLConnection) new URL(url).openConnection();
            uc.setConnectTimeout(mConnectionTimeout);
            uc.setReadTimeout(mReadTimeout);
            uc.setRequestMethod("GET");
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                uc.addRequestProperty(header.getKey(), header.getValue());
            }
            if (mRequestLogger != null && mRequestLogger.isLoggingEnabled()) {
                mRequestLogger.logRequest(uc, null);
            }
            int status = uc.getResponseCode();
            InputStream in = status >= 400 ? uc.getErrorStream() : uc.getInputStream();
            response = new HttpResponse(status, in == null ? null : readFully(in));
        } catch (IOException e) {
            mRequestHandler.onError(null, e);
        } finally {
            if (mRequestLogger != null && mRequestLogger.isLoggingEnabled()) {
                mRequestLogger.logResponse(response);
            }
            if (uc != null) {
                uc.disconnect();
            }
        }
        return response;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
