/*
 * Looks up approval types: the model's default type, the allocation scheme of a model and business
 * model, the allocation rows that apply to an org or to templates, and the group approval schemes
 * on a type that fit a submitting org. getAllocateDetailRecords returns matching rows from every
 * scheme. matchingAllocateRecords then keeps the rows of the one scheme that getAllocateRecord
 * supplies, so the calls are used in that order. Org checks go through the Entity dimension of the
 * model cache in the given org view.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 审批类型：模型的默认审批类型，及按组织范围或模板分配的审批类型（eb_approvetypeallot，一个模型与业务模型一个分配方案）
 */
public class ApproveTypeUtils {

    private static final ApproveTypeUtils INSTANCE = new ApproveTypeUtils();

    public static ApproveTypeUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 各分配方案中适用于该组织或这些模板的分配行：组织范围包含该组织（在组织视图中）的，或分配给其中一个模板的
     */
    public List<AllocateDetailRecord> getAllocateDetailRecords(Long orgId, Long orgViewId, Set<Long> templateIds) {
        List<AllocateDetailRecord> records = new ArrayList<>();
        // Reads every allocation row without a filter, across all models. Narrowing the rows to
        // one scheme is left to matchingAllocateRecords.
        for (DynamicObject row : QueryServiceHelper.query("eb_approvetypeallot", "id,model.id,entryentity.approvetypeid,"
                + "entryentity.entityid,entryentity.entityrange,entryentity.templateid", null)) {
            AllocateDetailRecord record = new AllocateDetailRecord();
            record.setAllocateId(row.getLong("id"));
            record.setRecordId(row.getLong("entryentity.approvetypeid"));
            long entityId = row.getLong("entryentity.entityid");
            // A row with an org set is matched by org only. Its template is checked only when no
            // org is set.
            if (IDUtils.isNotNull(entityId)) {
                int range = row.getInt("entryentity.entityrange");
                // Members covered by the row's org and range are read from the cache of the row's
                // own model, so rows of different models use their own caches.
                List<Member> members = ModelCacheContext.getOrCreate(row.getLong("model.id"))
                        .getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, entityId, range);
                if (members.stream().anyMatch(member -> member.getId().equals(orgId))) {
                    // A match records only the requested org with the row's range, not every org
                    // the range covers.
                    record.setEntityRangeMap(Collections.singletonMap(orgId, range));
                    records.add(record);
                }
            } else if (templateIds != null && templateIds.contains(row.getLong("entryentity.templateid"))) {
                record.setTemplate(row.getLong("entryentity.templateid"));
                records.add(record);
            }
        }
        return records;
    }

    /** 模型与业务模型的分配方案，没有时为空 */
    public AllocateRecord getAllocateRecord(Long modelId, Long bizModelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("bizmodel", "=", bizModelId);
        DynamicObject row = QueryServiceHelper.queryOne("eb_approvetypeallot", "id", filter.toArray());
        // Returns null when no scheme exists. The record carries the ids as they were passed in.
        return row == null ? null : new AllocateRecord(row.getLong("id"), modelId, bizModelId);
    }

    /** 属于该分配方案的分配行 */
    public List<AllocateDetailRecord> matchingAllocateRecords(List<AllocateDetailRecord> detailRecords, AllocateRecord allocateRecord,
                                                              Long modelId) {
        List<AllocateDetailRecord> matched = new ArrayList<>();
        // A null scheme, or a scheme of another model, gives an empty list, and modelId must not
        // be null. Rows are then kept by scheme id: rows with allocate ids 5, 7, 5 and scheme 5
        // give the two rows of 5.
        if (allocateRecord != null && modelId.equals(allocateRecord.getModelId())) {
            for (AllocateDetailRecord record : detailRecords) {
                if (allocateRecord.getId().equals(record.getAllocateId())) {
                    matched.add(record);
                }
            }
        }
        return matched;
    }

    /** 模型的默认审批类型，没有时为0 */
    public Long getDefaultApproveType(Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isdefault", "=", "1");
        DynamicObject row = QueryServiceHelper.queryOne("eb_approvaltypeentity", "id", filter.toArray());
        // 0 means no type is flagged as default, so callers must test for 0, not null.
        return row == null ? 0L : row.getLong("id");
    }

    /**
     * 审批类型配置的集团审批方案中适用于该提报组织的：方案的预算组织是提报组织或其上级（在组织视图中），且方案的组织视图即该视图
     */
    public Set<Long> getCentralSchemaIds(IModelCacheHelper modelCacheHelper, Long approveTypeId, Long submitOrgId, Long orgViewId) {
        Set<Long> centralSchemaIds = new HashSet<>(16);
        Member submitOrg = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, submitOrgId);
        // An org missing from the view gives an empty set instead of an error.
        if (submitOrg == null) {
            return centralSchemaIds;
        }
        Set<Long> orgIds = new HashSet<>(16);
        // orgIds holds the ids that getParents returns for the submitting org in this view. A
        // scheme qualifies only if its budget org is among them.
        modelCacheHelper.getParents(orgViewId, submitOrg, true).forEach(member -> orgIds.add(member.getId()));
        Set<Long> configured = new HashSet<>(16);
        // Scheme ids come from the type's centralschemaentry rows, and the set collapses
        // duplicates.
        QueryServiceHelper.query("eb_approvaltypeentity", "centralschemaentry.centralschema",
                new QFilter("id", "=", approveTypeId).toArray()).forEach(row -> configured.add(row.getLong("centralschemaentry.centralschema")));
        for (DynamicObject schema : QueryServiceHelper.query("eb_centralschema", "id,budgetorg,budgetorgview",
                new QFilter("id", "in", configured).toArray())) {
            // Both the budget org and the budget org view must match, so a scheme on the right org
            // but in another view is left out.
            if (orgIds.contains(schema.getLong("budgetorg")) && orgViewId.equals(schema.getLong("budgetorgview"))) {
                centralSchemaIds.add(schema.getLong("id"));
            }
        }
        return centralSchemaIds;
    }
}
