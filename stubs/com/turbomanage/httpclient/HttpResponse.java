// Stand-in for basic-http-client's HttpResponse (the library is not served): the status and
// body of a finished request.
package com.turbomanage.httpclient;

import java.nio.charset.Charset;

public class HttpResponse {

    private final int mStatus;
    private final byte[] mBody;

    public HttpResponse(int status, byte[] body) {
        mStatus = status;
        mBody = body;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getBodyAsString() {
        return mBody == null ? null : new String(mBody, Charset.forName("UTF-8"));
    }
}
