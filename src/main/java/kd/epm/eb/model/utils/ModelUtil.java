package kd.epm.eb.model.utils;

import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 体系的类别
 */
public class ModelUtil {

    /** 预算体系（脚本类型7） */
    public static boolean isEbOrBgModel(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
    }
}
