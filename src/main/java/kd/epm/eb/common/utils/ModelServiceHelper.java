package kd.epm.eb.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 体系管理员
 */
public class ModelServiceHelper {

    /** 当前用户是否体系管理员 */
    public static boolean isModelManager(Long modelId) {
        return isUserHasRootPermByModel(UserUtils.getUserId(), modelId);
    }

    /** 用户是否体系管理员 */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select b.fusers from t_eb_modelperm a, t_eb_modelpermentry b where a.fid = b.fid and a.fmodelid = ? and b.fusers = ?",
                modelId, userId);
        try (DataSet dataSet = DB.queryDataSet("isUserHasRootPermByModel", BgBaseConstant.epm, sql)) {
            return dataSet.hasNext();
        }
    }
}
