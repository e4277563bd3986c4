/*
 * Carries no data; receiving the event is the whole signal.
 */
package com.gallavo.rider.events;

public class MarkersAvailableEvent {
}
