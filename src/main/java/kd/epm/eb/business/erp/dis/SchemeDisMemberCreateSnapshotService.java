/*
 * Builds the snapshot detail rows for distributing dimension members under a scheme, after
 * checking that the selection is internally consistent. createBizSnapshot collects the selected
 * members per dimension and view and widens each selection through the model cache. It then runs
 * four reference checks and records an ErpDisMemberReplaceDto for every gap found. Any gap stops
 * the run before rows are written. Otherwise the members are processed in batches of 1000, each
 * batch turned into MemberSnapshotDto objects by createBaseMembers and written by saveMemberDto,
 * which touches the snapshot builder only outside check-only mode.
 */
package kd.epm.eb.business.erp.dis;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.dto.MemberSnapshotDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.bean.McStrategyBean;

/**
 * 维度成员下发快照生成
 */
public class SchemeDisMemberCreateSnapshotService extends AbstractSchemeDisCreateSnapService {

    private static final Log log = LogFactory.getLog(SchemeDisMemberCreateSnapshotService.class);

    /**
     * Hands the context, snapshot builder and detail beans to the base class; the methods below
     * read them back through the inherited getters such as getDisSchemeContext and
     * getSnapShotBuilder.
     */
    public SchemeDisMemberCreateSnapshotService(DisSchemeContext disSchemeContext, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> beans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, beans);
    }

    /**
     * Runs in three phases: gather and expand the selection, validate it, then write it.
     * Validation collects every problem before returning, so the caller receives all replace dtos
     * at once rather than only the first.
     */
    @Override
    public void createBizSnapshot() {
        // Outside check-only mode, the builder's current state is saved before any member work
        // begins; in check-only mode nothing is persisted by this method at any point.
        if(!isOlyCheck()){
            getSnapShotBuilder().save();
        }
        DisSchemeContext disSchemeContext = getDisSchemeContext();
        IModelCacheHelper modelCacheHelper = getModelCache();
        // Selection shape is dimension number to view id to the member ids chosen in that view.
        Map<String, Map<Long, List<Long>>> selectedMemberIds = disSchemeContext.getSelectedMemberIds();
        // Expanded working copy of the selection, with sets instead of lists so that ids reached
        // from several selected members are held once; every later step reads this map, not the
        // raw selection.
        Map<String, Map<Long, Set<Long>>> allSelectMemberIds = new HashMap<>(16);

        Set<Long> budgetPeriodIds = new HashSet<>(16);
        // Every budget period member is added whether or not the user selected any, except the one
        // removed on the next line.
        modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMembers().forEach(f -> budgetPeriodIds.add(f.getId()));
        // Removes the budget period member looked up in view 0 by the dimension's own number, so
        // that member is not distributed with the others.
        budgetPeriodIds.remove(modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getMember(0L, SysDimensionEnum.BudgetPeriod.getNumber()).getId());
        // Budget periods are filed under view 0; if the selection also contains budget periods,
        // the loop below finds this map through computeIfAbsent and merges into it.
        allSelectMemberIds.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f -> new HashMap<>(1)).put(0L, budgetPeriodIds);
        for (Map.Entry<String, Map<Long, List<Long>>> entry : selectedMemberIds.entrySet()) {
            String dimNumber = entry.getKey();
            Map<Long, List<Long>> memberIds = entry.getValue();
            Map<Long, Set<Long>> allViewIds = allSelectMemberIds.computeIfAbsent(dimNumber, k -> new HashMap<>(16));
            for (Map.Entry<Long, List<Long>> entry1 : memberIds.entrySet()) {
                Long viewId = entry1.getKey();
                // Account selections are always filed under view 0, so selections made in
                // different account views fold into one set; for example views 5 and 7 holding {1}
                // and {2} become {0: {1, 2, plus their expansions}}. The account checks below rely
                // on this by reading only view 0.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    viewId = 0L;
                }
                List<Long> memberIdList = entry1.getValue();
                if (memberIdList == null || memberIdList.isEmpty()) {
                    continue;
                }
                // Seeded with the selected ids themselves, so a selected id is kept even when the
                // cache returns no members for it.
                Set<Long> allMemberIds = new HashSet<>(memberIdList);
                for(Long memberId : memberIdList) {
                    // Each selected id is widened with the members the cache returns for
                    // RangeEnum.ALL in the same view.
                    List<Member> members = modelCacheHelper.getMember(dimNumber, viewId, memberId, RangeEnum.ALL.getIndex());
                    if(members == null || members.isEmpty()) {
                        continue;
                    }
                    members.forEach(f-> allMemberIds.add(f.getId()));
                }
                // Merges rather than replaces, because view 0 can already hold budget periods or
                // an earlier account view.
                if (allViewIds.containsKey(viewId)) {
                    allViewIds.get(viewId).addAll(allMemberIds);
                } else {
                    allViewIds.put(viewId, allMemberIds);
                }
            }
        }

        // 查询视图名称用于展示
        Map<Long, String> viewNames = new HashMap<>(16);
        // View names are needed only to make the error message readable; views are limited to the
        // scheme's model.
        QFilter filter = new QFilter("model", "=", disSchemeContext.getSchemeBean().getModelId());
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryViewName", BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), "id,name", filter.toArray(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                viewNames.put(row.getLong("id"), row.getString("name"));
            }
        }

        boolean hasError = false;
        // Check 1: a member that takes its content from another view must also be selected in that
        // referenced view.
        for (Map.Entry<String, Map<Long, Set<Long>>> entry : allSelectMemberIds.entrySet()) {
            String dimNumber = entry.getKey();
            // Dimensions listed in View.NoViewDimNums have no view references, so they are skipped
            // here.
            if (View.NoViewDimNums.contains(dimNumber)) {
                continue;
            }
            Map<Long, Set<Long>> allViewIds = entry.getValue();
            for (Map.Entry<Long, Set<Long>> entry1 : allViewIds.entrySet()) {
                Long viewId = entry1.getKey();
                Set<Long> allMemberIds = entry1.getValue();
                if (allMemberIds == null || allMemberIds.isEmpty()) {
                    continue;
                }
                for(Long memberId : allMemberIds) {
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
                    if (member == null) {
                        continue;
                    }
                    // Fails when the member has a reference view, is not an OUTER_REF member, and
                    // its own id is not selected under that reference view in the same dimension.
                    // Example: member 42 in view 5 with refViewId 3 fails if view 3 is absent from
                    // the selection or its set lacks 42.
                    if (IDUtils.isNotNull(member.getRefViewId()) && !ViewMemberSourceEnum.OUTER_REF.getIndex().equals(member.getSource())
                            && (allViewIds.get(member.getRefViewId()) == null || !allViewIds.get(member.getRefViewId()).contains(memberId))) {
                        hasError = true;
                        // 生成dto
                        ErpDisMemberReplaceDto dto = new ErpDisMemberReplaceDto(
                                BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                                new SimpleObject(member.getId(), member.getName(), member.getNumber()),
                                member.getDimension().getId(),
                                viewId,
                                ResManager.loadResFormat("维度成员“%1”引用来源视图“%2”对应的维度成员未选择。", "SchemeDisMemberCreateSnapshotService_1", "epm-eb-business", member.getName(), viewNames.get(member.getRefViewId()))
                        );

                        // Scanning continues after a failure so that every unmatched member gets
                        // its own dto.
                        addDisMemberReplaceDto(dto);
                    }
                }
            }
        }

        // 校验2：科目成员引用的度量成员是否下发
        Set<Long> availableMetricIds = new HashSet<>();
        // Metrics count as available when selected under view 0 or when their source is PRESET;
        // preset members pass without being selected.
        Map<Long, Set<Long>> metricViewIds = allSelectMemberIds.get(SysDimensionEnum.Metric.getNumber());
        if (metricViewIds != null && metricViewIds.get(0L) != null) {
            availableMetricIds.addAll(metricViewIds.get(0L));
        }
        // 补充系统预置度量成员
        Dimension metricDim = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        if(metricDim != null) {
            for(Member m : metricDim.getAllMembers()) {
                if(MemberSourceEnum.PRESET.getIndex().equals(m.getSource())) {
                    availableMetricIds.add(m.getId());
                }
            }
        }

        // Only view 0 is read, which already covers every account view because of the folding done
        // earlier.
        Map<Long, Set<Long>> accountViewIds = allSelectMemberIds.get(SysDimensionEnum.Account.getNumber());
        if (accountViewIds != null && accountViewIds.get(0L) != null && !accountViewIds.get(0L).isEmpty()) {
            Set<Long> accountMemberIds = accountViewIds.get(0L);
            // 维护： 科目 -> 未下发的度量
            Map<Long, List<Long>> accountMissingMetrics = new HashMap<>();

            // Ids go to the IN clause in batches of at most 1000, so for example 2500 accounts
            // need three queries.
            List<List<Long>> accountPartitions = Lists.partition(new ArrayList<>(accountMemberIds), 1000);
            for (List<Long> partition : accountPartitions) {
                SqlBuilder metricSql = new SqlBuilder();
                metricSql.append("select fid, fmetric from t_eb_accountmetric where ");
                metricSql.appendIn("fid", partition.toArray());
                try (DataSet ds = DB.queryDataSet("checkAccountMetric", BgBaseConstant.epm, metricSql)) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        Long accountId = row.getLong("fid");
                        Long metricId = row.getLong("fmetric");
                        // Accounts with no metric reference, as judged by IDUtils.isNull, have
                        // nothing to check.
                        if (IDUtils.isNull(metricId)) {
                            continue;
                        }
                        if (!availableMetricIds.contains(metricId)) {
                            // Missing metrics are grouped per account instead of raising one
                            // message per row.
                            accountMissingMetrics.computeIfAbsent(accountId, k -> new ArrayList<>()).add(metricId);
                        }
                    }
                }
            }

            // 一个科目 把缺失的度量合并到一个dto
            if (!accountMissingMetrics.isEmpty()) {
                // One dto per account lists all its missing metrics: account 10 missing metrics
                // named A and B gives the text "A,B" in the message.
                hasError = true;
                for (Map.Entry<Long, List<Long>> entry : accountMissingMetrics.entrySet()) {
                    Long accountId = entry.getKey();
                    List<Long> missingMetricIds = entry.getValue();

                    // 获取科目名称
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                    // The cache is read in view 0; when the member is not there, the raw id stands
                    // in for both name and number so the message can still be built.
                    String accountName = accountMember != null ? accountMember.getName() : String.valueOf(accountId);
                    String accountNumber = accountMember != null ? accountMember.getNumber() : String.valueOf(accountId);

                    // 获取所有缺失的度量名称
                    List<String> metricNames = new ArrayList<>();
                    for (Long metricId : missingMetricIds) {
                        // Names fall back to the id string for the same reason as the account name
                        // above.
                        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricId);
                        metricNames.add(metricMember != null ? metricMember.getName() : String.valueOf(metricId));
                    }

                    addDisMemberReplaceDto(new ErpDisMemberReplaceDto(
                            BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                            new SimpleObject(accountId, accountName, accountNumber),
                            modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber()).getId(),
                            0L,
                            ResManager.loadResFormat("科目成员“%1”引用的度量成员“%2”未选择下发。", "SchemeDisMemberCreateSnapshotService_2", "epm-eb-business", accountName, String.join(",", metricNames))
                    ));
                }
            }
        }

        // 校验3：组织成员引用的币别成员是否下发
        Set<Long> availableCurrencyIds = new HashSet<>();
        // Check 3: currencies are available when selected under view 0 or marked PRESET, the same
        // rule as for metrics.
        Map<Long, Set<Long>> currencyViewIds = allSelectMemberIds.get(SysDimensionEnum.Currency.getNumber());
        if (currencyViewIds != null && currencyViewIds.get(0L) != null) {
            availableCurrencyIds.addAll(currencyViewIds.get(0L));
        }
        Dimension currencyDim = modelCacheHelper.getDimension(SysDimensionEnum.Currency.getNumber());
        if(currencyDim != null) {
            for(Member m : currencyDim.getAllMembers()) {
                if(MemberSourceEnum.PRESET.getIndex().equals(m.getSource())) {
                    availableCurrencyIds.add(m.getId());
                }
            }
        }

        // Unlike accounts, entity ids are gathered from every view, because entity selections are
        // not folded into view 0.
        Map<Long, Set<Long>> entityViewIds = allSelectMemberIds.get(SysDimensionEnum.Entity.getNumber());
        if (entityViewIds != null) {
            Set<Long> allEntityMemberIds = new HashSet<>();
            for (Set<Long> viewMembers : entityViewIds.values()) {
                if (viewMembers != null) {
                    allEntityMemberIds.addAll(viewMembers);
                }
            }
            if (!allEntityMemberIds.isEmpty()) {
                List<List<Long>> entityPartitions = Lists.partition(new ArrayList<>(allEntityMemberIds), 1000);
                for (List<Long> partition : entityPartitions) {
                    SqlBuilder currencySql = new SqlBuilder();
                    currencySql.append("select fid, fcurrencyid from t_eb_structofent where ");
                    currencySql.appendIn("fid", partition.toArray());
                    // Each row is reported on its own, so an entity referring to two missing
                    // currencies produces two dtos.
                    try (DataSet ds = DB.queryDataSet("checkEntityCurrency", BgBaseConstant.epm, currencySql)) {
                        while (ds != null && ds.hasNext()) {
                            Row row = ds.next();
                            Long entityId = row.getLong("fid");
                            Long curId = row.getLong("fcurrencyid");
                            if (IDUtils.isNull(curId)) {
                                continue;
                            }
                            // A null currency reference is skipped before this test, so only a
                            // real currency id that is neither selected nor preset counts as
                            // missing.
                            if (!availableCurrencyIds.contains(curId)) {
                                hasError = true;
                                // 获取组织和币别的名称
                                Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), 0L, entityId);
                                Member currencyMember = modelCacheHelper.getMember(SysDimensionEnum.Currency.getNumber(), 0L, curId);
                                String entityName = entityMember != null ? entityMember.getName() : String.valueOf(entityId);
                                String entityNumber = entityMember != null ? entityMember.getNumber() : String.valueOf(entityId);
                                String curName = currencyMember != null ? currencyMember.getName() : String.valueOf(curId);

                                addDisMemberReplaceDto(new ErpDisMemberReplaceDto(
                                        BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                                        new SimpleObject(entityId, entityName, entityNumber),
                                        modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber()).getId(),
                                        0L,
                                        ResManager.loadResFormat("组织成员“%1”引用的币别成员“%2”未选择下发。", "SchemeDisMemberCreateSnapshotService_3", "epm-eb-business", entityName, curName)
                                ));
                            }
                        }
                    }
                }
            }
        }

        // 校验4：数据类型引用的实际数预算版本是否下发
        Set<Long> availableVersionIds = new HashSet<>();
        // Check 4: versions are available when selected under view 0 or when their number is in
        // the preset version numbers; here presets are matched by number, not by source flag.
        Map<Long, Set<Long>> versionViewIds = allSelectMemberIds.get(SysDimensionEnum.Version.getNumber());
        if (versionViewIds != null && versionViewIds.get(0L) != null) {
            availableVersionIds.addAll(versionViewIds.get(0L));
        }
        Set<String> presetVersionNumbers = ErpCommonHelper.getPersetNumbers(SysDimensionEnum.Version.getNumber());
        Dimension versionDim = modelCacheHelper.getDimension(SysDimensionEnum.Version.getNumber());
        // With no preset numbers returned, only the selected versions count as available.
        if(versionDim != null && presetVersionNumbers != null) {
            for(Member m : versionDim.getAllMembers()) {
                if(presetVersionNumbers.contains(m.getNumber())) {
                    availableVersionIds.add(m.getId());
                }
            }
        }

        // Data type ids are gathered across all views in the same way as entities.
        Map<Long, Set<Long>> dataTypeViewIds = allSelectMemberIds.get(SysDimensionEnum.DataType.getNumber());
        if (dataTypeViewIds != null) {
            Set<Long> allDataTypeMemberIds = new HashSet<>();
            for (Set<Long> viewMembers : dataTypeViewIds.values()) {
                if (viewMembers != null) {
                    allDataTypeMemberIds.addAll(viewMembers);
                }
            }
            if (!allDataTypeMemberIds.isEmpty()) {
                List<List<Long>> dataTypePartitions = Lists.partition(new ArrayList<>(allDataTypeMemberIds), 1000);
                for (List<Long> partition : dataTypePartitions) {
                    SqlBuilder versionSql = new SqlBuilder();
                    versionSql.append("select fid, fdataversion from t_eb_structofdatetype where ");
                    versionSql.appendIn("fid", partition.toArray());
                    try (DataSet ds = DB.queryDataSet("checkDataTypeVersion", BgBaseConstant.epm, versionSql)) {
                        while (ds != null && ds.hasNext()) {
                            Row row = ds.next();
                            Long dataTypeId = row.getLong("fid");
                            Long versionId = row.getLong("fdataversion");
                            if (IDUtils.isNull(versionId)) {
                                continue;
                            }
                            // One dto is added per data type row whose version is neither selected
                            // nor preset, without grouping.
                            if (!availableVersionIds.contains(versionId)) {
                                hasError = true;
                                // 获取数据类型和版本的名称
                                Member dataTypeMember = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), 0L, dataTypeId);
                                Member versionMember = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), 0L, versionId);
                                String dataTypeName = dataTypeMember != null ? dataTypeMember.getName() : String.valueOf(dataTypeId);
                                String dataTypeNumber = dataTypeMember != null ? dataTypeMember.getNumber() : String.valueOf(dataTypeId);
                                String versionName = versionMember != null ? versionMember.getName() : String.valueOf(versionId);
                                addDisMemberReplaceDto(new ErpDisMemberReplaceDto(
                                        BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                                        new SimpleObject(dataTypeId, dataTypeName, dataTypeNumber),
                                        modelCacheHelper.getDimension(SysDimensionEnum.DataType.getNumber()).getId(),
                                        0L,
                                        ResManager.loadResFormat("数据类型成员“%1”引用的实际数预算版本成员“%2”未选择下发。", "SchemeDisMemberCreateSnapshotService_4", "epm-eb-business", dataTypeName, versionName)
                                ));
                            }
                        }
                    }
                }
            }
        }

        // Any failed check ends the run here; the dtos already recorded are the output, and no
        // member detail rows are built.
        if (hasError) {
            return;
        }

        // Lists of property value ids keyed by the fid column of the member property value table;
        // createBaseMembers later looks them up by member id.
        Map<Long, List<Long>> propertyValueIds = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        // Covers every custom property of the scheme's model; the order by fseq keeps each list in
        // sequence order.
        sql.append("select fid,fpropertyvalueid from t_eb_memberpropertyvalue where fpropertyvalueid in (select fid from t_eb_custompropertyvalue tec2 where fpropertyid in (select fid from t_eb_customproperty tec where fmodelid = ?)) order by fseq", disSchemeContext.getSchemeBean().getModelId());
        try(DataSet ds = DB.queryDataSet("queryMemberPropValue", BgBaseConstant.epm, sql)){
            while (ds != null && ds.hasNext()){
                Row row = ds.next();
                Long propertyValueId = row.getLong("fpropertyvalueid");
                Long propertyId = row.getLong("fid");
                List<Long> list = propertyValueIds.computeIfAbsent(propertyId, k -> new ArrayList<>());
                list.add(propertyValueId);
            }
        }

        // Without a MEMBER strategy bean the detail rows cannot be tagged, so the method logs and
        // returns without writing anything.
        McStrategyBean strategyBean = getStrategyBeans().get(EbStrategyEnum.MEMBER.getNumber());
        if (strategyBean == null) {
            log.info("strategyBean-null:" + EbStrategyEnum.MEMBER.getNumber());
            return;
        }

        // 封装维度 视图 成员
        for (Map.Entry<String, Map<Long, Set<Long>>> entry : allSelectMemberIds.entrySet()) {
            String dimNumber = entry.getKey();
            Long dimensionId = modelCacheHelper.getDimension(dimNumber).getId();
            Map<Long, Set<Long>> allViewIds = entry.getValue();
            for (Map.Entry<Long, Set<Long>> entry1 : allViewIds.entrySet()) {
                Long viewId = entry1.getKey();
                Set<Long> allMemberIds = entry1.getValue();
                if (allMemberIds == null || allMemberIds.isEmpty()) {
                    continue;
                }
                // Batches of 1000 keep each IN filter and each builder save bounded.
                List<List<Long>> partition = Lists.partition(new ArrayList<>(allMemberIds), 1000);
                for (List<Long> list : partition) {
                    // Dimensions without views get dtos built straight from the base member
                    // records, with no view-member JSON.
                    if (View.NoViewDimNums.contains(dimNumber)) {
                        // 固定维度不需要视图 直接生成dto
                        Map<Long, MemberSnapshotDto> memberDtoMap = createBaseMembers(dimNumber, viewId, new HashSet<>(list), null, modelCacheHelper, propertyValueIds);
                        saveMemberDto(memberDtoMap,disSchemeContext.getSchemeBean().getId(),strategyBean.getNumber());
                        continue;
                    }

                    // 视图维度 查视图成员表获取引用视图
                    QFBuilder builder1 = new QFBuilder("model", "=", disSchemeContext.getSchemeBean().getModelId());
                    builder1.and("dimension", "=", dimensionId);
                    builder1.and("view", "=", viewId);
                    builder1.and("memberid", "in", list.toArray());
                    Map<Long, String> memberMap = this.loadDynamicObject(BizEntityLoadProperty.MEMBER_VIEWMEMBER, builder1, "memberid");
                    // A batch with no view-member records is skipped completely, including base
                    // member data for those ids.
                    if (memberMap == null || memberMap.isEmpty()) {
                        continue;
                    }
                    List<Long> baseMemberIds = new ArrayList<>(16);
                    Map<Long, MemberSnapshotDto> memberDtoMap = new HashMap<>(memberMap.size());
                    for (Map.Entry<Long, String> mentry : memberMap.entrySet()) {
                        MemberSnapshotDto memberDto = new MemberSnapshotDto();
                        memberDto.setDimensionId(dimensionId);
                        memberDto.setViewId(viewId);
                        memberDto.setViewMember(mentry.getValue());
                        memberDto.setEntityNumber(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
                        // Zero means the member has no reference view; it is replaced only when
                        // refview is a map and membersource is not OUTER_REF, the same exclusion
                        // used in check 1.
                        Long refViewId = 0L;
                        Map<String, Object> map = (Map<String, Object>) JSONUtils.parse(mentry.getValue(), HashMap.class);
                        if(map != null && map.get("refview") instanceof Map && !ViewMemberSourceEnum.OUTER_REF.getIndex().equals(map.get("membersource"))) {
                            refViewId = IDUtils.toLong(((Map<String, Object>)map.get("refview")).get("id"));
                        }
                        IDUtils.toLong(((HashMap<String, Object>) JSONUtils.parse(mentry.getValue(), HashMap.class)).get("refviewid"));
                        memberDto.setRefViewId(refViewId);
                        memberDtoMap.put(mentry.getKey(), memberDto);
                        // Only members without a reference view get base member data attached;
                        // referencing members carry only their view-member JSON.
                        if (IDUtils.isNull(refViewId)) {
                            baseMemberIds.add(mentry.getKey());
                        }
                    }
                    if (!baseMemberIds.isEmpty()) {
                        // The existing dtos are passed in so createBaseMembers adds member data to
                        // them instead of creating new ones.
                        memberDtoMap = createBaseMembers(dimNumber, viewId, new HashSet<>(baseMemberIds), memberDtoMap, modelCacheHelper, propertyValueIds);
                    }
                    //生成明细对象
                    saveMemberDto(memberDtoMap,disSchemeContext.getSchemeBean().getId(),strategyBean.getNumber());
                }
            }
        }
    }

    /**
     * Turns each dto into a detail bean whose config is the dto's JSON and whose business id is
     * the member id. In check-only mode the beans are built but neither added to the builder nor
     * saved.
     */
    private void saveMemberDto(Map<Long, MemberSnapshotDto> memberDtoMap, Long schemeId, String strategyNum){
        for(Map.Entry<Long, MemberSnapshotDto> entry : memberDtoMap.entrySet()){
            McDisSchemeDetailBean bean = new McDisSchemeDetailBean();
            bean.setSchemeId(schemeId);
            bean.setStrategyNum(strategyNum);
            bean.setConfig(JSONUtils.toString(entry.getValue()));
            bean.setBizId(entry.getKey());
            bean.setEntityNumber(entry.getValue().getEntityNumber());
            if(!isOlyCheck()){
                getSnapShotBuilder().newDy(bean)
                        .setBiz(bean.getBizId())
                        .setBigText(null, bean.getConfig());
            }
        }
        // Saving after each batch means a failure in a later batch leaves earlier batches already
        // stored.
        if(!isOlyCheck()){
            getSnapShotBuilder().save();
        }
    }


    /**
     * Returns a new map that starts as a copy of viewMemberDtoMap, or empty when it is null, then
     * adds base member JSON and property value ids. Invalid input, an unknown dimension or an
     * unknown member model returns that copy unchanged, with a log entry in the last two cases.
     */
    private Map<Long, MemberSnapshotDto> createBaseMembers(String dimNumber, Long viewId, Set<Long> memberIds, Map<Long, MemberSnapshotDto> viewMemberDtoMap, IModelCacheHelper modelCacheHelper, Map<Long, List<Long>> propertyValueIds) {
        Map<Long, MemberSnapshotDto> result = new HashMap<>(16);
        if (viewMemberDtoMap != null) {
            result.putAll(viewMemberDtoMap);
        }
        if (StringUtils.isEmpty(dimNumber) || memberIds == null || memberIds.isEmpty() || modelCacheHelper == null) {
            return result;
        }
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        if (dimension == null) {
            log.error("dimesion-null：" + dimNumber);
            return result;
        }
        // The entity to load from is chosen by the dimension's member model, so each dimension
        // reads its own member table.
        BizEntityLoadProperty loadProp = BizEntityLoadProperty.indexByEntityNumber(dimension.getMemberModel());
        if (loadProp == null) {
            log.error("loadprop-null：" + dimNumber);
            return result;
        }
        QFBuilder builder = new QFBuilder("id", "in", memberIds);
        Map<Long, String> members = this.loadDynamicObject(loadProp, builder, "id");
        for (Map.Entry<Long, String> entry : members.entrySet()) {
            MemberSnapshotDto dto = result.get(entry.getKey());
            // Ids with no view-member dto, as for dimensions without views, get a fresh dto
            // carrying the same entity number the view path uses.
            if (dto == null) {
                dto = new MemberSnapshotDto();
                dto.setDimensionId(dimension.getId());
                dto.setViewId(viewId);
                dto.setEntityNumber(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
                result.put(entry.getKey(), dto);
            }
            dto.setMember(entry.getValue());
            // Left null when the member has no custom property values.
            dto.setPropertyValueIds(propertyValueIds.get(entry.getKey()));
        }
        return result;
    }

    /**
     * No extra fields are added to member snapshot beans.
     */
    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck) {

    }

    /**
     * Ties this service to the MEMBER strategy, the same key createBizSnapshot uses to find its
     * strategy bean.
     */
    @Override
    public EbStrategyEnum getStrategyEnum() {
        return EbStrategyEnum.MEMBER;
    }
}
