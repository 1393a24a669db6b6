/*
 * Answers dimension questions and lists a model's dimensions. The two hasUserDefinedDimension
 * overloads use different tests: one compares numbers, the other compares member tree models.
 */
package kd.epm.eb.common.utils;

import java.util.List;

import kd.epm.eb.common.cache.ModelCacheContext;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度服务
 */
public class BgDimensionServiceHelper {

    /**
     * 是否用户自定义维度（非预置维度）
     */
    public static boolean hasUserDefinedDimension(kd.epm.eb.common.model.Dimension dimension) {
        if (dimension == null) {
            return false;
        }
        // Matches by number against every system dimension except Project. A Project-numbered
        // dimension therefore counts as user-defined, as does any number that no system dimension
        // uses.
        for (SysDimensionEnum sys : SysDimensionEnum.values()) {
            if (sys != SysDimensionEnum.Project && sys.getNumber().equals(dimension.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /** 是否自定义维度（成员存于自定义维度成员树） */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        // This overload decides by member tree model, not by number: only dimensions that share
        // Project's member tree model count.
        return dimension != null && SysDimensionEnum.Project.getMemberTreemodel().equals(dimension.getMemberModel());
    }

    /** 体系的维度（按顺序） */
    public static List<kd.epm.eb.common.model.Dimension> getDimensionByModel(Long modelId) {
        List<kd.epm.eb.common.model.Dimension> dimensions = new java.util.ArrayList<>();
        for (Dimension dim : ModelCacheContext.getOrCreate(modelId).getModelobj().getDimension()) {
            // Builds new model Dimension objects from the cached model, keeping the cache's order.
            dimensions.add(new kd.epm.eb.common.model.Dimension(modelId, dim.getId(), dim.getNumber(), dim.getName()));
        }
        return dimensions;
    }

    /** 业务模型的维度；onlyControl 为true时只取控制维度 */
    public static List<kd.epm.eb.common.model.Dimension> getDimensionByModel(kd.epm.eb.common.model.BizModel bizModel, boolean onlyControl) {
        List<kd.epm.eb.common.model.Dimension> dimensions = getDimensionByModel(bizModel.getId());
        // The full list is always built first, and filtering is left to
        // BizModel.filterControlDims.
        return onlyControl ? bizModel.filterControlDims(dimensions) : dimensions;
    }
}
