// Stand-in for basic-http-client's RequestLogger (the library is not served).
package com.turbomanage.httpclient;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface RequestLogger {

    boolean isLoggingEnabled();

    void log(String msg);

    void logRequest(HttpURLConnection urlConnection, Object content) throws IOException;

    void logResponse(HttpResponse httpResponse);
}
