/*
 * Keeps one IModelCacheHelper per model ID in a process-wide concurrent map and builds it with
 * ModelCacheHelper.load on first use. remove drops one model or all models, but callers still
 * holding the old helper keep using it.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * 每个体系一份缓存，移除后下次访问时重新加载
 */
public class ModelCacheContext {

    private static final Map<Long, IModelCacheHelper> CACHES = new ConcurrentHashMap<>();

    public static IModelCacheHelper getOrCreate(Long modelId) {
        // computeIfAbsent runs the load at most once for a missing model, and concurrent callers
        // for that model wait for it to finish.
        return CACHES.computeIfAbsent(modelId, ModelCacheHelper::load);
    }

    public static void remove(Long modelId) {
        CACHES.remove(modelId);
    }

    /** 清除全部体系缓存 */
    public static void remove() {
        CACHES.clear();
    }
}
