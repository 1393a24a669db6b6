/*
 * Caches lazily loaded values in three nested concurrent maps keyed by model ID, then a
 * dimension-level ID, then a string key. getOrLoad creates any missing level and calls the loader
 * only on a miss. The two remove methods drop one dimension's entries or a whole model's, so those
 * values reload on next access.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * 按体系、维度分开存放的缓存：键为 体系ID → 维度ID → 缓存项
 */
public class ModelDimensionCache<V> {

    private final Map<Long, Map<Long, Map<String, V>>> values = new ConcurrentHashMap<>(16);

    public V getOrLoad(Long modelId, Long dimensionId, String key, Supplier<V> loader) {
        return values.computeIfAbsent(modelId, k -> new ConcurrentHashMap<>(16))
                .computeIfAbsent(dimensionId, k -> new ConcurrentHashMap<>(16))
                .computeIfAbsent(key, k -> loader.get());
    }

    public void remove(Long modelId, Long dimensionId) {
        Map<Long, Map<String, V>> modelValues = values.get(modelId);
        if (modelValues != null) {
            modelValues.remove(dimensionId);
        }
    }

    public void remove(Long modelId) {
        values.remove(modelId);
    }
}
