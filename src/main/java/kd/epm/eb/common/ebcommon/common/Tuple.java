/*
 * Triple whose three public final fields are read directly as p1, p2 and p3. Within this class it
 * can only be built through create, and any value may be null.
 */
package kd.epm.eb.common.ebcommon.common;

/**
 * 三个值的组合
 */
public class Tuple<A, B, C> {
    public final A p1;
    public final B p2;
    public final C p3;

    private Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
        return new Tuple<>(p1, p2, p3);
    }
}
