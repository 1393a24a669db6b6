/*
 * Runs lists of batched SQL statements on a given route, in list order, after rewriting Boolean
 * parameters into flag text.
 */
package kd.epm.eb.common.utils.base;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.pojo.DbBatchCorePojo;

/**
 * 数据库工具类
 */
public class DbUtils {
    public static final DBRoute EPM_DBROUTE = BgBaseConstant.epm;

    /** 按顺序执行各批量SQL；没有SQL或参数的跳过；布尔参数按 '1'/'0' 写入（标志列为 char(1)） */
    public static void executeBatch(DBRoute route, List<DbBatchCorePojo> dbBatchCorePojoList) {
        if (dbBatchCorePojoList == null) {
            return;
        }
        for (DbBatchCorePojo pojo : dbBatchCorePojoList) {
            // Entries with no SQL or no parameter rows are skipped without error.
            if (pojo != null && pojo.getSqlString() != null && pojo.getParamArrayList() != null && !pojo.getParamArrayList().isEmpty()) {
                for (Object[] params : pojo.getParamArrayList()) {
                    for (int i = 0; i < params.length; i++) {
                        if (params[i] instanceof Boolean) {
                            // The conversion changes the caller's parameter arrays in place, so
                            // true is read back as "1" afterwards.
                            params[i] = (Boolean) params[i] ? "1" : "0";
                        }
                    }
                }
                // Each entry is one batch call, so earlier entries are already run if a later one
                // fails.
                DB.executeBatch(route, pojo.getSqlString(), pojo.getParamArrayList());
            }
        }
    }
}
