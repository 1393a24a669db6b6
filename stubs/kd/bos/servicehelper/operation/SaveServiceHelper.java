// Stand-in for the host platform's save helper: inserts or updates by id in the H2 data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            EntityStore.save(obj);
        }
        return dataEntities;
    }
}
