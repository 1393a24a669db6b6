/*
 * Carries out a one-time upgrade that grants workbench menu permissions to users who hold model
 * permissions. upgradeMenuPerm takes a distributed lock and runs the upgrade only when the
 * WORKBENCH_FLAG update record is absent. The upgrade collects model ids from the epm database,
 * then users named in those models' permission entries, then these users' permission rows in the
 * sys database whose forgid is one of the models. For every such row and every permission item of
 * two workbench menus, executeWorkbenchPermSql batch-inserts a detail row and then clears the
 * permission caches.
 */
package kd.epm.eb.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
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

public class BgrpMenuPermUpgradeService {
    private static final Log log = LogFactory.getLog(BgrpMenuPermUpgradeService.class);
    /**
     * Update-record key whose presence marks the workbench upgrade as done.
     */
    private static final String WORKBENCH_FLAG = "WORKBENCH_FLAG";
    public static BgrpMenuPermUpgradeService getInstance(){
        return new BgrpMenuPermUpgradeService();
    }


    /**
     * 处理集团菜单权限升级
     */
    public void upgradeMenuPerm() {
        // try-with-resources closes the lock even when tryLock fails.
        try (DLock lock = DLock.create("eb/upgradeBgrpMenuPerm/")) {
            try {
                if (!lock.tryLock()) {
                    throw new KDBizException(ResManager.loadKDString("已有用户正在进行权限升级，请稍后再试。", "BgrpMenuPermUpgradeService_1", "epm-eb-business", new Object[0]));
                }

                //集团工作台权限升级
                boolean isWorkbenchUpgraded = UpdateRecordHelper.isUpdated(WORKBENCH_FLAG);
                // The record is added whenever upgradeWorkbenchPerm returns normally, including
                // its early returns on empty data, so those runs also count as done. An exception
                // skips addRecord, and the next call tries again.
                if (!isWorkbenchUpgraded) {
                    upgradeWorkbenchPerm();
                    UpdateRecordHelper.addRecord(WORKBENCH_FLAG,null,null,true);
                }

            } catch (Exception ex){
                // Exceptions are logged and not propagated to the caller.
                log.error("upgradeMenuPerm error: " + ex);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 集团工作台权限升级（从旧权限，升级到新权限）
     * 1.查询模型列表，2.查询模型权限列表，3.查询可用用户权限，4.批量插入
     */
    private void upgradeWorkbenchPerm() {
        // An empty result at any step ends the upgrade without writing rows. Errors are logged
        // here and rethrown to the caller.
        try {
            Set<Long> modelIds = getModelIds();
            if (modelIds.isEmpty()) {
                log.info("upgradeWorkbenchPerm modelIds is empty");
                return;
            }

            Set<Long> userIds = getUserIds(modelIds);
            if (userIds.isEmpty()) {
                log.info("upgradeWorkbenchPerm userIds is empty");
                return;
            }

            //查询用户的权限
            Set<String> uIds = getUserPerms(modelIds, userIds);
            if (uIds.isEmpty()) {
                log.info("upgradeWorkbenchPerm uIds is empty");
                return;
            }

            // 执行工作台权限升级
            executeWorkbenchPermSql(uIds);

        } catch (Exception ex) {
            log.error("upgradeWorkbenchPerm error: " + ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * 执行工作台权限升级
     * @param uIds
     */
    private void executeWorkbenchPermSql(Set<String> uIds) {
        //新模式权限，设置到菜单
        Map<String,List<String>> workbenchPermMap = new HashMap<>(2);
        // 工作台菜单 -> 权限项列表
        workbenchPermMap.put("bgm_workbench_main", Arrays.asList("47150e89000000ac","4715a0df000000ac","47162f66000000ac","47165e8e000000ac",
                "2DV/AF+7KHSU","4730fc9f000003ae","4730fc9f000004ae","4730fc9f000007ae","13X5JXHMW=OF","0K6+MBJ9Z+KL",
                "13X5MF1P3K8/","2A2WZWLUL+ZD","2ENLZLWJ3FF3","3GI/UUW/B4=P"));
		workbenchPermMap.put("bgm_workbench", Arrays.asList("47150e89000000ac","47162f66000000ac","47165e8e000000ac",
                "2DV/AF+7KHSU","4730fc9f000003ae","4730fc9f000004ae","4730fc9f000007ae","13X5JXHMW=OF","13X5MF1P3K8/",
                "0K6+MBJ9Z+KL","2ENLZLWJ3FF3","4YGVU9SSDWJG","4YGUQEFWB9LM"));
        // The BGRP application's id fills FBIZAPPID in every inserted row.
        AppInfo bgrpAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGRP.getAppnum());
        String appId = bgrpAppInfo.getId();
        Long curUser = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<Object[]> newPermRowData = new ArrayList<>(16);
        // The two lists hold 14 and 13 permission items, so there are 27 rows per permission
        // string. For example, 3 strings give 81 rows.
        for (Map.Entry<String, List<String>> entry : workbenchPermMap.entrySet())
        {
            String menuId = entry.getKey();
            List<String> permItemIds = entry.getValue();

            for (String permItemId : permItemIds){
                //循环可用权限，依样画葫芦，插入新权限
                for (String uId : uIds) {
                    //构造插入数据
                    String[] ids = uId.split("!");
                    // The split relies on the "fid!userId!modelId" format built in getUserPerms,
                    // so a fid containing "!" would shift the fields.
                    String id = ids[0];
                    Long userId = Long.parseLong(ids[1]);
                    Long dimId = Long.parseLong(ids[2]);

                    Object[] newRowData = new Object[17];
                    // Reusing the existing permission's FID ties each new detail row to that
                    // user's current permission record.
                    newRowData[0] = id;				//FID			老权限中的FID
                    newRowData[1] = null;           //FENTRYID
                    // FENTRYID stays null until the batch ids are assigned below.
                    newRowData[2] = 0;              //FSEQ
                    newRowData[3] = "10";			//FCONTROLMODE
                    newRowData[4] = permItemId;		//FPERMITEMID
                    newRowData[5] = menuId;			//FENTITYTYPEID
                    newRowData[6] = appId;	        //FBIZAPPID
                    newRowData[7] = "1";			//FSOURCE
                    newRowData[8] = 0;	            //FBIZROLEID
                    newRowData[9] = userId; 		//FUSERID = FUSERS		老权限中的User
                    newRowData[10] = "epm_model";   //FDIMTYPE
                    newRowData[11] = dimId;         //FDIMID = FORGID	老权限中的Dim
                    newRowData[12] = "0";			//FISINCLUDESUB
                    newRowData[13] = curUser;           //FCREATORID
                    newRowData[14] = now;           //FCREATETIME
                    newRowData[15] = curUser;		    //FMODIFIERID
                    newRowData[16] = now;           //FMODIFYTIME

                    newPermRowData.add(newRowData);
                }
            }
        }

        // When no rows were built, nothing is written and the caches stay untouched.
        if (newPermRowData.size() > 0) {
            DBRoute dbRoute = new DBRoute("sys");
            //获取批量Id
            String[] stringIds = GlobalIdUtil.genStringIds(newPermRowData.size());
            for (int seq = 0; seq < newPermRowData.size(); seq++){
                newPermRowData.get(seq)[1] = stringIds[seq];
            }

            // The placeholder order matches the 17-slot row array filled above.
            String insertSql = "insert into t_perm_userpermdetail(fid,fentryid,fseq,fcontrolmode,fpermitemid,fentitytypeid,fbizappid,fsource,fbizroleid,fuserid,fdimtype,fdimid,fisincludesub," +
                    "fcreatorid,fcreatetime,fmodifierid,fmodifytime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            //批量插入
            DB.executeBatch(dbRoute, insertSql, newPermRowData);
            //清理用户权限缓存
            PermissionServiceHelper.clearAllCache();
        }
    }

    /**
     * 获取模型Id列表
     * @return 模型Id列表
     */
    private Set<Long> getModelIds() {
        Set<Long> modelIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only models whose report type is '7' take part in the upgrade.
        sqlBuilder.append("select fid from t_eb_model where freporttype = '7'");

        DataSet dataSet = DB.queryDataSet("querymodel", DBRoute.of("epm"), sqlBuilder);

        try {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long modelId = row.getLong("fid");
                modelIds.add(modelId);
            }
        } finally {
            // The dataset is closed in finally even when reading a row throws.
            dataSet.close();
        }

        return modelIds;
    }

    /**
     * 根据模型ID查询用户列表
     * @param modelIds
     * @return 用户列表
     */
    private Set<Long> getUserIds(Set<Long> modelIds) {
        Set<Long> userIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.fusers from t_eb_modelperm a,t_eb_modelpermentry b where a.fid=b.fid ");
        // modelIds is never empty here because upgradeWorkbenchPerm returns early otherwise. The
        // set also removes users repeated across models.
        sqlBuilder.appendIn(" and a.fmodelid", modelIds.toArray());
        DataSet dataSet = DB.queryDataSet("querymodelperm", DBRoute.of("epm"), sqlBuilder);
        try {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long userId = row.getLong("fusers");
                userIds.add(userId);
            }
        } finally {
            dataSet.close();
        }
        return userIds;
    }

    /**
     * 查询用户可用权限，
     * @param modelIds 模型Id列表
     * @param userIds 用户Id列表
     * @return 可用权限，拼合字符串列表：[fid!fuserid!forgid]
     */
    private Set<String> getUserPerms(Set<Long> modelIds, Set<Long> userIds) {
        Set<String> uIds = new HashSet<>(16);

        // User permissions are read from the sys route, not the epm route used for the model
        // tables.
        DBRoute dbRoute = new DBRoute("sys");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fuserid,forgid from t_perm_userperm where ");
        sqlBuilder.appendIn(" fuserid", userIds.toArray());
        // forgid is matched against the model ids, which is why the model id is later written as
        // FDIMID with dimension type epm_model.
        sqlBuilder.appendIn(" and forgid", modelIds.toArray());
        DataSet dataSet = DB.queryDataSet("queryuserperm", dbRoute, sqlBuilder);
        try {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String id = row.getString("fid");
                Long userId = row.getLong("fuserid");
                Long modelId = row.getLong("forgid");
                // For example, fid "X1", user 100 and model 200 give "X1!100!200". The set holds
                // each combination only once.
                uIds.add(id + "!" + userId + "!" + modelId);
            }
        } finally {
            dataSet.close();
        }
        return uIds;
    }
}
