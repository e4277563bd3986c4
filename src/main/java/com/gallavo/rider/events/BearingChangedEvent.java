/*
 * Carries an azimuth and a tilt as doubles, fixed at construction and read through getters.
 */
package com.gallavo.rider.events;

public class BearingChangedEvent {
    private double mAzimuth;
    private double mTilt;

    public BearingChangedEvent(double azimuth, double tilt) {
        mAzimuth = azimuth;
        mTilt = tilt;
    }

    public double getAzimuth() {
        return mAzimuth;
    }

    public double getTilt() {
        return mTilt;
    }
}
