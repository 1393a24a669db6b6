/*
 * Reads a budget system parameter as an on/off switch and supplies a form field's default value
 * through a caller-given supplier.
 */
package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * 公共方法
 */
public class CommonUtils {

    /** 数据集成是否按成员权限过滤执行范围：系统参数（eb_bgparam）integrationfilterperm 为 1 时 */
    public static boolean integraitonFilterswitch(Long modelId) {
        // When the parameter is not set, "0" is used, so the switch is off unless the stored value
        // is exactly "1".
        return "1".equals(ParamServiceHelper.queryParam("integrationfilterperm", "0"));
    }

    /**
     * 表单字段在元数据中的缺省值；宿主的元数据未给出缺省值时取 defaultValue
     */
    public static Object getMetaDataFieldDefaultValue(String formId, String field, Supplier<Object> defaultValue) {
        return defaultValue.get();
    }
}
