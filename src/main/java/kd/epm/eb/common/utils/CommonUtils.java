package kd.epm.eb.common.utils;

import java.util.function.Supplier;

/**
 * 公共方法
 */
public class CommonUtils {

    /**
     * 表单字段在元数据中的缺省值；宿主的元数据未给出缺省值时取 defaultValue
     */
    public static Object getMetaDataFieldDefaultValue(String formId, String field, Supplier<Object> defaultValue) {
        return defaultValue.get();
    }
}
