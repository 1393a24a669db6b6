/*
 * Looks up business models through a single shared instance, either as a list of light rows for a
 * model or as one fully loaded entity.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务模型服务
 */
public class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    private BusinessModelServiceHelper() {
    }

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 体系下的业务模型：id -> 业务模型（id、编码、名称） */
    public Map<Object, DynamicObject> getBusModelsByModelId(Long modelId) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        // Rows are sorted by number, and the LinkedHashMap keeps that order. Keys are Long ids
        // typed as Object, so lookups must pass a Long, not an Integer.
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id,number,name",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    public DynamicObject getBusinessModel(Long bizModelId) {
        return BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
    }
}
