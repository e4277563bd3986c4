/*
 * Carries no data at all; the event's type alone is the message.
 */
package com.gallavo.rider.events;

public class DataRequestEvent {
}
