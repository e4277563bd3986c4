// Part of the stand-in for Google Play services' map view (not available here): the view that
// SupportMapFragment shows for the map. Once laid out, the map counts as loaded; a tap reaches
// GoogleMap's marker and info window listeners, and a drag moves the camera, as a user's would.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

class MapSurface extends FrameLayout {
    private final GoogleMap mMap;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (right > left && bottom > top) {
            mMap.onLaidOut();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running camera move.
                mMap.stopAnimation();
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Whole pixels only; the rest is kept for the next move.
                    int dx = (int) (mLastX - event.getX());
                    int dy = (int) (mLastY - event.getY());
                    mMap.scrollBy(dx, dy);
                    mLastX -= dx;
                    mLastY -= dy;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mMap.onDragEnd();
                } else {
                    mMap.onTap(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mMap.onDragEnd();
                }
                break;
        }
        return true;
    }
}
