/*
 * Returns the last element of a collection in its iteration order.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;

/**
 * Map工具
 */
public class MapUtils {

    /** 集合按迭代顺序的最后一个元素，空集合为null */
    public static <T> T getLastObject(Collection<T> collection) {
        T last = null;
        if (collection != null) {
            // The whole collection is walked, so cost grows with its size; a null element at the
            // end also gives null.
            for (T item : collection) {
                last = item;
            }
        }
        return last;
    }
}
