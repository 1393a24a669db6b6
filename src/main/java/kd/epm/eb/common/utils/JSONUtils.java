package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON工具类
 */
public class JSONUtils {

    /** 按属性（getter）写出，字段为 transient 的属性同样写出 */
    public static String toString(Object value) {
        return JSON.toJSONString(value, JSON.DEFAULT_GENERATE_FEATURE & ~SerializerFeature.SkipTransientField.getMask());
    }

    public static <T> T parse(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
