/*
 * Holds a place-prediction reply mapped through the Google API client Key annotations: a status
 * string, its predictions and any error message.
 */
package com.gallavo.model.google.places;

import com.google.api.client.util.Key;

import java.util.List;

public class PlacesResult {
	@Key(value = "status")
	public String status;

	@Key(value = "predictions")
	public List<Prediction> predictions;

	@Key(value = "error_message")
	public String errorMessage;
}
