/*
 * Holds real-time predictions for one stop key, read by Gson. Each Prediction carries an estimated
 * time in epoch seconds, which getTime turns into a phrase relative to the current clock.
 */
package com.gallavo.model.transit;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RealTime {

    @SerializedName("stop_key_name")
    public String stopKeyName;

    @SerializedName("predictions")
    public ArrayList<Prediction> predictions;

    public static class Prediction {

        @SerializedName("direction_num")
        public String directionNum;

        @SerializedName("minutes")
        private String minutes;

        @SerializedName("summary")
        public String summary;

        @SerializedName("route_id")
        public String routeId;

        /**
         * Seconds since the epoch; getTime multiplies by 1000 to get milliseconds.
         */
        @SerializedName("est_time")
        public long estimatedTime;

        public String getTime() {
            long now = System.currentTimeMillis();
            Log.d(Prediction.class.getSimpleName(), "PREDICTION: " + now + " -> " + (estimatedTime * 1000));
            // Resolution is whole minutes, e.g. an est_time two minutes after now reads as "in 2
            // minutes" in an English locale.
            return DateUtils.getRelativeTimeSpanString(estimatedTime * 1000, now, DateUtils.MINUTE_IN_MILLIS).toString();
        }
    }

    public Prediction getPrediction(Transit transit) {
        // Takes the first prediction, or null when the list is null or empty; the transit argument
        // is not read.
        return predictions != null && predictions.size() > 0 ? predictions.get(0) : null;
    }
}
