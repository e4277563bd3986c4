/*
 * Base for map renderers, holding the map, context, a Handler bound to the constructing thread's
 * Looper, and a focus flag. getMidpoint finds the segment where half the polyline's haversine
 * length is reached and returns the great-circle midpoint of that segment, computed by midpoint.
 */
package com.gallavo.rider.ui.map;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.gallavo.util.Utils;

import java.util.Iterator;
import java.util.List;

/**
 * Base renderer class.
 */
public abstract class BaseRenderer implements Renderer {
    protected GoogleMap mMap;
    protected Context mContext;
    protected Handler mHandler;
    protected boolean mHasFocus;

    public BaseRenderer(Context context, GoogleMap map) {
        mContext = context;
        mMap = map;
        mHandler = new Handler();
    }

    @Override
    public void setFocus(boolean value) {
        mHasFocus = value;
    }

    @Override
    public boolean hasFocus() {
        return mHasFocus;
    }

    /**
     * Two passes: sum segment lengths, then subtract them until half is used up. Example: segments
     * 2 and 6 give total 8, half 4; the first leaves 2, the second gives -4, so the midpoint of
     * the second segment is returned, not the exact point along it. One point returns itself; an
     * empty list returns null.
     */
    protected LatLng getMidpoint(List<LatLng> points) {
        // first get the total distance
        double distance = 0;
        LatLng prev = null;
        Iterator<LatLng> iter = points.iterator();
        while (iter.hasNext()) {
            LatLng latLng = iter.next();
            if (prev != null) {
                distance += Utils.haversine(prev.latitude, prev.longitude,
                        latLng.latitude, latLng.longitude);
            }
            prev = latLng;
        }
        // walk to the half way point along the path.
        distance = distance / 2;
        prev = null;
        iter = points.iterator();
        while (iter.hasNext()) {
            LatLng latLng = iter.next();
            if (prev != null) {
                double d =
                        Utils.haversine(prev.latitude, prev.longitude,
                                latLng.latitude, latLng.longitude);
                distance = distance - d;
                if (distance <= 0) {
                    return midpoint(prev, latLng);
                }
            }
            prev = latLng;
        }
        // Reached only if the walk never brings the remainder to zero or below.
        if (points.size() > 2) {
            return points.get(points.size() / 2);
        } else if (points.size() > 0) {
            return points.get(0);
        }
        return null;
    }

    protected LatLng midpoint(LatLng a, LatLng b) {
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double lon1 = Math.toRadians(a.longitude);

        // Bx and By are the second point's position projected onto the first point's meridian
        // plane, used in the spherical midpoint formula.
        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.toDegrees(Math.atan2(Math.sin(lat1) + Math.sin(lat2),
                Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By)));
        double lon3 = Math.toDegrees(lon1 + Math.atan2(By, Math.cos(lat1) + Bx));
        return new LatLng(lat3, lon3);
    }
}
