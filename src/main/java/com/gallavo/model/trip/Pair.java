/*
 * A two-element tuple of one type, with membership, opposite and swap.
 */
package com.gallavo.model.trip;

import java.util.NoSuchElementException;

public interface Pair<T> extends T2<T, T> {
	
	boolean isReflexive();
	boolean contains(T t);
	T getOpposite(T t) throws NoSuchElementException;
	Pair<T> swap(); 
}
