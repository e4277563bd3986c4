// Stand-in for Google Play services' CameraUpdate (Play services is not available here): a camera
// move made by CameraUpdateFactory, which GoogleMap turns into a new CameraPosition against the
// current one and the map size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    /** Exactly one of position, target (with zoom) or bounds is given; width 0 means the map's size. */
    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        mPosition = position;
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
        if (mPosition != null) {
            return mPosition;
        }
        if (mTarget != null) {
            // Bearing and tilt stay as they are.
            return new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
        }
        int width = mWidth > 0 ? mWidth : mapWidth;
        int height = mWidth > 0 ? mHeight : mapHeight;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        // Fits the bounds into the box less the padding, north up and untilted.
        double west = Projection.x(mBounds.southwest.longitude);
        double spanX = Projection.x(mBounds.northeast.longitude) - west;
        if (spanX < 0) spanX += 1.0;
        double north = Projection.y(mBounds.northeast.latitude);
        double spanY = Projection.y(mBounds.southwest.latitude) - north;
        double tile = Projection.worldSize(0, density);
        double zoomX = Math.log(Math.max(1, width - 2 * mPadding) / (tile * spanX)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height - 2 * mPadding) / (tile * spanY)) / Math.log(2);
        LatLng center = new LatLng(Projection.latitude(north + spanY / 2), Projection.longitude(west + spanX / 2));
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0.0f, 0.0f);
    }
}
