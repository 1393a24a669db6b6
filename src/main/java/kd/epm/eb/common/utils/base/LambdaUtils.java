/*
 * Finds the first element, or its position, that matches a predicate.
 */
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * 集合查找
 */
public class LambdaUtils {

    /** 第一个满足条件的元素，没有时为null */
    public static <T> T getTarget(Collection<T> items, Predicate<T> predicate) {
        if (items == null) {
            return null;
        }
        for (T item : items) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /** 第一个满足条件的元素的位置，没有时为null */
    public static <T> Integer getTargetIndexInteger(List<T> items, Predicate<T> predicate) {
        // A null list ends the loop at once, so null is returned.
        for (int i = 0; items != null && i < items.size(); i++) {
            if (predicate.test(items.get(i))) {
                return i;
            }
        }
        return null;
    }
}
