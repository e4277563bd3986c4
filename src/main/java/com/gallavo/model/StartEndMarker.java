/*
 * Builds the trip's start and end markers through MapMarker's factory methods, with the ids
 * "start" and "end"; isStart and isEnd test that id, and the transport mode is always walking.
 */
package com.gallavo.model;

import com.gallavo.rider.data.TransportMode;
import com.ridescoutapp.android.gallavo.R;

class StartEndMarker extends MapMarker {
    StartEndMarker(String aType) {
        setMarkerId(aType);
    }

    @Override
    public boolean isStart() {
        return "start".equals(markerId);
    }

    @Override
    public boolean isEnd() {
        return "end".equals(markerId);
    }

    @Override
    public TransportMode getTransportMode() {
        return TransportMode.WALKING;
    }

    @Override
    public int getIcon() {
        return "start".equals(type) ? R.drawable.ic_start_marker : "end".equals(type) ? R.drawable.ic_end_marker : 0;
    }
}
