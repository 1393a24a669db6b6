/*
 * Loads a model's dimension views into a nested map and picks a view for a template dimension.
 * queryDimViewMap builds the map that getViewId later reads, grouping view ids by dimension id and
 * then by view number.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度视图服务
 */
public class DimensionViewServiceHelper {

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    private DimensionViewServiceHelper() {
    }

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 体系下各维度的视图：维度ID -> {视图编码 -> 视图ID} */
    public Map<Long, Map<String, Long>> queryDimViewMap(Long modelId) {
        Map<Long, Map<String, Long>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id,number,dimension",
                new QFilter("model", "=", modelId).toArray())) {
            // If two views of one dimension share a number, the later row overwrites the earlier
            // one.
            result.computeIfAbsent(row.getLong("dimension"), k -> new HashMap<>(8)).put(row.getString("number"), row.getLong("id"));
        }
        return result;
    }

    /**
     * 模板上维度的视图：先取“维度编码_分区标识”，没有时取维度编码
     */
    public static Long getViewId(Map<String, Long> dimViews, String dimNumber, String partition) {
        if (dimViews == null) {
            return null;
        }
        // Partition key first: for dimNumber "Entity" and partition "P1", "Entity_P1" is tried,
        // then "Entity"; a null partition skips the first lookup.
        Long viewId = partition == null ? null : dimViews.get(dimNumber + "_" + partition);
        return viewId != null ? viewId : dimViews.get(dimNumber);
    }
}
