// Stand-in for Urban Airship 5.x's actions Situation (the SDK is not served): why an action runs.
package com.urbanairship.actions;

public enum Situation {
    MANUAL_INVOCATION
}
