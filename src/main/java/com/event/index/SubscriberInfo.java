package com.event.index;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A producer method bound to its target. Once invalidated it no longer produces events.
 */
class SubscriberInfo {

    final Object target;
    private final Method method;
    private final int hashCode;
    private boolean valid = true;

    SubscriberInfo(Object target, Method method) {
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
     * Calls the producer and returns its event. Throws IllegalStateException once invalidated.
     */
    public Object produceEvent() throws InvocationTargetException {
        if (!valid) {
            throw new IllegalStateException(method + " has been invalidated and can no longer produce events.");
        }
        try {
            return method.invoke(target);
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
        final SubscriberInfo other = (SubscriberInfo) obj;
        return method.equals(other.method) && target == other.target;
    }
}
