package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 集合工具类
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /** 两个集合是否有共同元素 */
    public static boolean checkIntersection(Collection<?> a, Collection<?> b) {
        if (isEmpty(a) || isEmpty(b)) {
            return false;
        }
        for (Object item : a) {
            if (b.contains(item)) {
                return true;
            }
        }
        return false;
    }
}
