/*
 * Holds no state of its own; each call reads the named boolean parameter through BgParamUtils.
 */
package kd.epm.eb.spread.utils;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 报表的配置参数
 */
public class SpreadConfigUtils {

    private SpreadConfigUtils() {
    }

    /** 浮动报表的组织浮动成员不按当前组织过滤：参数 FLOAT_REPORT_NEED_FILTER_CURRENT_ENTITY，未设置时为否 */
    public static boolean getFloatReportNeedFilterCurrentEntity() {
        return BgParamUtils.loadBooleanParam("FLOAT_REPORT_NEED_FILTER_CURRENT_ENTITY");
    }
}
