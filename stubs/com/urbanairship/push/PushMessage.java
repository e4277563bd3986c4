// Stand-in for Urban Airship 5.x's PushMessage (the SDK is not served): a push payload read
// from the extras of a push broadcast.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle mPushBundle;

    public PushMessage(Bundle pushBundle) {
        mPushBundle = pushBundle == null ? new Bundle() : pushBundle;
    }

    public String getAlert() {
        return mPushBundle.getString(EXTRA_ALERT);
    }

    @Override
    public String toString() {
        return mPushBundle.toString();
    }
}
