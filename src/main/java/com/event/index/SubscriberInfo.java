package com.event.index;

import java.lang.reflect.Method;

/**
 * A producer method bound to its target.
 */
class SubscriberInfo {

    final Object target;
    final Method method;

    SubscriberInfo(Object target, Method method) {
        this.target = target;
        this.method = method;
    }
}
