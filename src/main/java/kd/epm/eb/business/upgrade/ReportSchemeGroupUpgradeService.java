/*
 * Makes sure every model of report type 7 or 6 has a scheme group, then attaches the schemes of
 * the models that had none to their new root group. upgrade serializes runs with a fixed
 * distributed lock and skips the work once UPGRADE_FLAG is recorded. doUpgrade finds models with
 * no group row, has ReportSchemeGroupService create default groups for them, and then calls
 * linkSchemesToDefaultGroup for the same ids. That method depends on those groups existing, so it
 * must run after creation.
 */
package kd.epm.eb.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeGroupService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 编制方案分组升级服务
 */
public class ReportSchemeGroupUpgradeService {

    /**
     * A single shared instance; the class has no instance fields, so sharing it carries no state.
     */
    private static final ReportSchemeGroupUpgradeService INSTANCE = new ReportSchemeGroupUpgradeService();

    private static final Log log = LogFactory.getLog(ReportSchemeGroupUpgradeService.class);

    private static final String UPGRADE_FLAG = "RPT_SCHEME_GROUP_UPGRADE";
    private static final String ENTITY_RPTSCHEME_GROUP = "eb_rptscheme_group";
    private static final String REPORT_TYPE_BUDGET = "7";
    private static final String REPORT_TYPE_EXPENSE = "6";

    public static ReportSchemeGroupUpgradeService getInstance() {
        return INSTANCE;
    }

    /**
     * 升级入口
     */
    public void upgrade() {
        // The lock key is fixed, so only one run at a time exists across all callers.
        try (DLock lock = DLock.create("eb/upgradeRptSchemeGroup/")) {
            try {
                // When the lock is busy, the KDBizException below is thrown inside the try and
                // caught by the catch, so it is only logged and the caller returns normally.
                if (lock.tryLock()) {
                    // The check runs after the lock is held, so two instances cannot both run
                    // doUpgrade.
                    if (UpdateRecordHelper.isUpdated(UPGRADE_FLAG)) {
                        return;
                    }
                    log.info("upgrade rpt scheme group start");
                    doUpgrade();
                    // Also reached after doUpgrade returns early because there are no models or
                    // every model already has a group, so those cases still mark the upgrade done.
                    UpdateRecordHelper.addRecord(UPGRADE_FLAG, null, null, true);
                    log.info("upgrade rpt scheme group end");
                } else {
                    throw new KDBizException(ResManager.loadKDString("已有用户正在进行编制方案分组升级，请稍后再试。", "ReportSchemeGroupUpgradeService_0", "epm-eb-business", new Object[0]));
                }
            } catch (Exception ex) {
                log.error("upgrade rpt scheme group error", ex);
            }
        }
    }

    /**
     * 执行升级：
     * 1. 查询所有脚本类型为预算(7)或费用预算(6)的模型
     * 2. 查询这些模型中已有分组的模型
     * 3. 对缺少分组的模型自动创建默认分组
     * 4. 将这些模型下的方案关联到该模型的默认分组
     */
    private void doUpgrade() {
        // 1. 查询所有脚本类型为预算(7)或费用预算(6)的模型ID
        QFilter reportTypeFilter = new QFilter("reporttype", QCP.in, new String[]{REPORT_TYPE_BUDGET, REPORT_TYPE_EXPENSE});
        // Only ids are needed; the filter matches either report type.
        DynamicObjectCollection models = QueryServiceHelper.query("epm_model", "id", reportTypeFilter.toArray());
        if (CollectionUtils.isEmpty(models)) {
            log.info("doUpgrade: no model found");
            return;
        }

        List<Long> allModelIds = new ArrayList<>(models.size());
        for (DynamicObject model : models) {
            allModelIds.add(model.getLong("id"));
        }

        // 2. 查询这些模型中已有分组的模型
        DynamicObjectCollection existGroupModels = QueryServiceHelper.query(ENTITY_RPTSCHEME_GROUP, "model",
                new QFilter[]{new QFilter("model", QCP.in, allModelIds)});

        // A model counts as grouped if it has at least one group row at any level.
        Set<Long> hasGroupModelIds = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(existGroupModels)) {
            for (DynamicObject group : existGroupModels) {
                hasGroupModelIds.add(group.getLong("model"));
            }
        }

        // 3. 找出缺少分组的模型
        List<Long> needCreateModelIds = new ArrayList<>(allModelIds.size());
        // Keeps the query order; for example, models [1,2,3] with groups only for 2 give [1,3].
        for (Long modelId : allModelIds) {
            if (!hasGroupModelIds.contains(modelId)) {
                needCreateModelIds.add(modelId);
            }
        }

        // Returning here skips both group creation and scheme linking, since every model already
        // has a group.
        if (CollectionUtils.isEmpty(needCreateModelIds)) {
            log.info("doUpgrade: all models already have groups");
            return;
        }

        // 4. 为缺少分组的模型创建默认分组
        ReportSchemeGroupService.createDefaultGroup(needCreateModelIds);

        // 5. 将这些模型下的已有方案关联到对应模型的默认根分组
        linkSchemesToDefaultGroup(needCreateModelIds);
    }

    /**
     * 将指定模型下的方案关联到对应模型的默认根分组
     *
     * @param modelIds 需要关联的模型id列表
     */
    private void linkSchemesToDefaultGroup(List<Long> modelIds) {
        // 查询每个模型对应的默认根分组（parent=0）
        QFilter groupFilter = new QFilter("model", QCP.in, modelIds);
        // Parent 0 selects the root group of each model.
        groupFilter.and(new QFilter("parent", QCP.equals, 0L));
        DynamicObjectCollection allGroups = QueryServiceHelper.query(ENTITY_RPTSCHEME_GROUP, "id,model", groupFilter.toArray());

        // If creation produced no root groups, no scheme is touched.
        if (CollectionUtils.isEmpty(allGroups)) {
            return;
        }

        // modelId -> groupId 映射
        Map<Long, Long> modelGroupMap = new HashMap<>(modelIds.size());
        // If a model has several root groups, the last row read wins.
        for (DynamicObject group : allGroups) {
            modelGroupMap.put(group.getLong("model"), group.getLong("id"));
        }

        // 查询所有属于这些模型的方案
        QFilter schemeFilter = new QFilter("model.id", QCP.in, modelIds);
        // Full objects are loaded rather than queried because they are modified and saved below.
        DynamicObject[] schemeObjs = BusinessDataServiceHelper.load("eb_rptscheme", "id,model.id,group", schemeFilter.toArray());

        if (schemeObjs == null || schemeObjs.length == 0) {
            return;
        }

        // 更新方案的分组
        for (DynamicObject schemeObj : schemeObjs) {
            // For example, a scheme of model 3 whose root group is 77 gets group 77. A scheme
            // whose model has no root group keeps its current group.
            long modelId = schemeObj.getLong("model.id");
            Long groupId = modelGroupMap.get(modelId);
            if (groupId != null) {
                schemeObj.set("group", groupId);
            }
        }
        // Saves every loaded scheme in one call, including any left unchanged.
        SaveServiceHelper.save(schemeObjs);
    }
}
