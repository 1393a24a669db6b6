/*
 * Keeps one MemberPropCache per model id per thread. getOrCreate builds it from the database on
 * first use, and remove drops all of the current thread's caches so the next call reloads them.
 */
package kd.epm.eb.common.cache.propertycache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * 成员属性缓存：每个线程每个体系一份，remove后重新加载
 */
public class MemberPropCacheService {

    private static final ThreadLocal<Map<Long, MemberPropCache>> CACHES = ThreadLocal.withInitial(HashMap::new);

    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHES.get().computeIfAbsent(modelId, MemberPropCache::new);
    }

    public static void remove() {
        CACHES.remove();
    }
}
