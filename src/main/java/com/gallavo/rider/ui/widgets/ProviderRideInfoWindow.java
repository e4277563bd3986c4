/*
 * Builds the content view for a map marker's info window from a MapMarker ride. The constructor
 * inflates the layout and fills the details text with the HTML from getText. It sets the icon from
 * the provider bitmap or from the ride's icon resource, and caps the size to 80% of display width
 * and 25% of display height. getText sends transit stops to formatTransit and bike, car and other
 * rentals to formatRental. For transit without real-time data, a fetch is started through
 * GallaVoApi2 and tracked per id in the static mRealtimes, and a successful fetch with results
 * re-shows the marker's window. While attached, the window is also re-shown on Configuration bus
 * events.
 */
package com.gallavo.rider.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.gallavo.api.GallaVoApi2;
import com.gallavo.api.response.ApiResponse;
import com.gallavo.model.Configuration;
import com.gallavo.model.MapMarker;
import com.gallavo.model.Provider;
import com.gallavo.model.providers.BikingProvider;
import com.gallavo.model.providers.driving.Car2GoProvider;
import com.gallavo.model.transit.RealTime;
import com.gallavo.model.transit.Route;
import com.gallavo.model.transit.Transit;
import com.gallavo.rider.activities.MainActivity;
import com.gallavo.util.BusProvider;
import com.ridescoutapp.android.gallavo.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProviderRideInfoWindow extends RelativeLayout {
	
	private final static String TAG = "ProviderRideInfoWindow";
	/**
	 * Static, so every window in the process shares it. It holds the transit ids whose real-time
	 * fetch has already started. An entry is removed only when its fetch fails.
	 */
	private static HashMap<String, Boolean> mRealtimes = new HashMap<String, Boolean>();

    private Marker mMarker;
	private MapMarker mRide;

	
	public ProviderRideInfoWindow(Context context, AttributeSet attrs, int defStyle) {
		// Passes a null ride and marker, so the layout is inflated but its text, icon and size are
		// left unset.
		this(context, attrs, defStyle, null, null);
	}

    public ProviderRideInfoWindow(Context context, MapMarker pRide, Marker marker) {
        this(context, null, 0, pRide, marker);
    }

    public ProviderRideInfoWindow(Context context, AttributeSet attrs, int defStyle, MapMarker pRide, Marker marker) {
        super(context, attrs, defStyle);
        // Must be assigned before getText runs below, since getText reads mRide.
        mRide = pRide;
        mMarker = marker;


		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.marker_info_window, this, true);

        if (view != null && pRide != null) {
			TextView text = (TextView) view.findViewById(R.id.details);
			text.setText(Html.fromHtml(getText()));
			text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_green_arrow_right, 0);

			Provider p = pRide.getProvider();
			// A provider bitmap takes precedence; otherwise the drawable resource id from getIcon
			// is used.
			if(p != null && p.iconBitmap != null) {
				((ImageView)view.findViewById(R.id.icon)).setImageBitmap(p.iconBitmap);
				
			}
			else {
				Resources res = getResources();
                if (res != null) {
                    ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(res.getDrawable(pRide
                            .getIcon()));
                }
			}

            try {
	            // Assumes the context is MainActivity; a failed cast or any other exception in
	            // this block is swallowed, and the size limit is then not applied.
	            MainActivity activity = (MainActivity)context;
	            Point pt = activity.getDisplaySize();
	            // For a 1080x1920 display the caps are 864 px wide and 480 px high.
	            int maxHeight = (int)(pt.y * 0.25);
	
	
	            // limit the view to 80% of the display width and 25% of its height
	            view.measure(MeasureSpec.makeMeasureSpec((int)(pt.x * 0.8), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
	            // Clamps again because a measured size can exceed an AT_MOST limit.
	            int measuredHeight = Math.min(view.getMeasuredHeight(), maxHeight);
	            int measuredWidth = Math.min(view.getMeasuredWidth(), (int)(pt.x * 0.8));
	            view.setLayoutParams(new RelativeLayout.LayoutParams(measuredWidth, measuredHeight));
            } catch (Exception e) {
                // Swallow
            }
        }
    }
    
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();

    	// listen for changes to the configuration
    	BusProvider.getInstance().register(this);
    }
    

    @Override
    protected void onDetachedFromWindow() {
    	// Balances the register in onAttachedToWindow, so a detached window receives no more
    	// events.
    	BusProvider.getInstance().unregister(this);
    	super.onDetachedFromWindow();
    }
    
    @com.squareup.otto.Subscribe
    public void onConfigurationUpdated(Configuration config) {
    	Log.d(TAG, "REFRESHING INFO WINDOW");
    	// when the configuration is fetched re-render the data in the info window
		if(mMarker != null && mMarker.isVisible() && getVisibility() == View.VISIBLE) {
			// Asks the map to show the window again so its content is rebuilt with the new
			// configuration.
			mMarker.showInfoWindow();
		}
    }
    
    
    public String getText() {
        StringBuffer buf = new StringBuffer();
        if (mRide instanceof Transit) {
            formatTransit((Transit) mRide, buf);
        } 
        else {
	        // mRide must be non-null here, since a null ride fails the Transit check and then
	        // reaches providerData; Car2GoProvider rides get no provider name header.
	        if (mRide.providerData != null && !(mRide instanceof Car2GoProvider)) {          
	        	buf.append("<strong>");
		        buf.append(mRide.providerData.name);
		        buf.append("</strong><br>");
	        }
	        formatRental(mRide, buf);
        }
        return buf.toString();
    }


    /**
     * Same dispatch as getText, but for any ride passed in and without the provider name header.
     */
    public void format(MapMarker ride, StringBuffer buf) {
        if (ride instanceof Transit) {
            formatTransit((Transit) ride, buf);
        } 
        else {
            formatRental(ride, buf);
        }
    }

    
    /**
     * Orders by RouteTime.compareTo, so "9:30 AM" sorts before "10:05 AM".
     */
    public static ArrayList<RouteTime> sortTimes(HashMap<Route, String> pDates) {
    	// HashMap key order is arbitrary, so the sort below is what fixes the display order.
    	ArrayList<RouteTime> dates = new ArrayList<RouteTime>();
    	for(Route r : pDates.keySet()) {
    		dates.add(new RouteTime(r, pDates.get(r)));
    	}
    	
    	// create a sorting comparator 
    	Collections.sort(dates, 
    				new Comparator<RouteTime>() { 
    					@Override
    					public int compare(RouteTime r1, RouteTime r2) {
    			            return r1.compareTo(r2);
    			        }
    			});
    	
    	
    	return dates;
    }
    

    public void formatTransit(Transit transit, StringBuffer buf) {
        // Real-time and scheduled lines are collected separately, and real-time lines are always
        // placed first in buf.
        StringBuffer scheduled = new StringBuffer();
        StringBuffer realtime = new StringBuffer();

        if (transit.getRealTimeSchedule() != null) {
            // Keys count distinct lines, using stopKeyName values for real-time lines and route
            // short names for scheduled ones; the map size caps the total.
            HashMap<String, Boolean> routesSeen = new HashMap<String, Boolean>();
            ArrayList<RealTime> rts = transit.getRealTimeSchedule();
            for (RealTime rt : rts) {
                // A key already shown is skipped; a null prediction does not mark its key, so a
                // later entry with the same key can still print.
                if (routesSeen.get(rt.stopKeyName) != null) continue;
                RealTime.Prediction pred = rt.getPrediction(transit);
                if (pred != null) {
                    realtime.append(pred.getTime());
                    realtime.append(" <small>(Real Time)</small>:\t<strong>");
                    realtime.append(pred.routeId);
                    realtime.append("</strong>\t");
                    realtime.append(pred.summary);
                    realtime.append("<br>");
                    routesSeen.put(rt.stopKeyName, true);
                }
                // Breaks once three keys are recorded, so there are at most three real-time lines.
                if (routesSeen.size() > 2) break;
            }
            // Example: one real-time line leaves room for two scheduled lines with new short
            // names, and a repeated short name does not grow the map, so its line prints without
            // counting; three real-time lines skip the schedule entirely.
            if (routesSeen.size() <= 2) {
                HashMap<Route, String> times = transit.getNextDeparture(System.currentTimeMillis());
            	ArrayList<RouteTime> dates = sortTimes(times);
            	
                for (RouteTime rt : dates) {
                    scheduled.append(rt.mTime);
                    scheduled.append(":\t<strong>");
                    scheduled.append(rt.mRoute.route.shortName);
                    scheduled.append("</strong>\t");
                    scheduled.append(rt.mRoute.headsign);
                    scheduled.append("<br>");
                    routesSeen.put(rt.mRoute.route.shortName, true);
                    if (routesSeen.size() > 2) break;
                }
            }
            // Applies only when neither list added a line.
            if (routesSeen.size() == 0) {
                scheduled.append("The schedule not available at this time");
            }
            buf.append(realtime);
            buf.append(scheduled);
        } else {
            // With no real-time data yet, one fetch is started per transit id and the schedule is
            // shown meanwhile. Later windows for the same id show only the loading text until
            // the fetch ends; a failed fetch lets the next window start another.
            if (mRealtimes.get(transit.getId()) == null) {
                // Marked before the request starts, so windows built while the request is in
                // flight fall into the loading branch.
                mRealtimes.put(transit.getId(), true);
                GallaVoApi2.getRealtime(
                    transit, new Callback<ApiResponse<ArrayList<RealTime>>>() {
                        @Override
                        public void success(ApiResponse<ArrayList<RealTime>> rt,
                                            Response response) {
                        	// The entry is not removed on success, so later windows for this id
                        	// still take the loading branch while getRealTimeSchedule returns
                        	// null.
                        	if(mMarker != null && mMarker.isVisible()) {
                        		// An empty result leaves the window as it is.
                        		if (rt.result.size() > 0)
                        			mMarker.showInfoWindow();
                        	}
                        }

                        // After a failure the id is dropped from mRealtimes, so the next window
                        // starts a new fetch.
                        @Override
                        public void failure(RetrofitError error) {
                            mRealtimes.remove(transit.getId());
                        }
                    });

                    // Counts scheduled lines; the check after each append stops at three.
                    int i = 0;
                HashMap<Route, String> times = transit.getNextDeparture(System.currentTimeMillis());
            	ArrayList<RouteTime> dates = sortTimes(times);
                for (RouteTime rt : dates) {
                    scheduled.append(rt.mTime);
                    scheduled.append(":\t<strong>");
                    scheduled.append(rt.mRoute.route.shortName);
                    scheduled.append("</strong>\t");
                    scheduled.append(rt.mRoute.headsign);
                    scheduled.append("<br>");
                    if (++i > 2) break;
                }
                if (i == 0) {
                    scheduled.append("The schedule is not available at this time");
                }
                buf.append(scheduled);
            } else {
                // Shown only when a fetch for this id has started and has not failed.
                buf.append("<i>loading...</i>");
            }
        }
    }


    /**
     * Checks BikingProvider instances first, then type "car2go", then generic position details;
     * the first match decides the layout.
     */
    public static void formatRental(MapMarker rental, StringBuffer buf) {
        if (rental instanceof BikingProvider) {
            BikingProvider brental = (BikingProvider) rental;

	       	buf.append("<strong>Docks:</strong> ");
       		
       		// Without a position, only the Docks label is written.
       		if(rental.position != null) {
            	buf.append(brental.getDocks());
					
				buf.append("<br>");
				buf.append("<strong>Docks available:</strong> ");
				buf.append(brental.getDocksAvailable());

				buf.append("<br>");
				buf.append("<strong>Bikes available:</strong> ");
				buf.append(brental.getBikesAvailable());
       		}
        } 
        else if ("car2go".equals(rental.type)) {
            if (rental.position != null) {
	            buf.append("<strong>");
		        // Assumes details is non-null whenever position is; a missing key is appended as
		        // the text null by StringBuffer.
		        buf.append(rental.position.details.get("name"));
		        buf.append("</strong>");
	
				buf.append("<br>");                       
	            buf.append("<strong>Interior:</strong> ");
	            buf.append(rental.position.details.get("interior"));
				
				buf.append("<br>");                       
				buf.append("<strong>Exterior:</strong> ");
	            buf.append(rental.position.details.get("exterior"));
				
				buf.append("<br>");                       
				buf.append("<strong>Fuel:</strong> ");
	            buf.append(rental.position.details.get("fuel"));
				
				buf.append("<br>");                       
				buf.append("<strong>Engine type:</strong> ");
	            buf.append(rental.position.details.get("engineType"));
	        }
        } 
        else {
			if(rental.position != null && rental.position.details != null) {
				HashMap<String, Object> details = rental.position.details;
				// Key precedence is description, then Description, then bikeshare; if none is
				// present, nothing is appended and nothing is logged.
				if (details.containsKey("description")) {
					buf.append(details.get("description"));
				} 
				else if (details.containsKey("Description")) {
					buf.append(details.get("Description"));
				} 
				else if (details.containsKey("bikeshare")) {
					Object obj = details.get("bikeshare");
	                // Only map values extending AbstractMap, such as HashMap, are formatted; any
	                // other value adds nothing.
	                if (obj instanceof AbstractMap) {
	                    @SuppressWarnings("unchecked")
	                    AbstractMap<String, Object> bikeshare = (AbstractMap<String, Object>) obj;
	                    buf.append(bikeshare.get("name"));
	                    buf.append("<br>");
    					buf.append("<strong>Docks available:</strong> ");
    					buf.append(bikeshare.get("docks"));

    					buf.append("<br>");
	    		       	buf.append("<strong>Bikes available:</strong> ");
        	    		buf.append(bikeshare.get("bikes"));
	                }
				}
			} 
			else {
				// Logged only when position or its details are null.
				Log.d(TAG, "could not format: " + rental);
			}
        }
    }
    

    /**
     * Pairs a route with its departure time string and parses that string into hour, minute and
     * AM/PM marker for ordering.
     */
    public static class RouteTime implements Comparable<RouteTime> {
    	private Route mRoute;
    	private String mTime;
    	private int mHour;
    	private int mMin;
    	private String mAmPm;

    	RouteTime(Route pRoute, String pTime) {
    		mRoute = pRoute;
    		mTime = pTime;
    		
    		// Splits on colons and spaces: "9:30 PM" gives the tokens 9, 30 and PM.
    		StringTokenizer strtok = new StringTokenizer(mTime, ": ");
    		
    		// Each token is parsed on its own; a missing or non-numeric token leaves 0 for numbers
    		// or null for the marker, and a non-numeric token still lets later tokens be read.
    		try {
    			mHour = Integer.parseInt(strtok.nextToken());
    		} catch (Exception e) {}
    		try {
    			mMin = Integer.parseInt(strtok.nextToken());
    		} catch (Exception e) {}
    		try {
    			mAmPm = strtok.nextToken();
    		} catch (Exception e) {}
    	}

    	public Route getRoute() {
    		return mRoute;
    	}
    	
    	public String getTime() {
    		return mTime;
    	}
    	
    	@Override
    	public int compareTo(RouteTime another) {
    		// For mixed markers, PM comes after AM unless the AM hour is 12 or more, so "12:15 AM"
    		// sorts after "1:00 PM". Same or missing markers compare minutes from the start of the
    		// day: "10:05 AM" minus "9:30 AM" is 605 - 570 = 35, a positive result.
    		int result = -1;
    		if ("PM".equals(mAmPm) && "AM".equals(another.mAmPm)) {
    			if(another.mHour < 12) {
    				result = 1;
    			}
    		}
    		else if ("AM".equals(mAmPm) && "PM".equals(another.mAmPm)) {
    			if(mHour < 12) {
    				result = -1;
    			} else {
    				result = 1;
    			}
    		}
    		else {
    			// 12 PM is noon, the first hour of the afternoon; 12 AM stays after 11 AM.
    			result = (("PM".equals(mAmPm) ? mHour % 12 : mHour) * 60 + mMin)
    					- (("PM".equals(another.mAmPm) ? another.mHour % 12 : another.mHour) * 60 + another.mMin);
    		}

    		return result;
    	}
    }
}
