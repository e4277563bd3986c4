/*
 * Describes one start/end selection step: an Action, a follow-up Action, a map position, an
 * address string and an optional calendar Event. The two shorter constructors delegate to the
 * five-argument one with a null Event. The shortest constructor also reuses the action as its own
 * next action. Action overrides toString to return text equal to each constant's name.
 */
package com.gallavo.rider.events;

import com.google.android.gms.maps.model.LatLng;
import com.gallavo.rider.fragments.CalendarEventsFragment;

public class StartEndSelectedEvent {
    public static enum Action {
        START_SET, END_SET, START_REMOVED, END_REMOVED, FIND_RIDES;

		/**
		 * Each case yields the constant's own name, so the result matches name(); a constant
		 * without a case here would yield null.
		 */
		@Override
		public String toString() {
			String s = null;
			switch(this) {
				case START_SET :
					s = "START_SET";
					break;
				case END_SET :
					s = "END_SET";
					break;
				case START_REMOVED :
					s = "START_REMOVED";
					break;
				case END_REMOVED :
					s = "END_REMOVED";
					break;
				case FIND_RIDES:
					s = "FIND_RIDES";	
			}	
			return s;
		}
    }

    private Action mAction;
	private Action mNextAction;
    private LatLng mPosition;
    private String mAddress;
    private CalendarEventsFragment.Event mEvent;

    public StartEndSelectedEvent(Action action, LatLng position, String address) {
        // With no separate next action given, the action doubles as its own next action, e.g.
        // START_SET makes both getAction and getNextAction return START_SET.
        this(action, action, position, address, null);
    }

    public StartEndSelectedEvent(Action action, Action nextAction, LatLng position, String address) {
        this(action, nextAction, position, address, null);
    }

    /**
     * Only this constructor sets the Event; the others pass null.
     */
    public StartEndSelectedEvent(Action action, Action nextAction, LatLng position, String address, CalendarEventsFragment.Event event) {
        mAction = action;
		mNextAction = nextAction;
        mPosition = position;
        mAddress = address;
        mEvent = event;
    }

    public CalendarEventsFragment.Event getEvent() {
        return mEvent;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public Action getAction() {
        return mAction;
    }
	
	public Action getNextAction() {
		return mNextAction;
	}

    public String getAddress() {
        return mAddress;
    }
}
