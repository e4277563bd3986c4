package com.gallavo.rider.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that never grows taller than the height set with setMaxHeight. 0 means no cap.
 */
public class RSListView extends ListView {

	private int mMaxHeight;

	public RSListView(Context context) {
		super(context);
	}

	public RSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RSListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The cap is in pixels and applies from the next layout pass.
	 */
	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMaxHeight > 0) {
			int size = View.MeasureSpec.getSize(heightMeasureSpec);
			int mode = View.MeasureSpec.getMode(heightMeasureSpec);
			if (mode == View.MeasureSpec.UNSPECIFIED || size > mMaxHeight) {
				heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxHeight, View.MeasureSpec.AT_MOST);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
