/*
 * Cache entry for a custom dimension property. The ID, number and name go to BaseCache, and the
 * owning dimension's ID is kept here, fixed at construction.
 */
package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * 维度的自定义属性
 */
public class CustomProperty extends BaseCache {
    private static final long serialVersionUID = 1L;

    private final Long dimensionId;

    public CustomProperty(Long id, String number, String name, Long dimensionId) {
        super(id, number, name);
        this.dimensionId = dimensionId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}
