package com.net.http;

/**
 * Receives the outcome of a profiling request.
 */
public interface ResponseListener {

    enum Status {
        THM_OK,
        THM_Connection_Error,
        THM_HostVerification_Error
    }

    void setStatus(Status status);

    void finishRequest();

    void doProfile();
}
