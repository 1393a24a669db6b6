// Stand-in for the host platform's metadata helper: the entity type of an entity name.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetadataServiceHelper {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return new DynamicObject(entityName).getDataEntityType();
    }
}
