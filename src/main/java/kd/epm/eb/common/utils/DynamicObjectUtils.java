/*
 * Looks up a property of an entity by name through the platform metadata cache and gives a
 * property's display text.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 单据对象的属性
 */
public class DynamicObjectUtils {

    /** 对象实体的属性，没有时为null */
    public static IDataEntityProperty getEntityProperty(DynamicObject obj, String name) {
        MainEntityType type = obj == null ? null : EntityMetadataCache.getDataEntityType(obj.getEntityName());
        // A null object or an entity type unknown to the metadata cache gives null instead of an
        // exception.
        return type == null ? null : type.getAllFields().get(name);
    }

    public static String getDisplayName(IDataEntityProperty property) {
        // The property's own name is the fallback when it has no display name.
        return property.getDisplayName() == null ? property.getName() : property.getDisplayName();
    }
}
