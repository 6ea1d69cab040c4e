/*
 * Mutable generic holder of two values; both public fields start as null and can be reassigned
 * freely.
 */
package com.solralor.dailyfeed.api.common;

public class Pair<TFirst, TSecond> {

    public TFirst first = null;
    public TSecond second = null;

    public Pair() {

    }

    public Pair(TFirst first, TSecond second) {
        this.first = first;
        this.second = second;
    }

}
