// Stand-in for Urban Airship 5.x's ActionCompletionCallback (the SDK is not served).
package com.urbanairship.actions;

public interface ActionCompletionCallback {
    void onFinish(ActionResult result);
}
