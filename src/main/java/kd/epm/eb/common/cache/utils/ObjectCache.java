/*
 * Interns strings in one process-wide concurrent map so equal strings share a single instance.
 * valueOf returns the first instance stored for a value and passes null through, and entries are
 * never removed.
 */
package kd.epm.eb.common.cache.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象缓存：相等的字符串共用同一个实例
 */
public class ObjectCache {

    private static final ObjectCache INSTANCE = new ObjectCache();

    private final ConcurrentHashMap<String, String> strings = new ConcurrentHashMap<>();

    public static ObjectCache get() {
        return INSTANCE;
    }

    public String valueOf(String value) {
        return value == null ? null : strings.computeIfAbsent(value, v -> v);
    }
}
