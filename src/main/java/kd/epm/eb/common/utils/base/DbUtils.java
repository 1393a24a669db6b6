package kd.epm.eb.common.utils.base;

import kd.bos.db.DBRoute;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 数据库工具类
 */
public class DbUtils {
    public static final DBRoute EPM_DBROUTE = BgBaseConstant.epm;
}
