/*
 * Provides the single shared model-dimension cache of custom property values and adds nothing
 * beyond the inherited getOrLoad and remove.
 */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 属性明细缓存：按长编码“属性编码!属性值编码”的属性值
 */
public class PropDetailCacheService extends ModelDimensionCache<CustomPropertyValue> {

    private static final PropDetailCacheService INSTANCE = new PropDetailCacheService();

    public static PropDetailCacheService get() {
        return INSTANCE;
    }
}
