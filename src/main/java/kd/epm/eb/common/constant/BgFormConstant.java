package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 预算表单常量
 */
public class BgFormConstant {
    /** 预算数据库路由 */
    public static final DBRoute DBROUTE = BgBaseConstant.epm;
}
