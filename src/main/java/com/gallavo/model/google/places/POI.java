package com.gallavo.model.google.places;

/**
 * A point of interest returned by a Places source.
 */
public class POI {
    public String name;
    public String address;
    public double lat;
    public double lng;
}
