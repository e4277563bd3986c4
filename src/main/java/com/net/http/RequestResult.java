package com.net.http;

import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpResponse;

/**
 * Request handler that records why a request failed. status stays THM_OK until onError runs.
 */
public class RequestResult extends BasicRequestHandler {

    public ResponseListener.Status status = ResponseListener.Status.THM_OK;
    /**
     * Set by SslErrorHostnameVerifier when the server's hostname is rejected.
     */
    public boolean hostVerificationFailed = false;

    public RequestResult() {
    }

    @Override
    public boolean onError(HttpResponse res, Exception e) {
        status = hostVerificationFailed ? ResponseListener.Status.THM_HostVerification_Error
                : ResponseListener.Status.THM_Connection_Error;
        return super.onError(res, e);
    }
}
