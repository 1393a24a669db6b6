/*
 * Provides null-tolerant emptiness checks and small collection helpers. It also checks whether a
 * dimension-to-member condition falls inside a reference range of members per dimension.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        // Null or empty on either side means no overlap.
        if (isEmpty(a) || isEmpty(b)) {
            return false;
        }
        for (Object item : a) {
            // The cost depends on b's contains, so pass a Set as b for large inputs.
            if (b.contains(item)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** 单个元素的列表，元素为空时为空列表 */
    public static <T> List<T> asList(T item) {
        List<T> list = new ArrayList<>(1);
        // A null item gives an empty mutable list, not a list holding null.
        if (item != null) {
            list.add(item);
        }
        return list;
    }

    /**
     * 条件（维度 -> 成员）的每个维度：引用范围中有该维度时须包含条件成员，没有该维度时不限制
     */
    public static boolean include(Map<Long, Set<Long>> refMemberMap, Map<Long, Long> condition) {
        // Example: with ref {1:{10,11}}, condition {1:10, 2:20} is true because dimension 2 is
        // absent, while condition {1:12} is false. An empty refMemberMap accepts every condition,
        // but an empty set rejects every member of its dimension.
        for (Map.Entry<Long, Long> entry : condition.entrySet()) {
            Set<Long> refMembers = refMemberMap.get(entry.getKey());
            if (refMembers != null && !refMembers.contains(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 同 include，但引用范围中成员为空的维度也不限制
     */
    public static boolean includeByIgn(Map<Long, Set<Long>> refMemberMap, Map<Long, Long> condition) {
        for (Map.Entry<Long, Long> entry : condition.entrySet()) {
            Set<Long> refMembers = refMemberMap.get(entry.getKey());
            // Unlike include, an empty set here acts like an absent dimension; for example, ref
            // {1:{}} with condition {1:12} is true.
            if (isNotEmpty(refMembers) && !refMembers.contains(entry.getValue())) {
                return false;
            }
        }
        return true;
    }
}
