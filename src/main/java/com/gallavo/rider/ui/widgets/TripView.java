/*
 * Draws one trip as a row of tag-shaped icons, one for each leg, and may add a text label at the
 * end. The add methods build the icon list in order, choosing a leg's picture, its duration text
 * and its tag colour. onMeasure sizes the view from the number of icons. onDraw paints the icons
 * left to right, each slightly overlapping the one before. recycle frees the icons' bitmaps and
 * empties the list.
 */
package com.gallavo.rider.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gallavo.model.DistanceMatrix;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.transit.Agency;
import com.gallavo.model.transit.RouteDetails;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.rider.data.GallaVoTrip;
import com.gallavo.rider.data.TransportMode;
import com.gallavo.rider.data.trips.BikingTrip;
import com.gallavo.rider.data.trips.DrivingTrip;
import com.gallavo.rider.data.trips.ParkingTrip;
import com.gallavo.rider.data.trips.TransitTrip;
import com.gallavo.rider.data.trips.WalkingTrip;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TripView extends LinearLayout {

	static final int ICON_WIDTH = 44;
	static final int ICON_HEIGHT = 44;

	private ArrayList<TripIcon> mIcons = new ArrayList<TripIcon>();
	/**
	 * Screen density scale; if Resources is null it stays 0, and every dp size becomes 0.
	 */
	private float mDensity;

	public GallaVoTrip trip;

	/**
	 * Unlike the three-argument constructor, this one does not set horizontal orientation or turn
	 * on the drawing cache.
	 */
	public TripView(Context context) {
		super(context);
		setWillNotDraw(false);
		Resources res = getResources();
		if(res!=null) mDensity = res.getDisplayMetrics().density;
	}
	public TripView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public TripView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.HORIZONTAL);
		setWillNotDraw(false);
		setDrawingCacheEnabled(true);
		Resources res = getResources();
		if(res!=null) mDensity = res.getDisplayMetrics().density;
	}

	/**
	 * Frees each icon's own bitmaps, not the providers' shared icons, and empties the list. Legs
	 * must be added again before the strip can show anything.
	 */
	public void recycle() {
		for (TripIcon icon: mIcons) icon.recycle();
		mIcons.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		int n = 0;
		// icons overlap: each one is shifted by less than its full width
		int off = (int) ((34) * mDensity);
		for (TripIcon icon: mIcons) {
			icon.draw(canvas);
			canvas.translate(off, 0);
			n += off;
		}
		// Undoes the total shift so the canvas origin is back where it started after drawing.
		canvas.translate(-n, 0);
	}

	public void addWalking(DistanceMatrix.Value dd) {
		// Every icon after the first gets a left connector, which joins it to the icon before. An
		// absent duration shows as empty text.
		mIcons.add(new Icon(R.drawable.ic_102_walk_icon_clear, (dd == null ? "" : dd.getDuration()), 0, TransportMode.getColor(TransportMode.WALKING), mIcons.size() > 0, false, false));
	}
	public void addDriving(DistanceMatrix.Value dd) {
		mIcons.add(new Icon(R.drawable.ic_driving_icon_clear, (dd == null ? "" : dd.getDuration()), 0, TransportMode.getColor(TransportMode.DRIVING), mIcons.size() > 0, false, false));
	}
	/**
	 * Builds one icon for a stop. Transit stops use an agency image and the route's colour; other
	 * stops choose an image and colour resource from their provider, their role or their transport
	 * mode.
	 */
	public void addMarker(MapMarker marker, DistanceMatrix.Value dd) {
		Icon icon;
		String duration = (dd == null ? "" : dd.getDuration());
		if (marker instanceof Transit) {
			Transit transit = (Transit) marker;
			Bitmap bm = null;
			if (transit.getProviders() != null && transit.getProviders().size() > 0) {
				// The first provider's icon is tried first; if there is none, the first agency's
				// provider is looked up through the activity's config.
				bm = transit.getProviders().get(0).iconBitmap;
			}
			if (bm == null) {
				if (transit.getAgencies() != null && transit.getAgencies().size() > 0) {
					try {
						Agency agency = transit.getAgencies().get(0);
						Provider provider = ((MainActivity) getContext()).getConfig().getProviderByAgencyUrl(agency.url);
						bm = provider.iconBitmap;
					} catch (Exception e) {}
				}
			}
			int color = 0;
			RouteDetails rd = transit.routes.get(0).route;
			if (rd != null) {
				try {
					// Parses the route colour as hex and forces it opaque, so "1A7F3C" becomes
					// 0xff1a7f3c; if parsing fails the colour stays 0.
					color = 0xff000000 | Integer.parseInt(rd.color, 16);
				} catch (Exception e) {}
			}
			icon = new Icon(bm, duration, color, 0, mIcons.size() > 0, false, false);
		} else {
			int color = 0;
			int resource = 0;
			Bitmap bitmap = null;
			if (marker.getProvider()!=null) {
				Provider provider = marker.getProvider();
				if (provider.iconBitmap != null) {
					resource = 0;
					bitmap = provider.iconBitmap;
					// A colour resource id, not a colour value, so it is passed below as the
					// resource argument and resolved in Icon. If the provider has no icon bitmap,
					// the icon gets no image and colour 0.
					color = R.color.dark_green;
				}
			} else if (marker.isStart() || marker.isEnd()) {
				resource = R.drawable.ic_102_walk_icon_clear;
				color = TransportMode.getColor(marker.getTransportMode());
			} else {
				if (marker.getIcon() != 0) {
					resource = marker.getIcon(); 
					color = TransportMode.getColor(marker.getTransportMode());
				} else if(marker.isGeneric()){
					color = TransportMode.getColor(marker.getTransportMode());
					// Generic markers in modes other than walking or driving get a tag with no
					// image.
					switch (marker.getTransportMode()) {
					case WALKING: 
						resource = R.drawable.ic_102_walk_icon_clear; 
						break;
					case DRIVING:
						resource = R.drawable.ic_driving_icon_clear; 
						break;
					}
				}
			}
			icon = new Icon(bitmap, resource, duration, 0, color, mIcons.size() > 0, false, false);
		}
		mIcons.add(icon);
	}

	public void addLabel(GallaVoTrip trip) {
		String text = "";
		MapMarker marker = trip.getRide();
		// Sets the text colour from the ride's transport mode. Walking, driving and biking get
		// fixed text; any other mode gets an empty label, which shows only its background.
		int color = getResources().getColor(TransportMode.getColor(marker.getTransportMode()));
		switch (marker.getTransportMode()) {
		case WALKING: 
			color = getResources().getColor(TransportMode.getColor(TransportMode.WALKING));
			text = "Take a walk";
			break;
		case DRIVING: 
			color = getResources().getColor(TransportMode.getColor(TransportMode.DRIVING));
			text = "Drive your car";
			break;
		case BIKING: 
			color = getResources().getColor(TransportMode.getColor(TransportMode.BIKING));
			text = "Ride your bike";
			break;
		default: break;
		}
		mIcons.add(new Label(color, text));
	}

	/**
	 * With no trip, only the ride marker is shown, with no duration.
	 */
	public void addTrip(GallaVoTrip trip, MapMarker ride) {
		Iterable<MapMarker> markers = (trip == null? new ArrayList<MapMarker>() : trip.getMarkers());
		if(trip ==null){
			((ArrayList<MapMarker>)markers).add(ride);
		}
		for (MapMarker m: markers) {
			if(trip==null){
				addMarker(m,null);
			}else{
				//if this is parking trip and it is start - it is actually parking direction
				if(trip instanceof ParkingTrip && m.isStart()){
						addDriving(trip.getDistanceDuration(m));
				}else{

					//if GenericMarker - just use duration for this generic marker
					if(((ArrayList<MapMarker>) markers).get(1).isGeneric() && !(trip instanceof TransitTrip)){
						addMarker(((ArrayList<MapMarker>) markers).get(1), trip.getDistanceDuration());
						break;
					}else if(m.isStart() || m.isEnd()){
						//if generic resource show as walking - except buses, rail etc.
						if(trip instanceof WalkingTrip){
							addMarker(m, trip.getDistanceDuration(m));
						}else if (!(trip instanceof TransitTrip)){
							addWalking(trip.getDistanceDuration(m));
						}else if (!m.isEnd()){ //for transit we are adding just bus/rail
							addMarker(m, trip.getDistanceDuration(m));
						}
					}else{
						addMarker(m, trip.getDistanceDuration(m));
					}
				}

			}
		}
		// Only generic driving, walking or biking trips end with a text label.
		if(trip !=null){
			if(trip instanceof DrivingTrip ||trip instanceof WalkingTrip ||trip instanceof BikingTrip){
				if(trip.isGeneric()){
					addLabel(trip);
				}
			}
		}
		// Asks for a redraw with the new icons.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (ICON_WIDTH * mDensity);
		int height = (int) (ICON_HEIGHT * mDensity);
		// Width is 44 dp for each icon, ignoring the overlap in onDraw; three icons at density 2
		// measure 264 by 88 px.
		setMeasuredDimension((width * mIcons.size()) | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
	}	

	/**
	 * Returns a new bitmap in which every pixel exactly equal to src becomes trn; all other
	 * pixels, including partly blended edge pixels, are unchanged. The input bitmap is not
	 * changed.
	 */
	public Bitmap replaceColor(Bitmap bitmap, int src, int trn) {
		if (bitmap == null) return null;
		Bitmap newBitmap = null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) pixels[i] = pixels[i] == src ? trn : pixels[i];
		newBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
		newBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return newBitmap;
	}

	private abstract class TripIcon {
		public void recycle() {}
		public abstract void draw(Canvas canvas);
	}

	private class Icon extends TripIcon {

		private Bitmap mBitmap;
		/**
		 * True when mBitmap is a provider's icon, which other views draw too, so recycle leaves it.
		 */
		private boolean mSharedBitmap;
		private Bitmap mTag;
		private Bitmap mConnector;
		private String mText;
		private boolean mLeftConnector;
		private boolean mRightConnector;
		private boolean mCollapsed;

		Icon(int rsrc, String text, int color, int color_rc, boolean leftConnector, boolean rightConnector, boolean collapsed) {
			this(null, rsrc, text, color, color_rc, leftConnector, rightConnector, collapsed);
		}		
		Icon(Bitmap bitmap, String text, int color, int color_rc, boolean leftConnector, boolean rightConnector, boolean collapsed) {
			this(bitmap, 0, text, color, color_rc, leftConnector, rightConnector, collapsed);
		}		
		/**
		 * A bitmap passed in takes priority over the resource id; if both are absent, no image is
		 * drawn. A non-zero color_rc is looked up as a colour resource and overrides color.
		 */
		Icon(Bitmap bitmap, int rsrc, String text, int color, int color_rc, boolean leftConnector, boolean rightConnector, boolean collapsed) {
			Resources res = getResources();
			if (bitmap == null && rsrc != 0) mBitmap = BitmapFactory.decodeResource(res, rsrc);
			else if (bitmap != null) mBitmap = bitmap;
			mSharedBitmap = bitmap != null;
			int c = color;
			if(color_rc != 0){
				c = getResources().getColor(color_rc);
			}
			// The tag and connector drawables are recoloured by turning their opaque black pixels
			// into the leg colour.
			mTag = replaceColor(BitmapFactory.decodeResource(res, R.drawable.ic_tag),  0xff000000, c);
			mConnector = replaceColor(BitmapFactory.decodeResource(res, R.drawable.ic_tag_connector),  0xff000000, c);
			mText = text;
			mLeftConnector = leftConnector;
			mRightConnector = rightConnector;
			mCollapsed = collapsed;
		}
		@Override
		public void draw(Canvas canvas) {
			Rect rect;
			Paint paint = new Paint();
			canvas.drawBitmap(mTag, null, new Rect(0, 0, (int) (ICON_WIDTH * mDensity), (int) (ICON_HEIGHT * mDensity)), null);
			paint.setColor(Color.BLACK);
			paint.setTextSize(8 * mDensity);
			paint.setFakeBoldText(true);
			paint.setAntiAlias(true);
			if (mText != null) {
				//start clipping
				Rect clip = canvas.getClipBounds();
				//clip time
				int l = (int) (4 * mDensity);
				int t = (int) (32 * mDensity);
				int r = (int) (36 * mDensity);
				int b = (int) (44 * mDensity);			
				canvas.clipRect(l,t,r,b, Region.Op.REPLACE);
				canvas.drawText(mText, 10 * mDensity, 39 * mDensity, paint);
				// restore
				canvas.clipRect(clip, Region.Op.REPLACE);

			}
			int l, t, r, b;
			if (mBitmap != null) {
				// The leg image fills a 24 dp square whose top-left corner is at 10, 4 dp.
				l = (int) (10 * mDensity);
				t = (int) (4 * mDensity);
				r = (int) (24 * mDensity) + l;
				b = (int) (24 * mDensity) + t;
				rect = new Rect(l, t, r, b);
				canvas.drawBitmap(mBitmap, null, rect, null);
			}
			if (mLeftConnector){
				l = (int) (1 * mDensity);
				t = (int) (14 * mDensity);
				r = (int) (8 * mDensity) + l;
				b = (int) (8 * mDensity) + t;
				rect = new Rect(l, t, r, b);
				canvas.drawBitmap(mConnector, null, rect, null);
			}
			if (mRightConnector){
				l = (int) (43 * mDensity);
				t = (int) (14 * mDensity);
				r = (int) (8 * mDensity) + l;
				b = (int) (8 * mDensity) + t;
				rect = new Rect(l, t, r, b);
				canvas.drawBitmap(mConnector, null, rect, null);
			}
		}
		public void recycle() {
			// Tag and connector are always this icon's own copies made by replaceColor, so they
			// are always freed.
			mTag.recycle();
			mConnector.recycle();
			if (mBitmap != null && !mSharedBitmap) mBitmap.recycle();
		}
	}

	private class Label extends TripIcon {

		private ArrayList<String> mWords;
		private int mColor;

		/**
		 * Splits the text on spaces, and draw puts each word on its own line, so "Take a walk"
		 * fills three lines.
		 */
		Label(int color, String text) {
			mWords = new ArrayList<String>();
			StringTokenizer strtok = new StringTokenizer(text, " ");
			String token;
			while(strtok.hasMoreTokens()) {
				token = strtok.nextToken();
				mWords.add(token);
			}
			mColor = color;
		}
		@Override
		public void draw(Canvas canvas) {
			Paint paint = new Paint();
			paint.setColor(0xffeef3f4);
			// A light rounded background from 8 dp across to the full icon width and height.
			canvas.drawRoundRect(new RectF(8 * mDensity, 1 * mDensity, ICON_WIDTH  * mDensity, ICON_HEIGHT * mDensity), 6, 6, paint);
			Typeface tf = paint.getTypeface();
			paint = new Paint();
			paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
			paint.setTextSize(10 * mDensity);
			paint.setColor(mColor);
			paint.setAntiAlias(true);
			float y = 12 * mDensity;
			Rect bounds = new Rect();
			for (String str: mWords) {
				paint.getTextBounds(str, 0, str.length(), bounds);
				canvas.drawText(str, 12 * mDensity, y, paint);
				// Each word moves the next line down by that word's measured height plus 4 dp.
				y += bounds.height() + 4 * mDensity;
			}
		}		


	}

}
