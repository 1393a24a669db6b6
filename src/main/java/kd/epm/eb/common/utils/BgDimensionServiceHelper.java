package kd.epm.eb.common.utils;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;

/**
 * 维度服务
 */
public class BgDimensionServiceHelper {

    /**
     * 是否用户自定义维度（非预置维度）
     */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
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
}
