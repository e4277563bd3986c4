/*
 * Draws a list of drawables as one tile split into regions. One item is drawn as is, and two fill
 * the left and right halves. Three put the first on the left half and the other two at half scale
 * in the top-right and bottom-right quarters. Four or more form a 2x2 grid, and items past the
 * fourth are never drawn. Each child draw is wrapped so that a RuntimeException from one child
 * does not stop the others, and alpha and color filter are forwarded to every child.
 */
package com.gallavo.rider.ui.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

public class MultiDrawable extends Drawable {
    private final List<Drawable> mDrawables;

    public MultiDrawable(List<Drawable> inDrawables) {
        // Keeps the caller's list reference, so later changes to that list show up on the next
        // draw.
        mDrawables = inDrawables;
    }

    @Override
    public void draw(Canvas canvas) {
        if(mDrawables != null && canvas != null) {
			if (mDrawables.size() == 1) {
            	// Draw the single drawable
	            try {
	            	mDrawables.get(0).draw(canvas);
	            } 
	            catch(RuntimeException e) {
	            	//Ignore for now, swallow the exception.
	            }

	        } else {
	        	//Draw the bitmaps that we have
	            final Rect bounds = getBounds();
	            if (null != bounds) {
	                final int width = bounds.width();
	                final int height = bounds.height();
	
	                canvas.save();
	                canvas.clipRect(0, 0, width, height);

					//Draw left side
	                if (mDrawables.size() == 2 || mDrawables.size() == 3) {
	                    canvas.save();
	                    canvas.clipRect(0, 0, width/2, height);
	                    // Shows the middle half of the child if it spans the full width: with
	                    // width 200 it covers -50..150 and the clip keeps 0..100.
	                    canvas.translate(-width/4, 0);
	
		                try {
		    	            mDrawables.get(0).draw(canvas);
		    	        } 
		    	        catch(RuntimeException e) {
		    	        	//Ignore for now, swallow the exception.
		    	        }

	                    canvas.restore();
	                }
	
					//Draw right side
					if(mDrawables.size() == 2) {
						canvas.save();
						canvas.clipRect(width/2, 0, width, height);
	                    // Same centring on the right: the child covers 50..250 and the clip keeps
	                    // 100..200.
	                    canvas.translate(width/4, 0);

		                try {
		    	            mDrawables.get(1).draw(canvas);
		    	        } 
		    	        catch(RuntimeException e) {
		    	        	//Ignore for now, swallow the exception.
		    	        }
	                    
						canvas.restore();						
					}
					else {
						// Reached for three or more items and also for an empty list, where both
						// get calls throw and are swallowed, so nothing shows.
						canvas.save();
						canvas.scale(0.5f, 0.5f);
						// At half scale, translations move half as far on screen, so this lands in
						// the top-right quarter and the next translate lands in the bottom-right.
						canvas.translate(width, 0);
	
		                try {
		    	            mDrawables.get(1).draw(canvas);
		    	        } 
		    	        catch(RuntimeException e) {
		    	        	//Ignore for now, swallow the exception.
		    	        }
	                    
						canvas.translate(0, height);

		                try {
		    	            mDrawables.get(2).draw(canvas);
		    	        } 
		    	        catch(RuntimeException e) {
		    	        	//Ignore for now, swallow the exception.
		    	        }

						canvas.restore();		
					}
	
	                // Completes the grid with item 0 top-left and item 3 bottom-left; the right
	                // column was already drawn above.
	                if (mDrawables.size() >= 4) {
	                    canvas.save();
	                    canvas.scale(0.5f, 0.5f);

		                try {
		    	            mDrawables.get(0).draw(canvas);
		    	        } 
		    	        catch(RuntimeException e) {
		    	        	//Ignore for now, swallow the exception.
		    	        }

	                    canvas.translate(0, height);

		                try {
		    	            mDrawables.get(3).draw(canvas);
		    	        } 
		    	        catch(RuntimeException e) {
		    	        	//Ignore for now, swallow the exception.
		    	        }
	                    
						canvas.restore();
	                }
	
	                canvas.restore();
	            }
			}
        }
    }


    @Override
    public void setAlpha(int alpha) {
        if(mDrawables != null) {
        	for(Drawable drawable : mDrawables) {
        		drawable.setAlpha(alpha);
        	}
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if(mDrawables != null) {
        	for(Drawable drawable : mDrawables) {
        		drawable.setColorFilter(cf);
        	}
        }
    }

    @Override
    public int getOpacity() {
        // Reports only the first child's opacity; an empty list gives 0, the PixelFormat.UNKNOWN
        // value.
        return mDrawables!= null && mDrawables.size() > 0 ? mDrawables.get(0).getOpacity() : 0;
    }
}
