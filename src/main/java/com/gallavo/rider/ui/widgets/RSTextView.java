/*
 * TextView that sets the bundled regular font from the app assets, skipped in the layout editor;
 * each instance loads the font file again.
 */
package com.gallavo.rider.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RSTextView extends TextView {

	public RSTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(!isInEditMode()) {
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Reg.ttf");
			setTypeface(typeface);
		}
	}

}
