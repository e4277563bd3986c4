package com.gallavo.model.trip;

public final class Tuples {

    private Tuples() {
    }

    public static <T> Pair<T> pair(T first, T second) {
        return new PairImpl<T>(first, second);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
