// Stand-in for Urban Airship 5.x's ActionArguments (the SDK is not served): the situation and
// value an action runs with.
package com.urbanairship.actions;

public class ActionArguments {

    private final Situation mSituation;
    private final Object mValue;

    public ActionArguments(Situation situation, Object value) {
        mSituation = situation;
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }
}
