/*
 * Looks up, per class of a listener, either the listener's subscriber info or its set of
 * subscriber methods. The shared default instance keeps no state and forwards both lookups to the
 * static SubscriberRegistry methods.
 */
package com.event.index;

import java.util.Map;
import java.util.Set;

interface SubscriberIndex {

    SubscriberIndex DEFAULT_INDEX = new SubscriberIndex() {

        @Override
        public Map<Class<?>, SubscriberInfo> findSubscriberInfo(final Object listener) {
            return SubscriberRegistry.findSubscriberInfo(listener);
        }

        @Override
        public Map<Class<?>, Set<SubscriberMethod>> findSubscriberMethods(final Object listener) {
            return SubscriberRegistry.findSubscriberMethods(listener);
        }
    };

    public Map<Class<?>, SubscriberInfo> findSubscriberInfo(Object subscriber);

    public Map<Class<?>, Set<SubscriberMethod>> findSubscriberMethods(Object subscriber);
}
