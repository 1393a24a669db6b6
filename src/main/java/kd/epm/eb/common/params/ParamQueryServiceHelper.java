/*
 * Typed reads of model parameters through BgParamUtils, keyed by the enum's number.
 */
package kd.epm.eb.common.params;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 体系参数查询
 */
public class ParamQueryServiceHelper {

    /** 整数参数，未设置时为0 */
    public static int getInt(Long modelId, ParamEnum param) {
        return BgParamUtils.loadIntParam(param.getNumber(), 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** 开关参数，未设置时为否 */
    public static boolean getBoolean(Long modelId, ParamEnum param) {
        return BgParamUtils.loadBooleanParam(param.getNumber());
    }
}
