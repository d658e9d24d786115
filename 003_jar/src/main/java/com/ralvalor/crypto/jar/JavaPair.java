/*
 * Immutable two-value holder with public first and second; the constructor is private, so
 * instances come only from create.
 */
package com.ralvalor.crypto.jar;

/**
 * 二元组，与002_jar返回的android.util.Pair相同：first为第一个值，second为第二个值
 */
public class JavaPair<F, S> {
    public final F first;
    public final S second;

    private JavaPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> JavaPair<A, B> create(A a, B b) {
        return new JavaPair<A, B>(a, b);
    }
}
