/*
 * Contract for turning string-keyed request parameters into a list of POI objects.
 */
package com.gallavo.model.google.places;

import java.util.ArrayList;
import java.util.HashMap;

public interface Places {

	public ArrayList<POI> getPlaces(HashMap<String,String> params);

}
