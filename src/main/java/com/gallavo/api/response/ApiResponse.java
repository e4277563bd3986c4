/*
 * Generic reply envelope read by Gson from backend JSON: a success flag, a message, an id taken
 * from the "mUid" key, and the payload typed by T.
 */
package com.gallavo.api.response;

import com.google.gson.annotations.SerializedName;

public class ApiResponse<T> {

    @SerializedName("success")
    public boolean success = true;

    @SerializedName("message")
    public String message;

    @SerializedName("mUid")
    public String uid;

    @SerializedName("result")
    public T result;

    public ApiResponse(T result) {
        this.result = result;
    }
}
