/*
 * Tells whether a model's cached report type is one of two values.
 */
package kd.epm.eb.model.utils;

import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 体系类型
 */
public class ModelUtil {

    /** 费用预算（6）或预算管理（4）体系 */
    public static boolean isEbOrBgModel(Long modelId) {
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        // Compared as strings, so a null report type gives false.
        return "6".equals(reportType) || "4".equals(reportType);
    }
}
