/*
 * Holds one place prediction mapped through Key annotations and lets it travel in Android Parcels.
 * writeToParcel and CREATOR must use the same field order.
 */
package com.gallavo.model.google.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class Prediction implements Parcelable {
	@Key(value = "provider_id")
	public String id;

	/**
	 * Shows the description, which is null if the reply had none.
	 */
	@Override
	public String toString() {
		return description;
	}

	@Key(value = "place_id")
	public String placeId;

	@Key(value = "reference")
	public String reference;

	@Key(value = "description")
	public String description;

	public static final Parcelable.Creator<Prediction> CREATOR = new Parcelable.Creator<Prediction>() {
		public Prediction createFromParcel(Parcel parcel) {
			// Reads in the order writeToParcel writes: description, id, reference, placeId.
			// Changing one order without the other puts values into the wrong fields.
			Prediction prediction = new Prediction();
			prediction.description = parcel.readString();
			prediction.id = parcel.readString();
			prediction.reference = parcel.readString();
			prediction.placeId = parcel.readString();
			return prediction;
		}
		
		public Prediction[] newArray(int size) {
			return new Prediction[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Null fields are written as empty strings, so after a round trip a null comes back as ""
		// and not as null.
		parcel.writeString(description == null ? "" : description);
		parcel.writeString(id == null ? "" : id);
		parcel.writeString(reference == null ? "" : reference);
		parcel.writeString(placeId == null ? "" : placeId);
	}
}
