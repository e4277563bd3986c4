/*
 * Holds an event together with the source object it came from.
 */
package com.event.index;

public class EventPair {
    public final Object source;
    public final Object event;

    public EventPair(final Object source, final Object event) {
        this.source = source;
        this.event = event;
    }
}
