// Stand-in for Google Play services' Projection (Play services is not available here): converts
// between screen pixels of the map view and the earth with a Web Mercator projection, from a
// snapshot of the camera (target, zoom, bearing; tilt is not drawn) and the view size. At zoom z
// the world is 256dp * 2^z wide.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int mWidth;
    private final int mHeight;
    private final double mCenterX;
    private final double mCenterY;
    private final double mWorldSize;
    private final double mCos;
    private final double mSin;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWidth = width;
        mHeight = height;
        mCenterX = x(camera.target.longitude);
        mCenterY = y(camera.target.latitude);
        mWorldSize = worldSize(camera.zoom, density);
        mCos = Math.cos(Math.toRadians(camera.bearing));
        mSin = Math.sin(Math.toRadians(camera.bearing));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - mWidth / 2.0;
        double sy = point.y - mHeight / 2.0;
        // Undo the bearing, which turns the map so that the camera's heading points up.
        double dx = sx * mCos - sy * mSin;
        double dy = sx * mSin + sy * mCos;
        double y = Math.max(0.0, Math.min(1.0, mCenterY + dy / mWorldSize));
        return new LatLng(latitude(y), longitude(mCenterX + dx / mWorldSize));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - mCenterX;
        // The shorter way round the world.
        if (dx > 0.5) dx -= 1.0;
        if (dx < -0.5) dx += 1.0;
        dx *= mWorldSize;
        double dy = (y(location.latitude) - mCenterY) * mWorldSize;
        return new Point((int) Math.round(mWidth / 2.0 + dx * mCos + dy * mSin),
                (int) Math.round(mHeight / 2.0 - dx * mSin + dy * mCos));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
        LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Mercator x in [0, 1) from west to east. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Mercator y in [0, 1] from north to south. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }
}
