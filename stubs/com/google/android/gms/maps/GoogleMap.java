// Stand-in for Google Play services' GoogleMap (a renderer, not available here): keeps the markers,
// polylines, camera and listeners so the app's map code runs. It draws no tiles. Camera moves take
// effect at once; as on the real map, OnCameraChangeListener and CancelableCallback hear of them
// afterwards on the main thread, and a move or stopAnimation() before then cancels the pending
// callback (onCancel). Taps and drags on the fragment's map view reach the listeners as a user's
// would (see MapSurface).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.internal.IMarkerDelegate;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    /** Side of the square, in dp, that a marker icon is taken to cover for taps. */
    private static final int MARKER_SIZE_DP = 48;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerDelegate> mMarkers = new ArrayList<MarkerDelegate>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private MapSurface mView;
    private boolean mLoaded;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean mTrafficEnabled;
    private boolean mMyLocationEnabled;
    private CancelableCallback mAnimationCallback;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private MarkerDelegate mInfoWindowMarker;
    private View mInfoWindow;

    private final Runnable mFinishAnimation = new Runnable() {
        @Override
        public void run() {
            CancelableCallback callback = mAnimationCallback;
            mAnimationCallback = null;
            if (callback != null) {
                callback.onFinish();
            }
        }
    };

    GoogleMap() {
    }

    /** Shows the map in a new view; it counts as loaded again once that view has been laid out. */
    void attach(MapSurface view) {
        mView = view;
        mLoaded = false;
    }

    public Marker addMarker(MarkerOptions options) {
        MarkerDelegate marker = new MarkerDelegate(options);
        mMarkers.add(marker);
        return marker.mMarker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    /** Removes all markers and polylines. */
    public void clear() {
        closeInfoWindow();
        mMarkers.clear();
        mPolylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        setCamera(apply(update));
        notifyCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        stopAnimation();
        setCamera(apply(update));
        notifyCameraChange();
        mAnimationCallback = callback;
        mHandler.post(mFinishAnimation);
    }

    /** The camera gets there at once, whatever the duration. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    /** Cancels the camera move whose callback has not been told yet. */
    public void stopAnimation() {
        mHandler.removeCallbacks(mFinishAnimation);
        CancelableCallback callback = mAnimationCallback;
        mAnimationCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /** The callback runs once, at once when the map has already been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (mLoaded && callback != null) {
            callback.onMapLoaded();
        } else {
            mOnMapLoadedCallback = callback;
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    void onLaidOut() {
        if (!mLoaded) {
            mLoaded = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnMapLoadedCallback callback = mOnMapLoadedCallback;
                    mOnMapLoadedCallback = null;
                    if (callback != null) {
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    /** A drag by (dx, dy) pixels moves the map with the finger; listeners hear of it in onDragEnd(). */
    void scrollBy(int dx, int dy) {
        Point center = new Point(mView.getWidth() / 2 + dx, mView.getHeight() / 2 + dy);
        LatLng target = getProjection().fromScreenLocation(center);
        setCamera(new CameraPosition(target, mCamera.zoom, mCamera.tilt, mCamera.bearing));
    }

    void onDragEnd() {
        notifyCameraChange();
    }

    /**
     * A tap on the open info window clicks it; a tap on a marker (the topmost, i.e. the last added)
     * clicks it, and unless the listener consumes the click the camera centres on the marker and
     * its info window opens; a tap elsewhere closes the info window.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        if (mInfoWindowMarker != null && infoWindowFrame(projection).contains(x, y)) {
            if (mOnInfoWindowClickListener != null) {
                mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker.mMarker);
            }
            return;
        }
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            MarkerDelegate marker = mMarkers.get(i);
            if (marker.frame(projection).contains(x, y)) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker.mMarker)) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.mPosition, mCamera.zoom));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        closeInfoWindow();
    }

    private CameraPosition apply(CameraUpdate update) {
        return update.apply(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCamera = zoom == position.zoom ? position : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    private void notifyCameraChange() {
        final CameraPosition position = mCamera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private void closeInfoWindow() {
        mInfoWindowMarker = null;
        mInfoWindow = null;
    }

    /** The info window sits centred on top of its marker's icon. */
    private RectF infoWindowFrame(Projection projection) {
        RectF icon = mInfoWindowMarker.frame(projection);
        float width = mInfoWindow.getMeasuredWidth();
        return new RectF(icon.centerX() - width / 2, icon.top - mInfoWindow.getMeasuredHeight(), icon.centerX() + width / 2, icon.top);
    }

    /** A marker's state; the Marker handed to the app forwards to it. */
    private final class MarkerDelegate implements IMarkerDelegate {
        final Marker mMarker = new Marker(this);
        private LatLng mPosition;
        private final String mTitle;
        private final float mAnchorU;
        private final float mAnchorV;

        MarkerDelegate(MarkerOptions options) {
            mPosition = options.getPosition();
            mTitle = options.getTitle();
            mAnchorU = options.getAnchorU();
            mAnchorV = options.getAnchorV();
        }

        @Override
        public void remove() {
            hideInfoWindow();
            mMarkers.remove(this);
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public void setPosition(LatLng position) {
            mPosition = position;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        /** A marker is seen while it is on the map. */
        @Override
        public boolean isVisible() {
            return mMarkers.contains(this);
        }

        /**
         * Asks the adapter for the window (getInfoWindow, then getInfoContents); without one, a
         * marker with a title gets a plain window showing it, and one without shows none.
         */
        @Override
        public void showInfoWindow() {
            if (!isVisible()) {
                return;
            }
            View window = null;
            if (mInfoWindowAdapter != null) {
                window = mInfoWindowAdapter.getInfoWindow(mMarker);
                if (window == null) {
                    window = mInfoWindowAdapter.getInfoContents(mMarker);
                }
            }
            if (window == null && mTitle != null) {
                TextView text = new TextView(mView.getContext());
                text.setText(mTitle);
                window = text;
            }
            if (window != null) {
                window.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                mInfoWindowMarker = this;
                mInfoWindow = window;
            }
        }

        @Override
        public void hideInfoWindow() {
            if (mInfoWindowMarker == this) {
                closeInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown() {
            return mInfoWindowMarker == this;
        }

        RectF frame(Projection projection) {
            Point point = projection.toScreenLocation(mPosition);
            float size = MARKER_SIZE_DP * density();
            float left = point.x - mAnchorU * size;
            float top = point.y - mAnchorV * size;
            return new RectF(left, top, left + size, top + size);
        }
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}
