/*
 * Decides whether a user is a model manager by reading the model permission tables directly with
 * SQL. getManagersByModel collects the fusers values of the permission entries; the check methods
 * include both user and user group entries and test membership of the user id.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
        // Both entry kinds are loaded on every call, with no caching.
        return getManagersByModel(modelId, true, true).contains(userId);
    }

    /**
     * 体系管理员的用户ID
     *
     * @param includeUser  含用户类型的管理员
     * @param includeGroup 含用户组类型的管理员
     */
    public static Set<Long> getManagersByModel(Long modelId, boolean includeUser, boolean includeGroup) {
        Set<Long> managers = new HashSet<>(16);
        SqlBuilder sql = new SqlBuilder();
        // The model id is passed as a bound parameter; entries are joined to their header by fid.
        sql.append("select b.fusers, b.fetype from t_eb_modelperm a, t_eb_modelpermentry b where a.fid = b.fid and a.fmodelid = ?", modelId);
        try (DataSet dataSet = DB.queryDataSet("getManagersByModel", BgBaseConstant.epm, sql)) {
            for (Row row : dataSet) {
                // Entries whose type is not "usergroup" are treated as user entries.
                boolean group = "usergroup".equals(row.getString("fetype"));
                if (group ? includeGroup : includeUser) {
                    managers.add(row.getLong("fusers"));
                }
            }
        }
        return managers;
    }
}
