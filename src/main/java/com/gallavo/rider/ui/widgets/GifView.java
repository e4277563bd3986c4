/*
 * Plays an animated GIF decoded with android.graphics.Movie from a raw resource. setImageResource
 * loads the movie, onMeasure then sizes the view exactly to it, and onDraw shows the frame at
 * playback time mFrame. onDraw advances that time by one on every draw and invalidates again while
 * playing, so drawing repeats. start and stop only flip mPlaying; when stopped the movie is drawn
 * at time 0.
 */
package com.gallavo.rider.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class GifView extends View {
	private static final String TAG = GifView.class.getSimpleName();
	
	private boolean mPlaying = false;
	private Movie mMovie;
	private int mFrame;
	
	public GifView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	
	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public void setImageResource(int id) {
		// Neither re-measures nor redraws, so the movie's size and frames take effect from the
		// next layout and draw pass.
		mMovie = Movie.decodeStream(getContext().getResources().openRawResource(id));
	}
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMovie.width(), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMovie.height(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


	public void start() {
		mPlaying = true;
		if(isActivated()) {
			invalidate();
		}
	}


	public void stop() {
		mPlaying = false;
		if(isActivated()) {
			invalidate();
		}
	}
	
	@Override    
	protected void onDraw(Canvas canvas) {
		
		if(mMovie != null && canvas != null && isShown())
		{
			try {
				// setTime takes milliseconds, so each draw advances playback by 1 ms; mFrame keeps
				// counting even while stopped.
				mMovie.setTime(mPlaying ? mFrame : 0);
				mFrame++;
				// Wraps to the start once past the duration; a zero-duration movie resets here on
				// every draw.
				if(mFrame > mMovie.duration()) {
					mFrame = 0;
				}
				
				mMovie.draw(canvas, 0, 0);
				
				// Redraw or invalidate the view if we are animating
				if(mPlaying) {
					invalidate();
				}
			} catch (Throwable t) {
				Log.d(TAG, t.getMessage(), t);
			}
		}
	}
}
