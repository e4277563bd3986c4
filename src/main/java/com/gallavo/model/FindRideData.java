/*
 * Plain holder for a trip request: a time, plus a start and a destination, each as text and as a
 * Places prediction, all stored exactly as passed to the constructor.
 */
package com.gallavo.model;

import com.gallavo.model.google.places.Prediction;

import java.util.Date;

public class FindRideData
{
    public Date time;
    
    public String start;
    public Prediction predictionStart;
    
    public String destination;
    public Prediction predictionEnd;
    
    public FindRideData(Date theTime, String startStr, Prediction predStart, String endStr, Prediction predEnd)
    {
        time = theTime;
        
        start = startStr;
        predictionStart = predStart;
        
        destination = endStr;
        predictionEnd = predEnd;
    }
}
