/*
 * Cache entry for one value of a custom property. It holds a reference to its property so the long
 * number can be built from both numbers. getProp is an alias of getProperty.
 */
package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * 自定义属性的属性值，长编码为“属性编码!属性值编码”
 */
public class CustomPropertyValue extends BaseCache {
    private static final long serialVersionUID = 1L;

    private final CustomProperty property;

    public CustomPropertyValue(Long id, String number, String name, CustomProperty property) {
        super(id, number, name);
        this.property = property;
    }

    public CustomProperty getProperty() {
        return property;
    }

    public String getLongNumber() {
        // For example, property number "P1" with value number "V2" gives "P1!V2". A null property
        // throws NullPointerException here.
        return property.getNumber() + "!" + getNumber();
    }

    public CustomProperty getProp() {
        return getProperty();
    }
}
