/*
 * Builds a business model object for a whole model from the model cache, copying every dimension
 * of the model.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;

/**
 * 体系的控制模型
 */
public class ModelUtils {

    /** 体系的业务模型（未指定控制业务模型），带体系的全部维度 */
    public static BizModel getBizModel(Long modelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // A new BizModel is made on each call, so changes to it do not reach the cache.
        BizModel bizModel = new BizModel(modelId, cache.getModelobj().getNumber(), cache.getModelobj().getName());
        List<Dimension> dimensions = new ArrayList<>();
        for (kd.epm.eb.common.cache.impl.Dimension dim : cache.getModelobj().getDimension()) {
            // Cache dimensions are copied into model Dimension objects carrying the model id.
            dimensions.add(new Dimension(modelId, dim.getId(), dim.getNumber(), dim.getName()));
        }
        bizModel.setDimension(dimensions);
        return bizModel;
    }
}
