/*
 * Backs an auto-complete field with place predictions. With no search results held, it shows a
 * short recent list stored as JSON in shared preferences under the key given to the constructor,
 * seeded with a "Current Location" entry when nothing is stored. The Filter sends throttled Places
 * autocomplete requests from its worker thread. publishResults then swaps in either the recent
 * array or the result list on the UI thread. Once mResultList is set, getCount and getItem show it
 * until reset clears it. updateRecentSearch adds typed entries and saves them.
 */
package com.gallavo.rider.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.gallavo.model.google.places.PlacesResult;
import com.gallavo.model.google.places.Prediction;
import com.gallavo.rider.ui.widgets.AutoCompleteFilteringListener;
import com.ridescoutapp.android.gallavo.R;

import java.util.ArrayList;
import java.util.List;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<Prediction> implements Filterable {
	
	public static final String PREFS = "recent_places_store";
	public static final String PREDICTIONS_FROM = "predictions_from";
	public static final String PREDICTIONS_TO = "predictions_to";
	
	public static final String TAG = PlacesAutoCompleteAdapter.class.getSimpleName();

    /**
     * Built from a string resource when the class loads, so the GallaVoApp instance must already
     * exist the first time this class is used.
     */
    private static final String PLACES_AUTOCOMPLETE_API = com.gallavo.rider.GallaVoApp.getInstance().getString(R.string.googleapis_domain) + "/maps/api/place/autocomplete/json";
    /**
     * Static, so one value is shared by every instance and is reassigned by each construction in
     * init.
     */
    private static String PLACES_API_KEY;

    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = new com.google.api.client.json.gson.GsonFactory();
    
    private ArrayList<Prediction> mResultList;
    
    private Prediction[] mPredictions;
    private String mKey;
    private AutoCompleteFilteringListener mListener;

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId, String key) {
        super(context, textViewResourceId);
        init(context, key);
    }
    
    public PlacesAutoCompleteAdapter(Context context, int resource, int textViewResourceId, String key) {
    	super(context, resource, textViewResourceId);
        init(context, key);
    }    
    
    private void init(Context context, String key) {
    	mKey = key;
        PLACES_API_KEY = context.getResources().getString(R.string.places_api_key);
    	// Loading here means getCount and getItem return the recent list before any filtering has
    	// run.
    	mPredictions = loadPredictions(mKey);
    }
    
    /**
     * Returns the list stored under key, or a single "Current Location" entry when nothing is
     * stored.
     */
    private Prediction[] loadPredictions(String key) {
		SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String predictionsJSON = prefs.getString(key, null);
		Prediction[] predictions = null;
		if (predictionsJSON != null) {
			try {
				Gson gson = new Gson();
				JsonParser parser = new JsonParser();
				// The cast expects a top-level JSON array, which is what save writes from the
				// array.
				JsonArray array = (JsonArray) parser.parse(predictionsJSON);
				predictions = new Prediction[array.size()];
				for (int i = 0; i < array.size(); i++) {
					JsonElement element = array.get(i);
					predictions[i] = gson.fromJson(element, Prediction.class);
				}
			} catch (JsonSyntaxException e) {}
		}
		// Also covers a parse failure thrown before the array was allocated.
		if (predictions == null) {
			predictions = new Prediction[] { new Prediction() };
			predictions[0].description = "Current Location";
		}
		return predictions;
    }

    @Override
    public int getCount() {
        // A null mResultList means no search results have been published yet, so the recent list
        // is shown.
        return (mResultList == null) ? mPredictions.length : mResultList.size();
    }

    @Override
    public Prediction getItem(int index) {
        return (mResultList == null) ? mPredictions[index] : mResultList.get(index);
    }

    /**
     * Drops search results so the recent list is shown again.
     */
    public void reset() {
		mResultList = null;
    	notifyDataSetChanged();
    }
    
    public void updateRecentSearch(String text) {
    	if (text == null) return;
    	// A case-insensitive duplicate returns early, without saving.
    	for (Prediction p: mPredictions) {
    		if (text.equalsIgnoreCase(p.description)) return;
    	}
    	// The list grows by one until it holds three entries.
    	if (mPredictions.length < 3) {
    		Prediction predictions[] = new Prediction[mPredictions.length + 1];
    		int i = 0;
    		for (Prediction p : mPredictions) {
    			predictions[i++] = p;
    		}
    		predictions[i] = new Prediction();
    		predictions[i].description = text;
    		mPredictions = predictions;
    	} else {
    		// Example: [Current Location, A, B] plus "C" becomes [Current Location, C, A]; B is
    		// dropped, and slot 0 is never replaced in either branch.
    		mPredictions[2] = mPredictions[1];
       		mPredictions[1] = new Prediction();
       		mPredictions[1].description = text;
    	}
    	save();
    }
    
    private void save() {
		SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	try {
    		Gson gson = new Gson();
    		// Serialisation errors are swallowed, so a failed save leaves the in-memory list as it
    		// is.
    		prefs.edit().putString(mKey, gson.toJson(mPredictions)).apply();
    	} catch (RuntimeException e) {}
    }
    
    public void setAutoCompleteFilteringListener(AutoCompleteFilteringListener listener) {
    	mListener = listener;
    }

    @Override
    public Filter getFilter() {
        // The throttle state lives in this Filter object, so it starts fresh for every getFilter
        // call.
        Filter filter = new Filter() {
        	private long mLastRequest;
        	private CharSequence mLastConstraint = "";
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // This runs on a worker thread, so the lists the adapter shows are only replaced in
                // publishResults, on the UI thread.
                ArrayList<Prediction> resultList = mResultList;
                if (constraint != null && constraint.length() > 0) {
                	// Query only if the text has not shrunk and
                	// at least 1/2 second has passed since the last request
                	long now = System.currentTimeMillis();
                	// Example: typing "ab" then "abc" 600 ms later sends a query. Deleting back to
                	// "ab" does not, and the previous result list is kept.
                	if ((mLastConstraint.length() <= constraint.length()) && ((now - mLastRequest) >= 500)) {
                		if (mListener != null) mListener.filteringStarted();
                		resultList = autocomplete(constraint.toString());
                		mLastRequest = now;
                		if (mListener != null) mListener.filteringEnded();
                	}
                	// Recorded even when no query was sent, so the shrink check always compares
                	// against the latest text.
                	mLastConstraint = constraint;
                	// Null only when no query has run and no earlier result list exists; the
                	// stored recents are used instead.
                	if (resultList != null) {
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                	} else {
                		Prediction[] predictions = loadPredictions(mKey);
                		filterResults.values = predictions;
                		filterResults.count = predictions.length;
                	}
                } else {
            		// Empty or null text always shows the stored recent list.
            		Prediction[] predictions = loadPredictions(mKey);
            		filterResults.values = predictions;
            		filterResults.count = predictions.length;
                }
                Log.d(TAG, "performFiltering: " + constraint);
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A Prediction[] replaces the recent list, and an ArrayList becomes the search
                // result list.
                if (results != null && results.values instanceof Prediction[]) {
                    mPredictions = (Prediction[]) results.values;
                } else if (results != null && results.values != null) {
                    mResultList = (ArrayList<Prediction>) results.values;
                }
                // A zero count invalidates the data instead of just signalling a change.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }
    
    /**
     * Index 0 holds the seeded "Current Location" entry unless stored data put something else
     * there.
     */
    public Prediction getCurrentLocation() {
    	return mPredictions[0];
    }
    
    /**
     * Blocking network call, run from performFiltering on the worker thread. Any exception yields
     * an empty but non-null list, so the filter then publishes that empty list rather than the
     * recents.
     */
    public ArrayList<Prediction> autocomplete(String input) {
        ArrayList<Prediction> resultList = new ArrayList<Prediction>();

        try {
            HttpRequestFactory requestFactory = 
            	HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            		@Override
            		public void initialize(HttpRequest request) {
            			// The JSON parser is what lets parseAs map the response body into
            			// PlacesResult.
            			request.setParser(new JsonObjectParser(JSON_FACTORY));
            		}
            	});
        
            // The query sends input, key and sensor=false as URL parameters.
            GenericUrl url = new GenericUrl(PLACES_AUTOCOMPLETE_API);
            url.set("input", input);
            url.set("key", PLACES_API_KEY);
            url.set("sensor", Boolean.valueOf(false));
            Log.d(TAG, "autocomplete: " + input);

            HttpRequest request = requestFactory.buildGetRequest(url);
            HttpResponse httpResponse = request.execute();
        	PlacesResult directionsResult = httpResponse.parseAs(PlacesResult.class);
        	
        	List<Prediction> predictions  = directionsResult.predictions;
        	// When the service returns no predictions, its status and error are logged and the
        	// recent list is copied in, so the dropdown still has entries.
        	if (predictions.size() > 0) {
            	// Did we get any results?
            	for (Prediction p : predictions) {
            		resultList.add(p);
            	}
        	} else {
        		Log.d(TAG, directionsResult.status + ", " + directionsResult.errorMessage);
        		// Use recent searches
            	for (Prediction p : mPredictions) {
            		resultList.add(p);
            	}
        	}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultList;
    }

}
