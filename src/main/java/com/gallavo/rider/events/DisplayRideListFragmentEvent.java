/*
 * Carries an optional CalendarEventsFragment.Event; the no-argument constructor leaves it null, so
 * receivers must check getEvent for null.
 */
package com.gallavo.rider.events;

import com.gallavo.rider.fragments.CalendarEventsFragment;

public class DisplayRideListFragmentEvent {
    private CalendarEventsFragment.Event mEvent;

    public DisplayRideListFragmentEvent() {
        this(null);
    }

    public DisplayRideListFragmentEvent(CalendarEventsFragment.Event event) {
        mEvent = event;
    }

    public CalendarEventsFragment.Event getEvent() {
        return mEvent;
    }
}
