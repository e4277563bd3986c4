// Stand-in for basic-http-client's BasicRequestHandler (the library is not served): a
// RequestHandler that logs failures.
package com.turbomanage.httpclient;

import android.util.Log;

public abstract class BasicRequestHandler implements RequestHandler {

    @Override
    public boolean onError(HttpResponse res, Exception e) {
        Log.w("BasicRequestHandler", "request failed", e);
        return true;
    }
}
