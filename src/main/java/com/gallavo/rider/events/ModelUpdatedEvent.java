/*
 * Carries any model as a plain Object, so receivers must cast getModel themselves.
 */
package com.gallavo.rider.events;

public class ModelUpdatedEvent {
    private Object mData;

    public ModelUpdatedEvent(Object obj) {
        mData = obj;
    }

    public Object getModel() {
        return mData;
    }
}
