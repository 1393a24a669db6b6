/*
 * Reads one system parameter value by number from eb_bgparam, falling back to the caller's
 * default.
 */
package kd.epm.eb.common.params;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数（eb_bgparam）
 */
public class ParamServiceHelper {

    /** 参数值，未设置时为默认值 */
    public static String queryParam(String number, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("eb_bgparam", "value", new QFilter("number", "=", number).toArray());
        // The default applies only when no row matches; a matching row's value is returned as
        // stored.
        return param == null ? defaultValue : param.getString("value");
    }
}
