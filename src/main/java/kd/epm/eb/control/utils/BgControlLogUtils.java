package kd.epm.eb.control.utils;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 预算控制日志
 */
public class BgControlLogUtils {

    /** 是否记录控制明细日志（预算参数 bgcontrol_log = 1） */
    public static boolean isNeedLog() {
        return BgParamUtils.loadIntParam("bgcontrol_log", 0, 0, 1) == 1;
    }
}
