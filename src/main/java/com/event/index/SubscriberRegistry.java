package com.event.index;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the @Produce and @Subscribe methods of a listener. The methods of each class are looked
 * up once and cached; the bindings to the listener are made on every call.
 */
final class SubscriberRegistry {

    private static final Map<Class<?>, Map<Class<?>, Method>> PRODUCERS_CACHE =
            new ConcurrentHashMap<Class<?>, Map<Class<?>, Method>>();

    private static final Map<Class<?>, Map<Class<?>, Set<Method>>> SUBSCRIBERS_CACHE =
            new ConcurrentHashMap<Class<?>, Map<Class<?>, Set<Method>>>();

    private SubscriberRegistry() {
    }

    /**
     * Scans the public methods of the class, inherited ones included. A producer takes no
     * argument and is keyed by its return type; a subscriber takes one argument and is keyed by
     * its type. Any other annotated signature, or a second producer for one type, is rejected.
     */
    private static void loadAnnotatedMethods(Class<?> listenerClass) {
        Map<Class<?>, Set<Method>> subscriberMethods = new HashMap<Class<?>, Set<Method>>();
        Map<Class<?>, Method> producerMethods = new HashMap<Class<?>, Method>();

        for (Method method : listenerClass.getMethods()) {
            if (method.isBridge()) {
                continue;
            }
            if (method.isAnnotationPresent(Subscribe.class)) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != 1) {
                    throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation but requires "
                            + parameterTypes.length + " arguments.  Methods must require a single argument.");
                }
                Class<?> eventType = parameterTypes[0];
                Set<Method> methods = subscriberMethods.get(eventType);
                if (methods == null) {
                    methods = new HashSet<Method>();
                    subscriberMethods.put(eventType, methods);
                }
                methods.add(method);
            } else if (method.isAnnotationPresent(Produce.class)) {
                if (method.getParameterTypes().length != 0) {
                    throw new IllegalArgumentException("Method " + method + " has @Produce annotation but requires "
                            + method.getParameterTypes().length + " arguments.  Methods must require zero arguments.");
                }
                Class<?> eventType = method.getReturnType();
                if (eventType == Void.TYPE) {
                    throw new IllegalArgumentException("Method " + method
                            + " has a return type of void.  Must declare a non-void type.");
                }
                if (producerMethods.containsKey(eventType)) {
                    throw new IllegalArgumentException("Producer for type " + eventType + " has already been registered.");
                }
                producerMethods.put(eventType, method);
            }
        }

        PRODUCERS_CACHE.put(listenerClass, producerMethods);
        SUBSCRIBERS_CACHE.put(listenerClass, subscriberMethods);
    }

    static Map<Class<?>, SubscriberInfo> findSubscriberInfo(Object listener) {
        final Class<?> listenerClass = listener.getClass();
        Map<Class<?>, SubscriberInfo> producersInMethod = new HashMap<Class<?>, SubscriberInfo>();

        Map<Class<?>, Method> methods = PRODUCERS_CACHE.get(listenerClass);
        if (methods == null) {
            loadAnnotatedMethods(listenerClass);
            methods = PRODUCERS_CACHE.get(listenerClass);
        }
        for (Map.Entry<Class<?>, Method> e : methods.entrySet()) {
            producersInMethod.put(e.getKey(), new SubscriberInfo(listener, e.getValue()));
        }
        return producersInMethod;
    }

    static Map<Class<?>, Set<SubscriberMethod>> findSubscriberMethods(Object listener) {
        Class<?> listenerClass = listener.getClass();
        Map<Class<?>, Set<SubscriberMethod>> handlersInMethod = new HashMap<Class<?>, Set<SubscriberMethod>>();

        Map<Class<?>, Set<Method>> methods = SUBSCRIBERS_CACHE.get(listenerClass);
        if (methods == null) {
            loadAnnotatedMethods(listenerClass);
            methods = SUBSCRIBERS_CACHE.get(listenerClass);
        }
        for (Map.Entry<Class<?>, Set<Method>> e : methods.entrySet()) {
            Set<SubscriberMethod> handlers = new HashSet<SubscriberMethod>();
            for (Method m : e.getValue()) {
                handlers.add(new SubscriberMethod(listener, m));
            }
            handlersInMethod.put(e.getKey(), handlers);
        }
        return handlersInMethod;
    }
}
