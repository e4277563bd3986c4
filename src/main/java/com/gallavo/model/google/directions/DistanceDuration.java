/*
 * Gson model of a distance-matrix response: origin and destination address arrays, and rows of
 * elements that each hold a status, distance, duration and optional traffic duration. The
 * index-based getters read only the first row, so they fit a single-origin request where index
 * picks the destination. When rows or elements are missing, distance and duration return 0 and
 * status returns an empty string.
 */
package com.gallavo.model.google.directions;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DistanceDuration {
	@SerializedName("destination_addresses") public String[] destination_addresses;
	@SerializedName("origin_addresses") public String[] origin_addresses;
	
	@SerializedName("rows") public List<Element> rows;
	
	
	public class Element {
		@SerializedName("elements") public List<DistanceDurationStatus> elements;
	}
	
	public static class DistanceDurationStatus {
		@SerializedName("status") public String status;
		@SerializedName("duration_in_traffic") public TextValuePair durationInTraffic;
		@SerializedName("distance") public TextValuePair distance;
		@SerializedName("duration") public TextValuePair duration;
	}
	
	public static class TextValuePair {
		@SerializedName("text") public String text;
		@SerializedName("value") public double value;
	}
	
	
	@Override public String toString(){
		String address1 =addresses(origin_addresses); 
		String address2 = addresses(destination_addresses);
		return address1 + ", " + address2 + ": " + rows.size() + " rows";
	}
	
	/**
	 * Each entry is followed by ", ", leaving a trailing separator; a null array yields the text
	 * null.
	 */
	String addresses(String[] addresses){
		if (addresses != null) {
			String a = "";
			for (String s:addresses){ a = a + s + ", "; }
			return a;
		}
		return "null";
	}
	
	/**
	 * Returns the first row's element list as is; rows must be non-empty.
	 */
	public List<DistanceDurationStatus> getElementsList()
	{
		return rows.get(0).elements;
	}
	
	/**
	 * Unlike the other index getters, index here selects a row; null when it is out of range.
	 */
	public Element getElement(int index)
	{
		if (rows != null && rows.size() > index)
			return rows.get(index);
		return null;
	}
	
	/**
	 * Index selects within row 0. For example, with rows [[a, b]], index 1 returns b and index 2
	 * returns null.
	 */
	public DistanceDurationStatus getDistanceDurationStatus(int index)
	{
		if (rows != null && rows.size() > 0) {
			Element e = rows.get(0);
			if (e != null && e.elements.size() > index){
				return e.elements.get(index);
			}
		}		
		return null;
	}

	
	public double getDistance(int index){
		DistanceDurationStatus dds = getDistanceDurationStatus(index);
		
		return (dds != null && dds.distance != null) ? dds.distance.value : 0;
	}
	
	public double getDuration(int index)
	{
		DistanceDurationStatus dds = getDistanceDurationStatus(index);
		// Reads plain duration only; duration_in_traffic is mapped but not used here.
		return (dds != null && dds.duration!= null) ? dds.duration.value: 0;
	}
	
	public String getStatus(int index)
	{
            DistanceDurationStatus dds = getDistanceDurationStatus(index);
            return dds != null ? dds.status : "";
	}

        
}
