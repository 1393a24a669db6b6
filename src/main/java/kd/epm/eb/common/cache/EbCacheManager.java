/*
 * Handles a cache-reload event by dropping the event model's cache in this JVM through
 * ModelCacheContext, so the next getOrCreate rebuilds it. The data-lock and property caches are
 * left untouched.
 */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.eventbus.event.CacheReloadEvent;

/**
 * 缓存管理：广播缓存重载，各节点（此处为本 JVM）丢弃该体系的模型缓存，下次访问时重新加载
 */
public class EbCacheManager {

    private static final EbCacheManager INSTANCE = new EbCacheManager();

    public static EbCacheManager getInstance() {
        return INSTANCE;
    }

    public void broadcastCache(CacheReloadEvent event) {
        ModelCacheContext.remove(event.getPayload().getModelId());
    }
}
