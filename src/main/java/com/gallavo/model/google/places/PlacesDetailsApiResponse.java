package com.gallavo.model.google.places;

import com.google.gson.annotations.SerializedName;

/**
 * Wraps a place-details reply. The type of result is chosen by the caller.
 */
public class PlacesDetailsApiResponse<T> {
	/**
	 * Defaults to true and is only changed if the JSON contains "success".
	 */
	public boolean success = true;

	@SerializedName("html_attributions")
	public String[] html_attributions;

	@SerializedName("result")
	public T result;

	@SerializedName("types")
	public String[] types;

	@SerializedName("url")
	public String url;

	/**
	 * Gson builds replies through this constructor, so success keeps its default.
	 */
	private PlacesDetailsApiResponse() {
	}

	/**
	 * Package-private, so only code in this package can wrap a result directly.
	 */
	PlacesDetailsApiResponse(T result) {
		this.result = result;
	}
}
