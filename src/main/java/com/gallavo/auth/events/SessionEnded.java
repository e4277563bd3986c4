/*
 * Carries no data; the type alone signals that a session has ended.
 */
package com.gallavo.auth.events;

public class SessionEnded {
}
