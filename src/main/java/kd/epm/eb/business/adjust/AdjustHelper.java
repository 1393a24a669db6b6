package kd.epm.eb.business.adjust;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 预算调整：调整检查是否含内部往来
 */
public class AdjustHelper {

    /** 数据集含内部往来维度；结果按数据集记在 cache 中 */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId, Map<Long, Boolean> cache) {
        return cache.computeIfAbsent(datasetId, id -> ModelCacheContext.getOrCreate(modelId).getDimensionMap(id)
                .containsKey(SysDimensionEnum.InternalCompany.getNumber()));
    }

    /** 调整检查显示内部往来：体系（有业务模型时为其数据集）含内部往来维度 */
    public static boolean isAdjustCheckIC(Long modelId, Long bizModelId, String formType) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        return (bizModelId == null || bizModelId == 0L ? cache.getDimensionList() : cache.getDimensionListByBusModel(bizModelId))
                .stream().anyMatch(d -> SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber()));
    }
}
