/*
 * Generic callback with onSuccess for a result of type T and onError for a failure.
 */
package com.gallavo.util;

public interface Callback<T> {

  public void onSuccess(T result);

  public void onError(Exception e);
}
