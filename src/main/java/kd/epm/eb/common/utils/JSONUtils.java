/*
 * Converts objects to and from JSON with fastjson, optionally cutting the output to a maximum
 * length.
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON工具类
 */
public class JSONUtils {

    /** 按属性（getter）写出，字段为 transient 的属性同样写出，Map 中值为 null 的键也写出 */
    public static String toString(Object value) {
        // Only the SkipTransientField bit is cleared from the default feature mask, so the other
        // defaults stay on.
        return JSON.toJSONString(value, JSON.DEFAULT_GENERATE_FEATURE & ~SerializerFeature.SkipTransientField.getMask(),
                SerializerFeature.WriteMapNullValue);
    }

    public static <T> T parse(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /** 写出后截到最多 maxLength 个字符（maxLength 不大于0时不截） */
    public static String toString(Object value, int maxLength) {
        String text = toString(value);
        // For example, maxLength 5 turns "{\"a\":1}" into "{\"a\":".
        return maxLength > 0 && text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
