/*
 * Groups markers from one provider that lie near each other, so they can be drawn as a single map
 * pin. Each add accepts a marker only if it belongs to the same provider and lies within the
 * radius of the group's current center. After each accepted add, the center is recomputed from all
 * members. getPosition and filter then re-check members against that moved center. getIcon renders
 * the provider's map icon once and caches it, with a count badge when the group holds more than
 * one marker.
 */
package com.gallavo.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.gallavo.util.Utils;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;

public class MarkerCollection {

    private Provider mProvider;
    private ArrayList<MapMarker> mList;
    private LatLng mCenter;
    private Bitmap mBitmap;

    private double mRadius;

    public MarkerCollection(Provider aProvider, double aRadius) {
        mProvider = aProvider;
        mList = new ArrayList<MapMarker>();
        mRadius = aRadius;
    }

    public boolean add(MapMarker aMarker) {
        boolean added = false;

        // Provider.equals compares provider ids, so markers whose provider is null or has a
        // different id are rejected.
        if (mProvider.equals(aMarker.getProvider())) {
            if (mList.size() == 0) {
                mList.add(aMarker);
                added = true;
            }
            else if (Utils.haversine(mCenter, aMarker.getPosition()) < mRadius) {
                // A duplicate (same markerId) is not stored twice but still reports true, so
                // callers treat it as placed in this group.
                if (!mList.contains(aMarker)) {
                    mList.add(aMarker);
                }
                added = true;
            }

            if (added) {
                // Moving the center can push earlier members outside the radius, which is why
                // filter re-checks them rather than trusting the list.
                findCenter();
            }
        }
        return added;
    }


    public LatLng getPosition() {
        // Averages the coordinates of the members still within the radius. If none are, the list
        // size is 0 and both coordinates come out NaN.
        ArrayList<MapMarker> list = filter();
        double lat = 0;
        double lng = 0;
        for (MapMarker marker : list) {
            LatLng position = marker.getPosition();
            lat += position.latitude;
            lng += position.longitude;
        }
        return new LatLng(lat / list.size(), lng / list.size());
    }

    public ArrayList<MapMarker> filter() {
        ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
        for (MapMarker marker : mList) {
            if (Utils.haversine(mCenter, marker.getPosition()) < mRadius) {
                markers.add(marker);
            }
        }
        return markers;
    }

    public boolean contains(MapMarker aMarker) {
        return mList.contains(aMarker);
    }

    public MapMarker getMarker(int aIdx) {
        return aIdx >= 0 && aIdx < mList.size() ? mList.get(aIdx) : null;
    }

    /**
     * Uses the center of the bounding box of all members, not their mean, so one far member shifts
     * it as much as many close ones.
     */
    private void findCenter() {
        LatLngBounds.Builder aBuilder = new LatLngBounds.Builder();
        for (MapMarker marker : mList) {
            aBuilder.include(marker.getPosition());
        }
        mCenter = aBuilder.build().getCenter();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(mProvider)
                .append(", ")
                .append(mCenter)
                .append(", ")
                .append(mRadius)
                .append(", ")
                .append(mList)
                .append("\n")
                .toString();
    }


    public Bitmap getIcon(Context aContext) {
        // Once built, the bitmap is reused, so the badge keeps the count from the first call. A
        // null provider icon leaves mBitmap null, and the next call tries again.
        if (mBitmap != null) return mBitmap;
        mBitmap = mProvider.mapIcon;
        if (mBitmap != null && mList.size() > 1) {
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();
            DisplayMetrics dm = aContext.getResources().getDisplayMetrics();

            Bitmap bm = Bitmap.createBitmap(width, height, mBitmap.getConfig());
            Canvas canvas = new Canvas(bm);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(mBitmap, 0, 0, paint);

            paint.setTextSize(10 * dm.density);
            paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
            final Rect rBounds = new Rect();

            String text = String.valueOf(mList.size());
            paint.getTextBounds(text, 0, text.length(), rBounds);
            // Places the badge near the top right. With density 2 and a text 14 px tall, x = width
            // - 4 - 14 and the circle radius is 14 px.
            float x = width - 2 * dm.density - rBounds.height();
            float y = rBounds.centerY() + rBounds.height() + 6 * dm.density;

            // draw outline
            paint.setColor(aContext.getResources().getColor(R.color.white));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, rBounds.height(), paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(aContext.getResources().getColor(R.color.red));
            canvas.drawCircle(x, y, rBounds.height(), paint);

            // draw out number
            x -= rBounds.width() / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setColor(aContext.getResources().getColor(R.color.red));
            canvas.drawText(text, x, rBounds.height() + 6 * dm.density, paint);
            mBitmap = bm;
        }
        return mBitmap;
    }


}
