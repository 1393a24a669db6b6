package kd.epm.eb.common;

import java.io.Serializable;

/**
 * 一对值
 */
public class Pair<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final K p1;
    public final V p2;

    public Pair(K p1, V p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
