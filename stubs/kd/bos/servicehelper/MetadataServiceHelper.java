// Stand-in for the host platform's metadata helper: the entity type of an entity name, with its properties.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;

public class MetadataServiceHelper {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return new DynamicObjectType(entityName, new DataEntityPropertyCollection(EntityStore.propertyNames(entityName)));
    }
}
