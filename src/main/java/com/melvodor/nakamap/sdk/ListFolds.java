/*
 * Left fold over a list: fold feeds each item and the running value to the accumulator, and
 * returns the initial value unchanged for a null or empty list.
 */
package com.melvodor.nakamap.sdk;

import java.util.List;

public final class ListFolds {

    public interface Accumulator<A, B> {
        B accumulate(B accumulated, A item);
    }

    public interface Predicate<T> {
        boolean test(T value);
    }

    public static <A, B> B fold(List<A> list, B initial, Accumulator<A, B> func) {
        if (list != null) {
            for (A item : list) {
                initial = func.accumulate(initial, item);
            }
        }
        return initial;
    }
}
