// Stand-in for the host platform's operation service: runs an operation on saved data objects in this JVM. A bill's
// standard submit, unsubmit and audit move its billstatus (A saved, B submitted, C audited); other operations save.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    private static final Map<String, String> STATUS = Map.of("submit", "B", "unsubmit", "A", "audit", "C");

    /**
     * The option is ignored and no operation plugins or validations run, unlike the host platform,
     * which applies both before it saves.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] objects = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityNumber));
        if (objects.length < ids.length) {
            result.setSuccess(false);
            result.setMessage(entityNumber + ": " + (ids.length - objects.length) + " of the data objects do not exist");
            return result;
        }
        String status = STATUS.get(operationKey);
        for (DynamicObject obj : objects) {
            if (status != null && EntityStore.propertyNames(entityNumber).contains("billstatus")) {
                obj.set("billstatus", status);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        SaveServiceHelper.save(objects);
        return result;
    }
}
