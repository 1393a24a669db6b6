/*
 * Records one-time upgrade steps by flag in eb_updaterecord. A step checks isUpdated before
 * running and calls addRecord after, so only a successful record blocks running it again.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 升级记录：一个升级标识成功执行后记录一次，之后不再执行
 */
public class UpdateRecordHelper {

    private static final String ENTITY_UPDATE_RECORD = "eb_updaterecord";

    public static boolean isUpdated(String flag) {
        // Failed records do not count, so a failed step is retried on the next run.
        QFilter filter = new QFilter("number", "=", flag).and("success", "=", "1");
        return QueryServiceHelper.exists(ENTITY_UPDATE_RECORD, filter.toArray());
    }

    public static void addRecord(String flag, Long modelId, String description, boolean success) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_UPDATE_RECORD);
        record.set("number", flag);
        record.set("model", modelId);
        record.set("description", description);
        // Every call saves a new record, even when the flag already has one; creator and date come
        // from the current request.
        record.set("success", success);
        record.set("creator", UserUtils.getUserId());
        record.set("createdate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
