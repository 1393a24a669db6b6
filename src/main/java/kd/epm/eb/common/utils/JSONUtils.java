package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON工具类
 */
public class JSONUtils {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
