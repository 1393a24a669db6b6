/*
 * Provides the single shared model-dimension cache of member-ID lists for property ranges and adds
 * nothing to the inherited getOrLoad and remove.
 */
package kd.epm.eb.common.cache;

import java.util.List;

/**
 * 属性范围缓存：视图中带有某属性值的成员ID，键为“视图ID!属性值ID”
 */
public class PropRangeCacheService extends ModelDimensionCache<List<Long>> {

    private static final PropRangeCacheService INSTANCE = new PropRangeCacheService();

    public static PropRangeCacheService get() {
        return INSTANCE;
    }
}
