package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度服务
 */
public class BgDimensionServiceHelper {

    /** 是否自定义维度（成员存于自定义维度成员树） */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return dimension != null && SysDimensionEnum.Project.getMemberTreemodel().equals(dimension.getMemberModel());
    }
}
