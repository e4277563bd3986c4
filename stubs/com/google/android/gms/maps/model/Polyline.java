// Stand-in for Google Play services' Polyline (Play services is not available here): a line on the
// map, holding a copy of the options it was added with (later changes to those options, which the
// app reuses, do not reach it). Made by GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private final float mZIndex;
    private final boolean mVisible;
    private final boolean mGeodesic;

    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mWidth = options.mWidth;
        mColor = options.mColor;
        mZIndex = options.mZIndex;
        mVisible = options.mVisible;
        mGeodesic = options.mGeodesic;
    }
}
