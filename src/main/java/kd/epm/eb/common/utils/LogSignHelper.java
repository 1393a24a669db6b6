package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * 日志标识：系统参数（eb_bgparam）“LogSign.分组”中以逗号分隔的标识
 */
public class LogSignHelper {

    public static Set<String> getLogSignByGropNum(String group) {
        Set<String> signs = new HashSet<>(8);
        for (String sign : StringUtils.split(ParamServiceHelper.queryParam("LogSign." + group, ""), ",")) {
            signs.add(sign.trim());
        }
        return signs;
    }

    public static boolean needLog(String group, String sign) {
        return getLogSignByGropNum(group).contains(sign);
    }
}
