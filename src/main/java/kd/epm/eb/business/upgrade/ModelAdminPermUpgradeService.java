/*
 * Grants the given permission items to every administrator of each model whose report type is in a
 * given list, by inserting rows straight into the user permission detail table. upgrade runs at
 * most once per flag: it takes a distributed lock keyed by the flag, skips the work if
 * UpdateRecordHelper reports the flag as done, runs doUpgrade, and then records the flag.
 * doUpgrade chains four lookups: models by report type, admin users per model, existing
 * user-permission headers for those admin/model pairs, and permission item ids by number. It stops
 * with a log line as soon as any lookup comes back empty. Otherwise it batch-inserts one detail
 * row per header and item, then clears the permission cache.
 */
package kd.epm.eb.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 模型管理员权限自动升级，给指定报表类型模型的模型管理员赋指定权限项权限
 */
public class ModelAdminPermUpgradeService {

    private static final Log log = LogFactory.getLog(ModelAdminPermUpgradeService.class);

    /**
     * The flag is appended to this prefix, so runs with different flags lock independently.
     */
    private static final String LOCK_PREFIX = "eb/modelAdminPermUpgrade/";

    /**
     * Hands out a new instance on every call; the class keeps no instance state.
     */
    public static ModelAdminPermUpgradeService getInstance() {
        return new ModelAdminPermUpgradeService();
    }


    /**
     * entityTypeId is written into fentitytypeid of every inserted row, and reportTypes are
     * matched against t_eb_model.freporttype.
     */
    public void upgrade(String flag, String entityTypeId, List<String> permItemNumbers, List<String> reportTypes) {
        try (DLock lock = DLock.create(LOCK_PREFIX + flag)) {
            try {
                // tryLock does not wait: an instance that loses the race logs and skips without
                // recording the flag, so a later call can still run.
                if (lock.tryLock()) {
                    // The check is made only after the lock is held, so two instances cannot both
                    // pass it and insert the same rows.
                    if (UpdateRecordHelper.isUpdated(flag)) {
                        return;
                    }
                    doUpgrade(entityTypeId, permItemNumbers,reportTypes);
                    // The flag is recorded only when doUpgrade returns normally, including its
                    // early returns for empty lookups; an exception skips this line, so the next
                    // call repeats the whole upgrade.
                    UpdateRecordHelper.addRecord(flag, null, null, true);
                } else {
                    log.info("ModelAdminPermUpgrade [{}] lock failed, skip.", flag);
                }
            } catch (Exception ex) {
                // Any failure is logged and swallowed, so the caller cannot tell success from
                // failure.
                log.error("ModelAdminPermUpgrade [{}] error: {}", flag, ex.getMessage(), ex);
            }finally {
                lock.unlock();
            }
        }
    }


    /**
     * 1. 查询指定报表类型的模型
     * 2. 查询这些模型的模型管理员
     * 3. 批量新增权限明细数据： 管理员对这些模型 拥有这些权限项
     */
    protected void doUpgrade(String entityTypeId, List<String> permItemNumbers,List<String> reportTypes) {

        // 查询指定报表类型的模型
        Map<Long, String> modelTypeMap = new HashMap<>(16);
        // Holds the same ids as the keys of modelTypeMap, kept as a set for the IN lists below.
        Set<Long> modelIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,freporttype from t_eb_model where ");
        sqlBuilder.appendIn("freporttype", reportTypes.toArray());
        try (DataSet modelDataSet = DB.queryDataSet("querymodel", DBRoute.of("epm"), sqlBuilder)) {
            for (Row row : modelDataSet) {
                Long modelId = row.getLong("fid");
                modelIds.add(modelId);
                modelTypeMap.put(modelId, row.getString("freporttype"));
            }
        }
        if (modelIds.isEmpty()) {
            log.info("ModelAdminPermUpgrade no models found for reportTypes={}", reportTypes);
            return;
        }

        // 查询这些模型的模型管理员
        Map<Long, Set<Long>> userAdminModels = new HashMap<>(16);
        sqlBuilder = new SqlBuilder();
        // Joins each permission header a with its entries b; every entry row carries one admin
        // user id in fusers.
        sqlBuilder.append("select a.fmodelid, b.fusers from t_eb_modelperm a,t_eb_modelpermentry b where a.fid=b.fid ");
        sqlBuilder.appendIn(" and a.fmodelid", modelIds.toArray());
        try (DataSet modelPermDataSet = DB.queryDataSet("querymodelperm", DBRoute.of("epm"), sqlBuilder)) {
            for (Row row : modelPermDataSet) {
                Long userId = row.getLong("fusers");
                Long modelId = row.getLong("fmodelid");
                // Groups the models by admin user, e.g. rows (10,5) and (11,5) give {5: [10, 11]}.
                userAdminModels.computeIfAbsent(userId, k -> new HashSet<>(4)).add(modelId);
            }
        }
        if (userAdminModels.isEmpty()) {
            log.info("ModelAdminPermUpgrade no admin users found");
            return;
        }

        // UIds =  userperm id ! user id ! model id
        Set<String> uIds = new HashSet<>(16);
        DBRoute sysRoute = new DBRoute("sys");
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fuserid,forgid from t_perm_userperm where ");
        sqlBuilder.appendIn(" fuserid", userAdminModels.keySet().toArray());
        // The two IN lists are independent, so the query can also return a user paired with a
        // model that only another user administers; the check below drops those pairs.
        sqlBuilder.appendIn(" and forgid", modelIds.toArray());
        try (DataSet userPermDataSet = DB.queryDataSet("queryuserperm", sysRoute, sqlBuilder)) {
            for (Row row : userPermDataSet) {
                Long userId = row.getLong("fuserid");
                Long orgId = row.getLong("forgid");
                Set<Long> adminModels = userAdminModels.get(userId);
                if (adminModels != null && adminModels.contains(orgId)) {
                    // Packs header fid, user and model into one "!"-separated key such as
                    // "900!5!10", which deduplicates triples and is split apart again below.
                    uIds.add(row.getString("fid") + "!" + userId + "!" + orgId);
                }
            }
        }
        if (uIds.isEmpty()) {
            log.info("ModelAdminPermUpgrade no user perm records found");
            return;
        }

        // 根据权限项 number 查询权限项id
        Set<String> permIds = new HashSet<>(16);
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_perm_permitem where ");
        // Item ids are kept as strings and written as-is into fpermitemid.
        sqlBuilder.appendIn(" fnumber", permItemNumbers.toArray());
        try (DataSet permItemDataSet = DB.queryDataSet("querypermitem", sysRoute, sqlBuilder)) {
            for (Row row : permItemDataSet) {
                permIds.add(row.getString("fid"));
            }
        }
        if (permIds.isEmpty()) {
            log.info("ModelAdminPermUpgrade no perm items found for numbers={}", permItemNumbers);
            return;
        }

        // 批量新增权限明细数据
        AppInfo bgmAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGM.getAppnum());
        AppInfo bgmdAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGMD.getAppnum());
        AppInfo ebAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum());
        Long curUser = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        // 构造插入数据
        List<Object[]> newPermRowData = new ArrayList<>(16);
        // Splitting the key gives back [header fid, user id, model id]; the model id becomes
        // fdimid.
        for (String uId : uIds) {
            String[] ids = uId.split("!");
            String id = ids[0];
            Long userId = Long.parseLong(ids[1]);
            Long dimId = Long.parseLong(ids[2]);
            String modelType = modelTypeMap.get(dimId);
            String appId = null;
            // The report type picks the business app: "6" gives the EB app, "7" gives BGMD and "4"
            // gives BGM. Any other type throws, which aborts the whole upgrade before anything is
            // inserted and leaves the flag unrecorded.
            if ("6".equals(modelType)) {
                appId = ebAppInfo.getId();
            }
            if ("7".equals(modelType)) {
                appId = bgmdAppInfo.getId();
            }
            if ("4".equals(modelType)) {
                appId = bgmAppInfo.getId();
            }
            if (appId == null) {
                throw new KDBizException("appId is null");
            }
            // Each header gets one row per permission item, so 3 headers and 2 items produce 6
            // rows.
            for (String permId : permIds) {
                // The 17 slots follow the column order of the insert statement below.
                Object[] row = new Object[17];
                row[0] = id;
                // fentryid is left empty here and filled in once the total row count is known.
                row[1] = null;
                row[2] = 0; //fseq
                row[3] = "10";//fcontrolmode
                row[4] = permId;
                row[5] = entityTypeId;
                row[6] = appId;
                row[7] = "1"; //fsource
                row[8] = 0; //fbizroleid
                row[9] = userId; //fuserid
                row[10] = "epm_model"; //fdimtype
                row[11] = dimId; //fdimid
                row[12] = "0"; //fisincludesub
                row[13] = curUser; //fcreatorid
                row[14] = now; //fcreatetime
                row[15] = curUser; //fmodifierid
                row[16] = now; //fmodifytime
                newPermRowData.add(row);
            }
        }
        if (!newPermRowData.isEmpty()) {
            // 生成 fentryid
            String[] stringIds = GlobalIdUtil.genStringIds(newPermRowData.size());
            for (int i = 0; i < newPermRowData.size(); i++) {
                newPermRowData.get(i)[1] = stringIds[i];
            }
            // 插入数据
            String insertSql = "insert into t_perm_userpermdetail(fid,fentryid,fseq,fcontrolmode,fpermitemid,fentitytypeid,fbizappid,fsource,fbizroleid,fuserid,fdimtype,fdimid,fisincludesub,fcreatorid,fcreatetime,fmodifierid,fmodifytime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Rows are inserted as they are; the flag check in upgrade is what keeps a second run
            // from repeating them.
            DB.executeBatch(sysRoute, insertSql, newPermRowData);
            // The cache is cleared after the insert so that later permission checks read the new
            // rows.
            PermissionServiceHelper.clearAllCache();
            log.info("ModelAdminPermUpgrade [{}] done, inserted {} records", entityTypeId, newPermRowData.size());
        }
    }
}
