/*
 * Callback interface whose single call() method takes and returns nothing.
 */
package com.gallavo.util;

public interface AsyncCallback {
	public void call();
}
