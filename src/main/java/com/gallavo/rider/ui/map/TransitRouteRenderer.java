/*
 * Draws transit routes on a Google map as a colored polyline, name-label markers along the line
 * and stop markers, and turns marker taps into highlighting one route. Routes are registered with
 * add and kept in a map keyed by Route; render wipes the whole map and redraws every registered
 * route at the current camera zoom. Each RouteRendererData builds its polyline, bounds, stop
 * options and label bitmaps once in its constructor, then creates fresh Marker objects on every
 * render. onMarkerTapped matches a tapped marker against those latest markers. IconGenerator draws
 * a layout off-screen into label bitmaps, optionally turned in quarter turns.
 */
package com.gallavo.rider.ui.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Marker;
import com.gallavo.model.Provider;
import com.gallavo.model.transit.Route;
import com.gallavo.model.transit.RouteData;
import com.gallavo.model.transit.Transit;
import com.gallavo.util.RotationLayout;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TransitRouteRenderer extends BaseRenderer {

    private static final String TAG = TransitRouteRenderer.class.getSimpleName();
    private static final int POLYLINE_WIDTH = 11;
    /**
     * Upper bound on label markers per route; the route's points are cut into this many equal runs
     * and one label is placed in each run.
     */
    private static final int NUM_LABELS = 5;

    /**
     * Keyed by Route, so lookups depend on Route's equals and hashCode.
     */
    private HashMap<Route, RouteRendererData> mRoutes = new HashMap<Route, RouteRendererData>();

    public TransitRouteRenderer(Context context, GoogleMap map) {
        super(context, map);
    }

    /**
     * When the route is already registered, the given transit and data are ignored and only its
     * visibility is reset to VISIBLE.
     */
    public void add(Transit transit, Route route, RouteData data) {
        RouteRendererData rrd = mRoutes.get(route);
        if (rrd == null) {
            rrd = new RouteRendererData(transit, route, data);
            mRoutes.put(route, rrd);
        } else {
            rrd.setVisibility(Visibility.VISIBLE);
        }
    }

    @Override
    public void clear() {
        mRoutes.clear();
    }

    @Override
    public void render() {
        // With no routes the map is left as it is, so content drawn by others is not cleared.
        if (mRoutes.size() == 0) return;
        CameraPosition position = mMap.getCameraPosition();
        // GoogleMap.clear removes every marker and polyline on the map, so all routes must be
        // redrawn below; the zoom read just before decides how many labels and stops each route
        // draws.
        mMap.clear();
        mMap.setTrafficEnabled(false);
        for(RouteRendererData routeData : mRoutes.values()) {
            routeData.render(mMap, position.zoom);
        }
    }

    /**
     * A label tap makes its route SELECTED and every other route UNSELECTED, fits the camera to
     * that route's bounds with 4 px padding, and returns true. A stop tap zooms in to 14 if the
     * camera is further out and returns false. Any other tap resets all routes to VISIBLE but
     * redraws nothing, so that change only shows at the next render.
     */
    public boolean onMarkerTapped(Marker marker) {
        CameraUpdate update = null;
        boolean result = false;
        if (isLabel(marker)) {
            LatLngBounds bounds = null;
            for(RouteRendererData routeData : mRoutes.values()) {
                boolean hasMarker = routeData.hasMarker(marker);
                if (hasMarker) bounds = routeData.mBounds;
                routeData.setVisibility(hasMarker ? Visibility.SELECTED : Visibility.UNSELECTED);
            }
            if (bounds != null) {
                update = CameraUpdateFactory.newLatLngBounds(bounds, 4);
                result = true;
            }
        } else if (isStop(marker)) {
            // zoom in
            CameraPosition position = mMap.getCameraPosition();
            // 14 is the zoom at which render draws every stop of a route.
            if (position.zoom < 14.0f) {
                update = CameraUpdateFactory.newLatLngZoom(position.target, 14.0f);
            }
        } else {
            for(RouteRendererData routeData : mRoutes.values()) {
                routeData.setVisibility(Visibility.VISIBLE);
            }
        }
        if (update != null) {
            // Redrawn before the animation starts, so the stop density still follows the old zoom
            // until the next render; render also replaces every Marker, so the tapped marker no
            // longer exists afterwards.
            render();
            mMap.animateCamera(update);
        }
        return result;
    }

    /**
     * Only markers from the most recent render can match, because render replaces the marker
     * lists.
     */
    boolean isLabel(Marker marker) {
        for(RouteRendererData routeData : mRoutes.values()) {
            if (routeData.hasMarker(marker)) return true;
        }
        return false;
    }

    boolean isStop(Marker marker) {
        for(RouteRendererData routeData : mRoutes.values()) {
            if (routeData.isStop(marker)) return true;
        }
        return false;
    }

    public boolean hasRoutes() {
        return mRoutes.size() > 0;
    }

    /**
     * Inflates the transit_label layout once and reuses that one view for every icon, so each icon
     * must be fully drawn before the next one is started.
     */
    class IconGenerator {

        private final Context mContext;
        private float mAnchorU;
        private float mAnchorV;
        private RotationLayout mRotationLayout;
        private ViewGroup mContainer;
        private TextView mTextView;
        private int mRotation;

        @SuppressLint("InflateParams")
        public IconGenerator(Context context) {
            // Default anchor is the horizontal center of the bottom edge.
            mAnchorU = 0.5f;
            mAnchorV = 1.0f;
            mContext = context;
            // Inflated without a parent; the view is never attached to a window and is only
            // measured, laid out and drawn by hand in makeIcon.
            mContainer = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.transit_label, null);
            mRotationLayout = (RotationLayout) mContainer.getChildAt(0);
            mTextView = (TextView) mRotationLayout.findViewById(R.id.label_text);
        }

        public Bitmap makeIcon(String text, int color, Bitmap image) {
            if (mTextView != null) {
                mTextView.setText(text);
            }
            // Eight values give the x and y radius of each of the four corners, 24 px each.
            float[] radius = new float[] { 24, 24, 24, 24, 24, 24, 24, 24 };
            ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radius, null, radius));
            shape.getPaint().setColor(color);
            mContainer.setBackgroundDrawable(shape);

            // A white rounded shape behind the text, drawn over the container that carries the
            // route color.
            ShapeDrawable shape1 = new ShapeDrawable(new RoundRectShape(radius, null, radius));
            shape1.getPaint().setColor(0xFFFFFFFF);
            mTextView.setBackgroundDrawable(shape1);

            // The image is scaled to 32 by 32 px and placed left of the text. When image is null
            // nothing is set, so a drawable from an earlier call stays on the text view.
            if (image != null) {
                BitmapDrawable bmd = new BitmapDrawable(mContext.getResources(),
                        Bitmap.createScaledBitmap(image, 32, 32, false));
                mTextView.setCompoundDrawablesWithIntrinsicBounds(bmd, null, null, null);
            }

            return makeIcon();
        }

        public Bitmap makeIcon() {
            // UNSPECIFIED lets the container take its natural wrap-content size.
            int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Measuring with UNSPECIFIED and then laying out at the measured size must happen
            // before draw, or the views have no size.
            mContainer.measure(measureSpec, measureSpec);

            int measuredWidth = mContainer.getMeasuredWidth();
            int measuredHeight = mContainer.getMeasuredHeight();

            mContainer.layout(0, 0, measuredWidth, measuredHeight);

            // At 90 or 270 degrees width and height swap so the turned content fits: a 120 by 40
            // label becomes a 40 by 120 bitmap.
            if (mRotation == 1 || mRotation == 3)  {
                int t = measuredHeight;
                measuredHeight = measuredWidth;
                measuredWidth = t;
            }

            Bitmap r = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
            r.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(r);
            if (mRotation != 0) {
                if (mRotation == 1) {
                    // After the swap measuredWidth holds the content's height; translating by it
                    // and turning 90 degrees clockwise maps a content point (x, y) to (40 - y, x)
                    // in the 40 by 120 example.
                    canvas.translate(measuredWidth, 0.0f);
                    canvas.rotate(90.0f);
                } else if (mRotation == 2) {
                    // 180 degrees needs no swap; it is turned about the bitmap's center.
                    canvas.rotate(180.0f, measuredWidth / 2, measuredHeight / 2);
                } else {
                    // 270 degrees maps (x, y) to (y, 120 - x) in the 40 by 120 example.
                    canvas.translate(0.0f, measuredHeight);
                    canvas.rotate(270.0f);
                }
            }
            mContainer.draw(canvas);
            return r;
        }

        public void setContentRotation(int degrees) {
            mRotationLayout.setViewRotation(degrees);
        }

        public void setRotation(int degrees) {
            // Stores whole quarter turns: -90 gives 3, 450 gives 1, and 100 truncates to 1. Values
            // below -360 leave a negative count, which rotateAnchor rejects by throwing.
            mRotation = ((degrees + 360) % 360) / 90;
        }

        public float getAnchorU() {
            return rotateAnchor(mAnchorU, mAnchorV);
        }

        public float getAnchorV() {
            return rotateAnchor(mAnchorV, mAnchorU);
        }

        /**
         * Moves the anchor with the bitmap's rotation. With the default (0.5, 1.0) at one quarter
         * turn, U becomes 0 and V becomes 0.5, so the bottom center becomes the middle of the left
         * edge.
         */
        private float rotateAnchor(float a1, float a2) {
            switch (mRotation) {
                case 0:
                    return a1;
                case 1:
                    return 1 - a2;
                case 2:
                    return 1 - a1;
                case 3:
                    return a2;
                default:
                    throw new IllegalStateException();
            }
        }

        public void setTextAppearance(Context context, int resid) {
            if (mTextView != null) {
                mTextView.setTextAppearance(context, resid);
            }
        }

        public void setTextAppearance(int resid) {
            setTextAppearance(mContext, resid);
        }

        /**
         * Takes padding from the drawable so that text sits inside borders such as nine-patch
         * insets; a null background clears the padding.
         */
        public void setBackground(Drawable background) {
            mContainer.setBackgroundDrawable(background);
            if (background != null) {
                Rect rect = new Rect();
                background.getPadding(rect);
                mContainer.setPadding(rect.left, rect.top, rect.right, rect.bottom);
            } else {
                mContainer.setPadding(0, 0, 0, 0);
            }
        }
    }

    enum Visibility {
        VISIBLE,     // all visible
        SELECTED,    // selected
        UNSELECTED,  // fainted out
        INVISIBLE    // nothing
    }

    /**
     * Holds one route's options, built once, and the markers added by its latest render, which tap
     * handling compares against.
     */
    class RouteRendererData {
        Route mRoute;
        Transit mTransit;
        RouteData mData;
        int mColor;
        List<Marker> mMarkers;
        List<Marker> mStopMarkers;
        List<MarkerOptions> mStops;
        List<MarkerOptions> mRouteLabels;
        LatLngBounds mBounds;
        PolylineOptions mPolyline;
        Visibility mVisibility;

        RouteRendererData(Transit transit, Route route, RouteData data) {
            mTransit = transit;
            mRoute = route;
            mVisibility = Visibility.VISIBLE;
            mData = data;
            mColor = route.getColor(mContext);
            List<LatLng> points = data.getPoints();
            mPolyline = new PolylineOptions()
                    .visible(true)
                    .width(POLYLINE_WIDTH)
                    .geodesic(true)
                    .color(mColor)
                    .zIndex(9.0f)
                    .addAll(points);
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for(LatLng pt : points) {
                boundsBuilder.include(pt);
            }
            // LatLngBounds.Builder.build throws when no point was included, so a route needs at
            // least one point.
            mBounds = boundsBuilder.build();

            mStops = new ArrayList<MarkerOptions>();
            // One icon descriptor is shared by all of this route's stop markers.
            com.google.android.gms.maps.model.BitmapDescriptor stopIcon =
                    com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_toggle_radio_button_off);
            for(RouteData.Stop stop : data.stops) {
                MarkerOptions opts = new MarkerOptions()
                        .position(stop.location())
                        .title(stop.name)
                        .icon(stopIcon);
                mStops.add(opts);
            }

            IconGenerator generator = new IconGenerator(mContext);
            mRouteLabels = new ArrayList<MarkerOptions>();
            int size = points.size();
            // Points per label run. With 103 points inc is 20 and five labels fit; with 100 points
            // the fifth run fails ix + inc < size and only four are made; with 3 points inc is 1
            // and two labels result; fewer than 2 points give none.
            int inc = Math.max(size / NUM_LABELS, 1);
            // Forces full alpha onto the route color for the label background.
            int color = 0xFF000000 | mColor;
            for(int i=0,ix=0; i < NUM_LABELS && ix + inc < size; ++i,ix+=inc) {
                List<LatLng> subList = points.subList(ix, ix + inc);
                LatLng point = getMidpoint(subList);
                if (point != null) {
                    Provider provider = mTransit.getProvider();
                    // Without a provider the label shows only the route name.
                    Bitmap bitmap = provider == null ? null : provider.mapIcon;
                    MarkerOptions opts = new MarkerOptions()
                            .position(point);
                    opts.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(
                            generator.makeIcon(route.getRouteName(), color, bitmap)));
                    mRouteLabels.add(opts);
                }
            }
        }

        public boolean hasMarker(Marker marker) {
            return mMarkers != null && mMarkers.contains(marker);
        }

        public boolean isStop(Marker marker) {
            return mStopMarkers != null && mStopMarkers.contains(marker);
        }

        public void setVisibility(Visibility visible) {
            mVisibility = visible;
        }

        /**
         * The marker lists are replaced on each call, so hasMarker and isStop only match markers
         * from this render.
         */
        void render(GoogleMap map, float zoom) {
            mMarkers = new ArrayList<Marker>();
            mStopMarkers = new ArrayList<Marker>();
            // render polyline
            int color = mColor;
            switch (mVisibility) {
                case VISIBLE:
                    // Polyline alpha by state: about 67% when VISIBLE, opaque when SELECTED, about
                    // 44% when UNSELECTED, and zero when INVISIBLE, though the line is still
                    // added. The color is written into the kept options, so it persists until the
                    // next render.
                    color = 0xAA000000 | (0x00FFFFFF & color);
                    break;
                case SELECTED:
                    color = 0xFF000000 | (0x00FFFFFF & color);
                    break;
                case UNSELECTED:
                    color = 0x70000000 | (0x00FFFFFF & color);
                    break;
                default:
                    color = 0x00FFFFFF & color;
                    break;
            }
            mPolyline.color(color);
            map.addPolyline(mPolyline);
            // render labels along the route
            for (MarkerOptions opts : mRouteLabels) {
                if (mVisibility == Visibility.VISIBLE || mVisibility == Visibility.SELECTED) {
                    opts.alpha(1.0f);
                } else if (mVisibility != Visibility.INVISIBLE) {
                    opts.alpha(0.8f);
                } else {
                    continue;
                }
                Marker marker = map.addMarker(opts);
                mMarkers.add(marker);
                Log.d(TAG, "zoom: " + zoom);
                // When unselected or zoomed out below 12, only the first label is drawn plus the
                // last one at 0.8 alpha, then the loop stops.
                if (mVisibility == Visibility.UNSELECTED || zoom < 12.0f) {
                    // also the last label, then stop, when unselected or zoomed out
                    opts = mRouteLabels.get(mRouteLabels.size()-1);
                    opts.alpha(0.8f);
                    marker = map.addMarker(opts);
                    mMarkers.add(marker);
                    break;
                }
            }

            if (mVisibility != Visibility.INVISIBLE) {
                // Stop density by zoom: every stop at 14 and above, every second from 13.5, every
                // fourth from 13. Below 13 only a selected route draws every eighth stop. For
                // example, 20 stops at zoom 13.2 draw indices 0, 4, 8, 12 and 16.
                int inc = -1;
                if (zoom >= 14.0f) {
                    inc = 1;
                } else if (zoom >= 13.5) {
                    inc = 2;
                } else if (zoom >= 13.0f) {
                    inc = 4;
                } else if (mVisibility == Visibility.SELECTED) {
                    inc = 8;
                }
                if (inc > 0) {
                    // render stops
                    for(int i=0; i<mStops.size(); i+=inc) {
                        MarkerOptions opts = mStops.get(i);
                        Marker marker = map.addMarker(opts);
                        mStopMarkers.add(marker);
                    }
                }
            }
        }
    }
}
