/*
 * Writes one eb_api_execrecord row per business data id. Each row is tagged with the serial
 * number, the external entity and method, the current user and the current time. The single-id
 * overload wraps its id in a list and delegates to the list form.
 */
package kd.epm.eb.business.execrecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 外部接口执行记录辅助类
 *
 */
public class ApiExecRecordHelper {

    private static final String EB_API_EXECRECORD = "eb_api_execrecord";

    /**
     * 保存外部接口执行记录
     *
     * @param serialNo  申请编号
     * @param bizEntity 外部接口对象
     * @param apiMethod 外部接口方法
     * @param bizDataId 业务数据ID
     */
    public static void saveExecuteRecord(String serialNo, String bizEntity, String apiMethod, Long bizDataId) {
        // A null id still gives a one-element list, so it passes the emptiness check below.
        saveExecuteRecord(serialNo, bizEntity, apiMethod, Collections.singletonList(bizDataId));
    }

    /**
     * 保存外部接口执行记录
     *
     * @param serialNo   申请编号
     * @param bizEntity  外部接口对象
     * @param apiMethod  外部接口方法
     * @param bizDataIds 业务数据ID
     */
    public static void saveExecuteRecord(String serialNo, String bizEntity, String apiMethod, List<Long> bizDataIds) {
        // Nothing is written when the serial number is empty or there are no ids.
        if (StringUtils.isEmpty(serialNo) || CollectionUtils.isEmpty(bizDataIds)) {
            return;
        }

        Long userId = UserUtils.getUserId();
        // The user and the timestamp are read once, so every record in a batch shares the same
        // creator and create date.
        Date curDate = TimeServiceHelper.now();
        List<DynamicObject> executeRecords = new ArrayList<>(bizDataIds.size());
        // Primary keys are generated in one call; pkIds[i] pairs with bizDataIds.get(i), so both
        // sizes must match.
        long[] pkIds = DB.genGlobalLongIds(bizDataIds.size());

        for (int i = 0; i < bizDataIds.size(); i++) {
            DynamicObject executeRecord = BusinessDataServiceHelper.newDynamicObject(EB_API_EXECRECORD);
            executeRecord.set("id", pkIds[i]);
            executeRecord.set("serialno", serialNo);
            executeRecord.set("bizdataid", bizDataIds.get(i));
            executeRecord.set("bizentity", bizEntity);
            executeRecord.set("apimethod", apiMethod);
            executeRecord.set("creator", userId);
            executeRecord.set("createdate", curDate);
            executeRecords.add(executeRecord);
        }

        // All records are saved together in a single save call.
        SaveServiceHelper.save(executeRecords.toArray(new DynamicObject[0]));
    }

}
