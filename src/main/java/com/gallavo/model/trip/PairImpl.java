/*
 * Immutable, serializable pair; its membership, opposite, reflexivity and equality tests all
 * compare elements through Tuples.equals.
 */
package com.gallavo.model.trip;

import java.io.Serializable;
import java.util.NoSuchElementException;

final class PairImpl<T> implements Pair<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T _first;
	private final T _second;

	public PairImpl(T first, T second) {
		_first = first;
		_second = second;
	}
	
	public T getFirst() {
		return _first;
	}

	public T getSecond() {
		return _second;
	}

	@Override
	public boolean isReflexive() {
		return Tuples.equals(_first, _second);
	}

	@Override
	public boolean contains(T t) {
		return (Tuples.equals(_first, t) || Tuples.equals(_second, t));
	}

	@Override
	public T getOpposite(T t) {
		// For a reflexive pair both branches match, so the first wins and the shared value comes
		// back; a value in neither slot throws.
		if (Tuples.equals(_first, t))
			return _second;
		else if (Tuples.equals(_second, t))
			return _first;
		else
			throw new NoSuchElementException();
	}

	@Override
	public PairImpl<T> swap() {
		return new PairImpl<T>(_second, _first);
	}

	/**
	 * Combines both slots order-sensitively with 31, counting null as 0, so Pair(a,b) and
	 * Pair(b,a) usually hash differently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_first == null) ? 0 : _first.hashCode());
		result = prime * result
				+ ((_second == null) ? 0 : _second.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match rather than instanceof, so only another PairImpl can be
		// equal; slots are compared position by position.
		if (getClass() != obj.getClass())
			return false;
		@SuppressWarnings("rawtypes")
		final PairImpl other = (PairImpl) obj;
		return (Tuples.equals(_first, other._first) && Tuples.equals(_second, other._second));
	}

	@Override
	public String toString() {
		return "Pair(" + _first + "," + _second + ")";
	}

}
