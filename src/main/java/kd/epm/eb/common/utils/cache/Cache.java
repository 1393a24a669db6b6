/*
 * Process-wide singleton text cache with an optional expiry per key, kept in a second map. Expired
 * entries are dropped only when get reads them.
 */
package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 带过期时间的文本缓存
 */
public class Cache {

    private static final Cache INSTANCE = new Cache();

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expireAt = new ConcurrentHashMap<>();

    public static Cache get() {
        return INSTANCE;
    }

    public String get(String key) {
        // An entry counts as expired only once the current time is strictly past its deadline;
        // keys with no deadline never expire.
        Long expire = expireAt.get(key);
        if (expire != null && expire < System.currentTimeMillis()) {
            values.remove(key);
            expireAt.remove(key);
        }
        return values.get(key);
    }

    /** 不过期 */
    public void set(String key, String value) {
        values.put(key, value);
        // Clearing the deadline makes a key that was earlier set with a time limit permanent.
        expireAt.remove(key);
    }

    public void set(String key, String value, long time, TimeUnit unit) {
        values.put(key, value);
        // The deadline is absolute epoch millis; for example, 5 MINUTES set at time t is stored as
        // t plus 300000.
        expireAt.put(key, System.currentTimeMillis() + unit.toMillis(time));
    }
}
