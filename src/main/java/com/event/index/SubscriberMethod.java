package com.event.index;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A one-argument subscriber method bound to its target. Once invalidated it no longer receives
 * events.
 */
class SubscriberMethod {

    private final Object target;
    private final Method method;
    private final int hashCode;
    private boolean valid = true;

    SubscriberMethod(Object target, Method method) {
        this.target = target;
        this.method = method;
        method.setAccessible(true);
        hashCode = (31 + method.hashCode()) * 31 + target.hashCode();
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }

    /**
     * Delivers event to the method. Throws IllegalStateException once invalidated.
     */
    public void handleEvent(Object event) throws InvocationTargetException {
        if (!valid) {
            throw new IllegalStateException(method + " has been invalidated and can no longer handle events.");
        }
        try {
            method.invoke(target, event);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e;
        }
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    /**
     * Equal when the same method is bound to the same target instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final SubscriberMethod other = (SubscriberMethod) obj;
        return method.equals(other.method) && target == other.target;
    }
}
