/*
 * A HashMap from property name to value for a business object, optionally tagged with the number
 * of the entity it belongs to.
 */
package kd.epm.eb.common.orm.map;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务对象的JSON数据：属性名 -> 值（基础资料与分录为嵌套的Map）
 */
public class EntityJsonMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Null when the map is built with the no-argument constructor.
     */
    private String entityNumber;

    public EntityJsonMap() {
        super();
    }

    /** 某实体对象的JSON数据（propertyTypes：实体 -> 属性 -> 类型，按类型读的值原样保留） */
    public EntityJsonMap(String entityNumber, Map<String, Map<String, String>> propertyTypes, Map<String, Object> source) {
        // Copies the source entries into this map through the HashMap copy constructor, and a null
        // source gives an empty map.
        super(source == null ? new HashMap<>(1) : source);
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
