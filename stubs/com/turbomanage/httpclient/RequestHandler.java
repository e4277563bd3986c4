// Stand-in for basic-http-client's RequestHandler (the library is not served): told when a
// request fails.
package com.turbomanage.httpclient;

public interface RequestHandler {

    /**
     * Called when a request fails; res is null when no response was read. Returns true if the
     * error was handled.
     */
    boolean onError(HttpResponse res, Exception e);
}
