/*
 * Reads budget parameters (eb_bgparam, by number) as log switches: one that must equal a given
 * value, or a group whose value lists several signs separated by commas.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 日志标识：预算参数中按编码设置的开关值
 */
public class LogSignHelper {

    /** 参数 sign 设置为 value 时为true，未设置时为false */
    public static boolean needLog(String sign, String value) {
        DynamicObject param = QueryServiceHelper.queryOne("eb_bgparam", "value", new QFilter("number", "=", sign).toArray());
        // The stored value is compared case-sensitively; value must not be null.
        return param != null && value.equals(param.getString("value"));
    }

    /** 参数 group 设置的各开关值（以逗号分隔） */
    public static Set<String> getLogSignByGropNum(String group) {
        DynamicObject param = QueryServiceHelper.queryOne("eb_bgparam", "value", new QFilter("number", "=", group).toArray());
        Set<String> signs = new HashSet<>(8);
        // commons-lang3 split drops empty tokens, so ",a,,b " yields {"a","b"}; a missing
        // parameter gives an empty set.
        for (String sign : StringUtils.split(param == null ? "" : param.getString("value"), ",")) {
            signs.add(sign.trim());
        }
        return signs;
    }
}
