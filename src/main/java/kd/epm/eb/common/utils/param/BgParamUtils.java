/*
 * Reads budget system parameters by number from entity eb_bgparam, as clamped integers or as
 * switches, with one query per call.
 */
package kd.epm.eb.common.utils.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算系统参数
 */
public class BgParamUtils {

    private static final String ENTITY_PARAM = "eb_bgparam";

    /**
     * 整数参数：未设置或不是整数时取默认值，设置值限定在[min, max]内
     */
    public static int loadIntParam(String number, int defaultValue, int min, int max) {
        // queryOne fetches only the value column of the row whose number matches.
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY_PARAM, "value", new QFilter("number", "=", number).toArray());
        if (param == null) {
            return defaultValue;
        }
        try {
            // For example, with min 1, max 100 and a stored "250", the result is 100; a stored
            // "abc" or a null value gives defaultValue.
            return Math.max(min, Math.min(max, Integer.parseInt(param.getString("value").trim())));
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /** 开关参数：值为 true 或 1 时为是，未设置时为否 */
    public static boolean loadBooleanParam(String number) {
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY_PARAM, "value", new QFilter("number", "=", number).toArray());
        // The value is not trimmed here, so " 1" reads as false, while loadIntParam would read it
        // as 1.
        return param != null && ("true".equalsIgnoreCase(param.getString("value")) || "1".equals(param.getString("value")));
    }
}
