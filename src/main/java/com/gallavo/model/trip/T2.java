/*
 * Read-only access to the two components of a two-typed tuple.
 */
package com.gallavo.model.trip;

public interface T2<S1, S2> {

	S1 getFirst();
	S2 getSecond();
}
