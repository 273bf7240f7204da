/*
 * Mutable pair held in two public fields; toString prints "(first, second)".
 */
package com.af.util;

/**
 * @Description 二元组
 */
public class TwoTuple<A, B> {
    public A first;
    public B second;

    public TwoTuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
