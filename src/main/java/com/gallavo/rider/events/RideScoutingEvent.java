/*
 * Reports one of three scouting states, STARTED, ENDED or CANCELED, fixed at construction.
 */
package com.gallavo.rider.events;

public class RideScoutingEvent {
    public static enum State {
        STARTED, ENDED, CANCELED;
    }

    private State mState;

    public RideScoutingEvent(State state) {
        mState = state;
    }

    public State getState() {
        return mState;
    }
}
