/*
 * Reads budget parameter bgcontrol_check_permission to decide whether member permission is checked
 * during balance queries, and packs the answer into the first slot of a boolean array.
 */
package kd.epm.eb.common.utils.control;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 控制参数：余额查询时是否校验成员权限
 */
public class BgContParamUtils {

    /** [是否校验成员权限]：预算参数 bgcontrol_check_permission = 1 时校验 */
    public static boolean[] getManagerParam(String entityNumber, Long orgId) {
        // The parameter is clamped to 0..1 with a default of 0, so only a stored 1 turns checking
        // on.
        return new boolean[]{BgParamUtils.loadIntParam("bgcontrol_check_permission", 0, 0, 1) == 1};
    }

    public static boolean isShowCheckMemPermission(boolean[] managerParam) {
        // A null or empty array means no check.
        return managerParam != null && managerParam.length > 0 && managerParam[0];
    }
}
