package kd.epm.eb.common.utils;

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
        for (SysDimensionEnum sys : SysDimensionEnum.values()) {
            if (sys != SysDimensionEnum.Project && sys.getNumber().equals(dimension.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /** 是否自定义维度（成员存于自定义维度成员树） */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return dimension != null && SysDimensionEnum.Project.getMemberTreemodel().equals(dimension.getMemberModel());
    }
}
