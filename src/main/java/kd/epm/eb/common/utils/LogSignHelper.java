package kd.epm.eb.common.utils;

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
        return param != null && value.equals(param.getString("value"));
    }
}
