/*
 * Holds the travel mode, duration and distance for one graph edge; printing it shows only the
 * mode.
 */
package com.gallavo.model.trip;

import com.gallavo.rider.data.TransportMode;

public class EdgeValue {

	public TransportMode mode;
	public double duration;
	public double distance;

	public EdgeValue(TransportMode mode, double duration, double distance) {
		this.mode = mode;
		this.duration = duration;
		this.distance = distance;
	}

	@Override
	public String toString() {
		return mode.toString();
	}

}
