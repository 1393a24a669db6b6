/*
 * Holds two values in public final fields that are set once in the constructor. It can be
 * serialized only when both held values are serializable.
 */
package kd.epm.eb.common;

import java.io.Serializable;

/**
 * 一对值
 */
public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
