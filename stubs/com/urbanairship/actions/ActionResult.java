// Stand-in for Urban Airship 5.x's ActionResult (the SDK is not served): how an action run ended.
package com.urbanairship.actions;

public class ActionResult {

    public enum Status {
        COMPLETED,
        REJECTED_ARGUMENTS,
        ACTION_NOT_FOUND
    }

    private final Status mStatus;

    ActionResult(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
