package com.event.index;

import java.lang.reflect.Method;

/**
 * A one-argument subscriber method bound to its target.
 */
class SubscriberMethod {

    final Object target;
    final Method method;

    SubscriberMethod(Object target, Method method) {
        this.target = target;
        this.method = method;
    }
}
