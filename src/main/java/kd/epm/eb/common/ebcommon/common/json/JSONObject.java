/*
 * Turns any object into JSON text by delegating to fastjson's JSON.toJSONString.
 */
package kd.epm.eb.common.ebcommon.common.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON 文本
 */
public class JSONObject {

    public static String toJSONString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
