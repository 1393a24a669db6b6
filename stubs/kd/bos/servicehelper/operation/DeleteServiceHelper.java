// Stand-in for the host platform's delete helper on the H2 data store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
