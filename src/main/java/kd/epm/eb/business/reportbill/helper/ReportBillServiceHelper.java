/*
 * Turns one report submit context into approval bills. It groups the submitted templates by
 * approve type and builds one BO per group. A group reuses an existing bill when its template set
 * exactly equals that of a saved or rejected, non-child bill for the same model, period, version,
 * data type and org. The remaining BOs go to the Normal-type operation service in a single
 * saveBills call. The reused and new bill ids are then loaded together as full eb_approvebill
 * objects. getBailOrgId is an independent lookup of an org's default bail org and shares no state
 * with the bill flow.
 */
package kd.epm.eb.business.reportbill.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.reportbill.bo.ApproveBillSubmitBO;
import kd.epm.eb.business.reportbill.context.ReportBillSubmitContext;
import kd.epm.eb.business.reportbill.factory.ReportBillServiceFactory;
import kd.epm.eb.business.reportbill.operate.IApproveBillOpService;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * 报表提交时审批单的拆分与保存
 */
public class ReportBillServiceHelper {

    /**
     * 保存审批单
     *
     * @param context 上下文
     * @return dy
     */
    public static List<DynamicObject> saveApproveBills(ReportBillSubmitContext context) {
        // 构建审批单BO
        List<ApproveBillSubmitBO> newSubmitBOList = new ArrayList<>(16);
        List<ApproveBillSubmitBO> submitBOList = splitApproveBills(context);
        Map<Long, Set<Long>> relatedApproveBills = queryRelatedApproveBills(context);

        Set<Long> allBillIds = new HashSet<>(16);
        // No open bills at all: every split BO is saved as new, even one whose template set is
        // null or empty.
        if (CollectionUtils.isEmpty(relatedApproveBills)) {
            newSubmitBOList.addAll(submitBOList);
        } else {
            for (ApproveBillSubmitBO submitBO : submitBOList) {
                boolean isMatched = false;
                Set<Long> templateIds = submitBO.getTemplateIds();
                // Once open bills exist, a BO without templates is dropped entirely; it is neither
                // matched to an existing bill nor created.
                if (CollectionUtils.isEmpty(templateIds)) {
                    continue;
                }
                for (Map.Entry<Long, Set<Long>> entry : relatedApproveBills.entrySet()) {
                    Long billId = entry.getKey();
                    Set<Long> billTemplateIds = entry.getValue();
                    // Matching needs set equality, not overlap. A BO with {1,2} reuses a bill
                    // holding {1,2}, but gets a new bill if the only open bill holds {1,2,3} or
                    // {1}.
                    if (billTemplateIds != null && billTemplateIds.equals(templateIds)) {
                        allBillIds.add(billId);
                        isMatched = true;
                        // Stops at the first equal bill; if two open bills hold the same set,
                        // which one is reused depends on HashMap iteration order.
                        break;
                    }
                }
                if (!isMatched) {
                    newSubmitBOList.add(submitBO);
                }
            }
        }

        // 创建新增审批单
        if (!newSubmitBOList.isEmpty()) {
            // Resolves to the Normal service registered in the factory's static block, and all new
            // BOs go through this one saveBills call.
            IApproveBillOpService approveBillOpService
                    = ReportBillServiceFactory.getInstance(CentralBillType.Normal.getNumber());
            DynamicObject[] newBills = approveBillOpService.saveBills(newSubmitBOList);
            for (DynamicObject bill : newBills) {
                // New ids join the reused ids in one set, so the returned list does not tell
                // created bills from existing ones.
                allBillIds.add(bill.getLong("id"));
            }
        }

        // 加载关联的审批单
        List<DynamicObject> savedApproveBills = new ArrayList<>(16);
        if (!allBillIds.isEmpty()) {
            // Reloads full bills because the open-bill query fetched only id and template columns;
            // ids come from a HashSet, so there is no defined order.
            DynamicObject[] approveBills = BusinessDataServiceHelper.load(allBillIds.toArray(),
                    EntityMetadataCache.getDataEntityType("eb_approvebill"));
            savedApproveBills.addAll(Arrays.asList(approveBills));
        }

        return savedApproveBills;
    }

    /**
     * Returns the bill id mapped to its template ids for the reusable open bills. The query yields
     * one row per bill entry, so a bill with three template entries arrives as three rows with the
     * same id, which computeIfAbsent folds into one set.
     */
    public static Map<Long, Set<Long>> queryRelatedApproveBills(ReportBillSubmitContext context) {
        // 查询关联的审批单
        QFilter qFilter = new QFilter("modelid", "=", context.getModelId());
        qFilter.and("dim_period", "=", context.getPeriodId());
        qFilter.and("dim_version", "=", context.getVersionId());
        qFilter.and("dim_datatype", "=", context.getDatatypeId());
        qFilter.and("eborgid", "=", context.getSubmitOrgId());
        // Child bills are excluded, so only top-level bills can be reused.
        qFilter.and("centralbilltype", "!=", CentralBillType.Child.getNumber());
        // Only saved or rejected bills are reusable; a bill in any other status never matches, and
        // the same templates then get a new bill.
        qFilter.and("billstatus", "in", new Object[] {
                ApproveBillStatus.SAVE.getNumber(), ApproveBillStatus.REJECT.getNumber() });
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill",
                "id,entryentity.tempid", qFilter.toArray());
        Map<Long, Set<Long>> billId2TemplateIdMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            Long templateId = bill.getLong("entryentity.tempid");
            Set<Long> templateIds = billId2TemplateIdMap.computeIfAbsent(billId, v -> new HashSet<>(16));
            templateIds.add(templateId);
        }
        return billId2TemplateIdMap;
    }

    /**
     * 构建审批单
     *
     * @param context 上下文
     * @return list
     */
    public static List<ApproveBillSubmitBO> splitApproveBills(ReportBillSubmitContext context) {
        List<ApproveBillSubmitBO> approveBillSubmitBOList = new ArrayList<>(16);

        // 根据单据的审批类型进行拆分 查询审批类型 （集合）
        Map<Long, Set<Long>> approveTypeTemplateMap = getApproveTypeTemplateMap(context);
        // One BO per map key, so the number of bills to create or reuse equals the number of
        // distinct approve types among the submitted templates.
        for (Map.Entry<Long, Set<Long>> entry : approveTypeTemplateMap.entrySet()) {
            Long approveTypeId = entry.getKey();
            Set<Long> templateIds = entry.getValue();

            ApproveBillSubmitBO submitBO = new ApproveBillSubmitBO();
            submitBO.setModelId(context.getModelId());
            submitBO.setBizModelId(context.getBizModelId());
            submitBO.setSubmitOrgId(context.getSubmitOrgId());
            submitBO.setSubmitOrgViewId(context.getSubmitOrgViewId());
            submitBO.setDatatypeId(context.getDatatypeId());
            submitBO.setVersionId(context.getVersionId());
            submitBO.setPeriodId(context.getPeriodId());
            submitBO.setSourceId(context.getSchemeId());
            submitBO.setRptProcessType(String.valueOf(ProcessTypeEnum.REPORT.getIndex()));

            submitBO.setApproveTypeId(approveTypeId);
            submitBO.setTemplateIds(templateIds);
            // 锁汇方向
            submitBO.setCommitType("1");

            // 其他信息
            submitBO.setSubmitInfo("");
            approveBillSubmitBOList.add(submitBO);
        }

        return approveBillSubmitBOList;
    }

    /**
     * Maps each approve type id to the submitted templates it governs. With no matching
     * assignment, the model's default type takes every submitted template. Otherwise each
     * assignment contributes by one of three rules: an entity range containing the submit org
     * claims all submitted templates; failing that, a template list claims the submitted templates
     * it names; failing that, its single template is claimed. Templates claimed by no assignment
     * fall to the default type.
     */
    public static Map<Long, Set<Long>> getApproveTypeTemplateMap(ReportBillSubmitContext context) {
        // 获取分配记录信息
        List<AllocateDetailRecord> detailRecords = ApproveTypeUtils.getInstance().getAllocateDetailRecords(
                context.getSubmitOrgId(), context.getSubmitOrgViewId(), context.getSubmitTemplateIds());
        //与模型关联的分配规则
        AllocateRecord allocateRecord = ApproveTypeUtils.getInstance().getAllocateRecord(context.getModelId(),
                context.getBizModelId());
        List<AllocateDetailRecord> matchingAllocateRecords = ApproveTypeUtils.getInstance().matchingAllocateRecords(
                detailRecords, allocateRecord, context.getModelId());
        // 此处是当前需要提交的
        Set<Long> submitTemplateIds = context.getSubmitTemplateIds();
        Map<Long, Set<Long>> approveTypeTemplateMap = new HashMap<>(16);
        // A null or empty match list puts the whole submitted set, even a null one, under the
        // default type as a single entry.
        if (CollectionUtils.isEmpty(matchingAllocateRecords)){
            // 没有分配的
            Long approveTypeId = ApproveTypeUtils.getInstance().getDefaultApproveType(context.getModelId());
            approveTypeTemplateMap.put(approveTypeId, submitTemplateIds);
        } else {
            // 有分配的 需要最终的合并
            Set<Long> matchedTemplateIds = new HashSet<>(16);
            for (AllocateDetailRecord matchingAllocateRecord : matchingAllocateRecords) {
                // 审批类型
                Long approveTypeId = matchingAllocateRecord.getRecordId();
                Map<Long, Integer> entityRangeMap = matchingAllocateRecord.getEntityRangeMap();
                // An entity range that lacks the submit org contributes nothing and does not fall
                // through to the template rules; when it does match, put replaces any set already
                // stored for that type, unlike the computeIfAbsent branches.
                if (CollectionUtils.isNotEmpty(entityRangeMap)) {
                    // 如果实体范围包含提交组织
                    if (entityRangeMap.containsKey(context.getSubmitOrgId())) {
                        // 则此方案的当前list全部归属于当前审批类型
                        approveTypeTemplateMap.put(approveTypeId, submitTemplateIds);
                        // 记录已匹配的模板
                        matchedTemplateIds.addAll(submitTemplateIds);
                    }
                } else {
                    List<TemplateEntryPojo> templates = matchingAllocateRecord.getTemplates();
                    if (CollectionUtils.isNotEmpty(templates)) {
                        // An assignment naming none of the submitted templates still creates its
                        // approve-type key with an empty set, and that key becomes a BO with no
                        // templates.
                        Set<Long> templateIds = new HashSet<>(16);
                        for (TemplateEntryPojo template : templates) {
                            // Keeps only submitted templates: if the assignment lists {1,2,3} and
                            // {2,5} are submitted, only 2 is claimed for this type.
                            if (submitTemplateIds.contains(template.getId())) {
                                templateIds.add(template.getId());
                            }
                        }
                        // Adds to any set an earlier record stored for this approve type.
                        approveTypeTemplateMap.computeIfAbsent(approveTypeId, k -> new HashSet<>(16))
                                .addAll(templateIds);
                        // 记录已匹配的模板
                        matchedTemplateIds.addAll(templateIds);
                    } else {
                        // 报表模板
                        Long templateId = matchingAllocateRecord.getTemplate();
                        // Unlike the list branch, this single template is not checked against the
                        // submitted set before it is added and marked as matched.
                        Set<Long> templateIds = approveTypeTemplateMap.computeIfAbsent(approveTypeId,
                                k -> new HashSet<>(16));
                        templateIds.add(templateId);
                        // 记录已匹配的模板
                        matchedTemplateIds.add(templateId);
                    }

                }
            }
            // Copies the context set so that removing matched ids leaves the original untouched;
            // for example, submitted {1,2,3} with {1,2} matched leaves {3} for the default type.
            Set<Long> leftTemplateIds = new HashSet<>(context.getSubmitTemplateIds());
            leftTemplateIds.removeAll(matchedTemplateIds);
            if (CollectionUtils.isNotEmpty(leftTemplateIds)) {
                // 未匹配的模板使用默认审批类型
                Long approveTypeId = ApproveTypeUtils.getInstance().getDefaultApproveType(context.getModelId());
                // If the default type is already a key, its earlier set is extended.
                approveTypeTemplateMap.computeIfAbsent(approveTypeId, k -> new HashSet<>(16))
                        .addAll(leftTemplateIds);
            }
        }
        return approveTypeTemplateMap;
    }

    /**
     * Returns 0 rather than null when the org is not a member of the entity dimension in the given
     * view or no bail relation exists; otherwise it returns the relation's default bail id.
     */
    public static Long getBailOrgId
            (Long modelId, Long orgId, Long orgViewId) {
        Long bailOrgId = 0L;
        // Resolves the org through the model's cached entity members to get its number, because
        // the bail relation is looked up by org number rather than id.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member centralOrg = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
        if (centralOrg == null) {
            return bailOrgId;
        }
        BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(
                modelId, centralOrg.getNumber());
        if (bailOrgRelation != null) {
            bailOrgId = bailOrgRelation.getDefaultBailId();
        }
        return bailOrgId;
    }
}
