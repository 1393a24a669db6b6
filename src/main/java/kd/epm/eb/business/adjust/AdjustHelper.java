/*
 * Provides shared lookups for adjustment bills and rules, all read through the model cache from
 * ModelCacheContext.getOrCreate(modelId). One method lists the non-preset dimensions of a business
 * model, with page control keys and each dimension's none member as its default. The other two
 * tell whether a dataset, a business model or the whole model holds the internal company
 * dimension.
 */
package kd.epm.eb.business.adjust;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * 调整单、调整规则的公共取数；调整检查是否含内部往来
 */
public class AdjustHelper {

    /**
     * Prefix of the generated control keys; a running number starting at 1 follows it.
     */
    private static final String CUSTOM_DIM_KEY_PREFIX = "adjcustomdim";

    /**
     * 业务模型上的自定义维度，依维度顺序对应页面字段 adjcustomdim1、adjcustomdim2…；默认成员为维度的不区分成员
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        DynamicInfoCollection info = new DynamicInfoCollection("customDimInfo",
                new String[]{"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        int index = 0;
        for (Dimension dimension : dimensions) {
            if (dimension.isPreset()) {
                continue;
            }
            // index counts only non-preset dimensions, so the keys stay contiguous. For dimensions
            // [preset, X, preset, Y], X gets adjcustomdim1 and Y gets adjcustomdim2.
            index++;
            // The none member is looked up under view 0. If it is not found, the row is still
            // added, with null default id and number.
            kd.epm.eb.common.cache.impl.Member none = modelCacheHelper.getMember(dimension.getNumber(), 0L, dimension.getNoneNumber());
            info.addInfo(new Object[]{CUSTOM_DIM_KEY_PREFIX + index, dimension.getNumber(), dimension.getShortNumber(),
                    dimension.getName(), String.valueOf(dimension.getId()),
                    none == null ? null : String.valueOf(none.getId()), none == null ? null : none.getNumber()});
        }
        return info;
    }

    /** 数据集含内部往来维度；结果按数据集记在 cache 中 */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId, Map<Long, Boolean> cache) {
        // computeIfAbsent caches both true and false per dataset id, so a map passed in across
        // calls saves repeated cache lookups. The map must be mutable.
        return cache.computeIfAbsent(datasetId, id -> ModelCacheContext.getOrCreate(modelId).getDimensionMap(id)
                .containsKey(SysDimensionEnum.InternalCompany.getNumber()));
    }

    /** 调整检查显示内部往来：体系（有业务模型时为其数据集）含内部往来维度 */
    public static boolean isAdjustCheckIC(Long modelId, Long bizModelId, String formType) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // A null or zero bizModelId means the whole model's dimension list is checked. Otherwise
        // only the business model's dimensions are checked.
        return (bizModelId == null || bizModelId == 0L ? cache.getDimensionList() : cache.getDimensionListByBusModel(bizModelId))
                .stream().anyMatch(d -> SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber()));
    }
}
