/*
 * Parses a route-matrix reply with Gson and converts it to the directions DistanceDuration shape:
 * origin and destination address lists plus rows of distance/duration elements. Request builds the
 * matching request. It puts origins and then destinations into one location list, sets allToAll or
 * manyToOne, and for many-to-one moves the single destination to index 0. The reply's flags pick
 * the converter. Each converter expects that layout: index 0 is the origin in one-to-many and the
 * destination in many-to-one. Distances are read as miles and written as meters; times are read as
 * seconds.
 */
package com.gallavo.model.mapquest;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DistanceDuration {
	@SerializedName("info")
	public Info info;
	/**
	 * The converters index these with the Request layout: the single origin or destination at 0,
	 * the other side after it.
	 */
	@SerializedName("locations")
	public Location[] locations;
	/**
	 * Gson reads the entries as Double. Distance entries are cast to Double when converted; any
	 * other element type throws ClassCastException.
	 */
	@SerializedName("time")
	public Object[] time;
	/**
	 * Distances in miles, matched to time by index; the converters' casts accept only Double
	 * entries here.
	 */
	@SerializedName("distance")
	public Object[] distance;
	/**
	 * Reply flags that toGoogleMatrixData tests in order; allToAll wins when both are true.
	 */
	@SerializedName("allToAll")
	public boolean allToAll;
	@SerializedName("manyToOne")
	public boolean manyToOne;

	/**
	 * Returns null for an out-of-range index instead of throwing; a null locations array still
	 * throws NullPointerException.
	 */
	public String getAddress(int idx) {
		if (idx >= 0 && idx < locations.length) {
			return locations[idx].getAddress();
		} else {
			return null;
		}
	}

	/**
	 * A reply with neither flag set is converted as one-to-many.
	 */
	public com.gallavo.model.google.directions.DistanceDuration toGoogleMatrixData() {
		com.gallavo.model.google.directions.DistanceDuration result = new com.gallavo.model.google.directions.DistanceDuration();

		if (allToAll) {
			buildAllToAll(result);
		} else if (manyToOne) {
			buildManyToOne(result);
		} else {
			buildOneToMany(result);
		}

		return result;
	}

	private void buildAllToAll(com.gallavo.model.google.directions.DistanceDuration distanceDuration) {
		// Both address lists get every location, and rows is left as an empty list, so no distance
		// or time is copied in this case.
		distanceDuration.origin_addresses = new String[locations.length];
		for (int i = 0; i < locations.length; i++) {
			distanceDuration.origin_addresses[i] = getAddress(i);
		}

		distanceDuration.destination_addresses = new String[locations.length];
		for (int i = 0; i < locations.length; i++) {
			distanceDuration.destination_addresses[i] = getAddress(i);
		}

		distanceDuration.rows = new ArrayList<com.gallavo.model.google.directions.DistanceDuration.Element>();
	}

	/**
	 * Location 0 is the only destination and locations 1 to n-1 are the origins. With 4 locations
	 * that gives 3 origins and 3 rows of one element each. An empty locations array throws
	 * NegativeArraySizeException here.
	 */
	private void buildManyToOne(com.gallavo.model.google.directions.DistanceDuration distanceDuration) {
		distanceDuration.origin_addresses = new String[locations.length - 1];
		distanceDuration.destination_addresses = new String[1];
		distanceDuration.destination_addresses[0] = getAddress(0);
		for (int i = 1; i < locations.length; i++) {
			distanceDuration.origin_addresses[i - 1] = getAddress(i);
		}

		distanceDuration.rows = new ArrayList<com.gallavo.model.google.directions.DistanceDuration.Element>();
		for (int i = 1; i < locations.length; i++) {
			// Element is an inner class, so it is created through the result instance.
			com.gallavo.model.google.directions.DistanceDuration.Element row = distanceDuration.new Element();
			row.elements = new ArrayList<com.gallavo.model.google.directions.DistanceDuration.DistanceDurationStatus>();

			// Row i holds entry i, origin i to the destination; distance[0] and time[0] are never read.
			for (int j = i; j <= i; j++) {
				com.gallavo.model.google.directions.DistanceDuration.DistanceDurationStatus dds = new com.gallavo.model.google.directions.DistanceDuration.DistanceDurationStatus();
				dds.status = "OK";
				dds.distance = new com.gallavo.model.google.directions.DistanceDuration.TextValuePair();
				// Miles to meters: 2.5 mi gives 4023.36 m, with the text "2.50 mi".
				dds.distance.value = (Double) distance[j] * 1609.344;
				// String.format without a Locale uses the default one, so the decimal separator
				// can be a comma.
				dds.distance.text = String.format("%.02f mi", (Double) distance[j]);
				dds.duration = new com.gallavo.model.google.directions.DistanceDuration.TextValuePair();
				dds.duration.value = ((Number) time[j]).doubleValue();
				// The seconds are cut to whole minutes: 754 s gives "12 min".
				dds.duration.text = String.format("%d min", (long) dds.duration.value / 60);

				row.elements.add(dds);
			}
			distanceDuration.rows.add(row);
		}

	}

	/**
	 * Location 0 is the only origin and locations 1 to n-1 are the destinations, so with 4
	 * locations there are 3 destination addresses.
	 */
	private void buildOneToMany(com.gallavo.model.google.directions.DistanceDuration distanceDuration) {
		distanceDuration.origin_addresses = new String[1];
		distanceDuration.destination_addresses = new String[locations.length - 1];
		distanceDuration.origin_addresses[0] = getAddress( 0);
		for (int i = 1; i < locations.length; i++) {
			distanceDuration.destination_addresses[i - 1] = getAddress( i);
		}

		distanceDuration.rows = new ArrayList<com.gallavo.model.google.directions.DistanceDuration.Element>();
		// origin_addresses has length 1 here, so exactly one row is built.
		for (int i = 0; i < distanceDuration.origin_addresses.length; i++) {
			com.gallavo.model.google.directions.DistanceDuration.Element row = distanceDuration.new Element();
			row.elements = new ArrayList<com.gallavo.model.google.directions.DistanceDuration.DistanceDurationStatus>();

			// The element count follows distance.length, not the number of locations; entry 0 is
			// skipped, and time must be at least as long as distance.
			for (int j = 1; j < distance.length; j++) {
				com.gallavo.model.google.directions.DistanceDuration.DistanceDurationStatus dds = new com.gallavo.model.google.directions.DistanceDuration.DistanceDurationStatus();
				dds.status = "OK";
				dds.distance = new com.gallavo.model.google.directions.DistanceDuration.TextValuePair();
				dds.distance.value = (Double) distance[j] * 1609.344;
				dds.distance.text = String.format("%.02f mi", (Double) distance[j]);
				dds.duration = new com.gallavo.model.google.directions.DistanceDuration.TextValuePair();
				dds.duration.value = ((Number) time[j]).doubleValue();
				dds.duration.text = String.format("%d min", (long) dds.duration.value / 60);

				row.elements.add(dds);
			}
			distanceDuration.rows.add(row);
		}
	}

	/**
	 * Copies origins first and destinations after them into locations, then sets a flag for the
	 * layout. One origin sets no flag, and neither do several origins with no destination.
	 */
	public static class Request {
		public Request(ArrayList<com.google.android.gms.maps.model.LatLng> origins,
				ArrayList<com.google.android.gms.maps.model.LatLng> destinations) {
			locations = new Location[origins.size() + destinations.size()];

			int n = 0;

			for (com.google.android.gms.maps.model.LatLng l : origins) {
				locations[n] = new Location(l);
				n++;
			}

			for (com.google.android.gms.maps.model.LatLng l : destinations) {
				locations[n] = new Location(l);
				n++;
			}

			// Example: origins A, B, C and destination D give A, B, C, D, and the shift below
			// turns that into D, A, B, C.
			if ((origins.size() > 1) && (destinations.size() > 1)) {
				options.put("allToAll", true);
			} else if ((origins.size() > 1) && (destinations.size() == 1)) {
				options.put("manyToOne", true);

				// Move the single destination to the front, keeping the origins in order
				Location l = locations[locations.length - 1];
				// System.arraycopy handles overlapping ranges as if through a temporary copy, so
				// shifting right by one keeps every origin.
				System.arraycopy(locations, 0, locations, 1, locations.length - 1);
				locations[0] = l;
			}
		}

		@SerializedName("locations")
		public Location[] locations;

		@SerializedName("options")
		public HashMap<String, Object> options = new HashMap<String, Object>();

		/**
		 * Replaces an existing key, including a flag set by the constructor.
		 */
		public void addOption(String key, Object val) {
			this.options.put(key, val);
		}

		/**
		 * Location keys are written unquoted, the options as JSON. Commas go only between locations,
		 * and an empty array gives "locations:[]".
		 */
		public String toJson() {
			StringBuilder buf = new StringBuilder();

			buf.append("{");

			buf.append("locations:[");
			for (int i = 0; i < locations.length; i++) {
				Location location = locations[i];
				buf.append(location.toJson());
				if (i < locations.length - 1) {
					buf.append(",");
				}
			}
			buf.append("],");

			// Gson writes the map as real JSON, for example {"manyToOne":true}; its key order
			// follows HashMap iteration.
			buf.append("options:").append(new com.google.gson.Gson().toJson(options));

			buf.append("}");

			return buf.toString();
		}
	}

	public static class Info {
		@SerializedName("statuscode")
		public int statusCode;
		@SerializedName("copyright")
		public HashMap<String, String> copyright;
		@SerializedName("messages")
		public Object[] messages;
	}

	public static class LatLng {
		LatLng(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		@SerializedName("lat")
		public double lat;
		@SerializedName("lng")
		public double lng;

		public String toJson() {
			// Locale.US keeps the decimal point a dot whatever the device locale, and %f gives six
			// decimals.
			return String.format(Locale.US, "{lat: %f,lng: %f}", lat, lng);
		}
	}

	public static class Location {
		@SerializedName("sideOfStreet")
		public String sideOfStreet;
		@SerializedName("adminArea5")
		public String adminArea5;
		@SerializedName("adminArea4")
		public String adminArea4;
		@SerializedName("adminArea3")
		public String adminArea3;
		@SerializedName("adminArea2")
		public String adminArea2;
		@SerializedName("adminArea1")
		public String adminArea1;
		@SerializedName("dragPoint")
		public boolean dragPoint;
		@SerializedName("geocodeQualityCode")
		public String geocodeQualityCode;
		@SerializedName("street")
		public String street;
		@SerializedName("postalCode")
		public String postalCode;
		@SerializedName("geocodeQuality")
		public String geocodeQuality;
		@SerializedName("adminArea5Type")
		public String adminArea5Type;
		@SerializedName("adminArea4Type")
		public String adminArea4Type;
		@SerializedName("adminArea3Type")
		public String adminArea3Type;
		@SerializedName("adminArea2Type")
		public String adminArea2Type;
		@SerializedName("adminArea1Type")
		public String adminArea1Type;
		@SerializedName("type")
		public String type;
		@SerializedName("latLng")
		public LatLng latLng;
		@SerializedName("linkId")
		public int linkId;
		@SerializedName("displayLatLng")
		public LatLng displayLatLng;

		/**
		 * Request locations carry only coordinates; the other fields stay null or zero unless
		 * parsing fills them.
		 */
		Location(com.google.android.gms.maps.model.LatLng latLng) {
			this.latLng = new LatLng(latLng.latitude, latLng.longitude);
		}

		public String toJson() {
			StringBuffer buf = new StringBuffer();

			buf.append("{");

			// Only latLng is written, so a location without one becomes {}.
			if (latLng != null) {
				buf.append("latLng:");
				buf.append(latLng.toJson());
			}

			buf.append("}");

			return buf.toString();
		}

		/**
		 * Cached on the first getAddress call; later changes to the admin fields are not picked
		 * up.
		 */
		HashMap<String, String> adminAreaMap;

		public String getAddress() {
			if (adminAreaMap == null) {
				adminAreaMap = new HashMap<String, String>();

				// Keys are the type strings and values the lower-cased names. A type whose name is
				// null throws NullPointerException, and a repeated type keeps the higher-numbered
				// area because it is put later.
				if (adminArea1Type != null) {
					adminAreaMap.put(adminArea1Type, adminArea1.toLowerCase());
				}
				if (adminArea2Type != null) {
					adminAreaMap.put(adminArea2Type, adminArea2.toLowerCase());
				}
				if (adminArea3Type != null) {
					adminAreaMap.put(adminArea3Type, adminArea3.toLowerCase());
				}
				if (adminArea4Type != null) {
					adminAreaMap.put(adminArea4Type, adminArea4.toLowerCase());
				}
				if (adminArea5Type != null) {
					adminAreaMap.put(adminArea5Type, adminArea5.toLowerCase());
				}
			}

			// Joins the street with the areas typed exactly "city", "state" and "country". Street
			// "1 Main St", city "Springfield", state "IL", country "US" give "1 Main St,
			// springfield, il, us". Without a country the result ends in ", ".
			StringBuilder buf = new StringBuilder();

			if (street != null && street.length() > 0) {
				buf.append(street);
				buf.append(", ");
			}

			if (adminAreaMap.get("city") != null) {
				buf.append(adminAreaMap.get("city"));
				buf.append(", ");
			}

			if (adminAreaMap.get("state") != null) {
				buf.append(adminAreaMap.get("state"));
				buf.append(", ");
			}

			if (adminAreaMap.get("country") != null) {
				buf.append(adminAreaMap.get("country"));
			}

			return buf.toString();
		}

	}
}
