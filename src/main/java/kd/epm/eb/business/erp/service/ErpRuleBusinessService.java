/*
 * Supports ERP-controlled business rules: it filters and checks rule sets against a caller's
 * selected dimension members and guards controlled rules against edits and deletes. Rule-set rows
 * are read in batches, both by SQL on t_eb_bizruleset and through OrmBuilder on EbBizruleset. The
 * checks come in three forms: a consumer that collects formula members outside the selection, a
 * function that keeps rules whose use scope meets the selection, and getRemoveMemberMap followed
 * by hasIntersection for already-parsed range conditions. Control checks ask
 * ErpMappingRelationService which rule numbers are controlled and ErpMcStrategyHelper whether the
 * biz-rule strategy allows modification, and throw KDBizException to block the action.
 */
package kd.epm.eb.business.erp.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.erp.dto.ErpRuleConsumerPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpLogHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.tip.RuleTipHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-call instance state, so all callers can share the single instance; the static
 * column lists are the only shared data.
 */
public class ErpRuleBusinessService {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private final static ErpRuleBusinessService instance = new ErpRuleBusinessService();

    /**
     * Private so that getInstance is the only way to reach the service.
     */
    private ErpRuleBusinessService() {
    }

    public static ErpRuleBusinessService getInstance() {
        return instance;
    }

    /**
     * Column names of t_eb_bizruleset. getEbBizrulesetFieldStringList returns this list object
     * itself, so any change a caller makes to it is seen by every later caller.
     */
    private final static List<String> ebBizrulesetFieldStringList = new ArrayList<>(23);
    static {
        // 主键
        ebBizrulesetFieldStringList.add("fid");
        // 模型
        ebBizrulesetFieldStringList.add("fmodel");
        // 业务规则集名称
        ebBizrulesetFieldStringList.add("fname");
        // 业务规则集编码
        ebBizrulesetFieldStringList.add("fnumber");
        // 创建人
        ebBizrulesetFieldStringList.add("fcreater");
        // 创建时间
        ebBizrulesetFieldStringList.add("fcreatedate");
        // 修改人
        ebBizrulesetFieldStringList.add("fmodifier");
        // 修改时间
        ebBizrulesetFieldStringList.add("fmodifydate");
        // 权限控制范围
        ebBizrulesetFieldStringList.add("fbizctrlrangeid");
        // 描述
        ebBizrulesetFieldStringList.add("fdescription");
        // 状态
        ebBizrulesetFieldStringList.add("fstatus");
        // 执行范围
        ebBizrulesetFieldStringList.add("fexecuterange");
        // 主维度
        ebBizrulesetFieldStringList.add("fmaindimensionid");
        // 所属报表
        ebBizrulesetFieldStringList.add("fbizmodels");
        // 作用范围
        ebBizrulesetFieldStringList.add("frulebatch");
        // 适用范围
        ebBizrulesetFieldStringList.add("fusescope");
        // 视图视角
        ebBizrulesetFieldStringList.add("fruleview");
        // 包含非叶子节点
        ebBizrulesetFieldStringList.add("fnotleafstoredim");
        // 是否无参函数
        ebBizrulesetFieldStringList.add("fifhasnotparam");
        // 规则公式String
        ebBizrulesetFieldStringList.add("fformulastring");
        // 规则解析公式String
        ebBizrulesetFieldStringList.add("fformulastringforparse");
        // 规则公式显示
        ebBizrulesetFieldStringList.add("fformulashow");
        // 期间偏移
        ebBizrulesetFieldStringList.add("fperiodoffset");
        // 序号
        ebBizrulesetFieldStringList.add("findex");
    }

    /**
     * Returns the distinct non-null, non-zero fbizmodels values stored on the given rules. A null
     * or empty input returns an immutable empty set without querying the database.
     */
    public Set<Long> getRuleDatasetIdLongSet(Collection<Long> ruleIdLongSet) {
        if (CollectionUtils.isEmpty(ruleIdLongSet)) {
            return Collections.emptySet();
        }
        // Filled from inside the batch lambda, so a value found in several batches is kept once.
        Set<Long> datasetIdLongSet = new HashSet<>(16);
        // 防止SQL语句过长，分批查询
        BatchUtils.batchConsume(ruleIdLongSet, 1000,
                itemRuleIdLongList -> {
                    // Each batch of at most 1000 ids becomes an IN list. For example, ids [11, 12]
                    // give "(11,12)", which keeps each statement within SQL length limits.
                    String inSqlRule = itemRuleIdLongList.stream().map(ObjUtils::getString)
                            .collect(Collectors.joining(",", "(", ")"));
                    String sqlString = "select distinct fbizmodels from t_eb_bizruleset where fid in " + inSqlRule;
                    // try-with-resources closes the DataSet even if reading a row throws.
                    try (final DataSet ds = DB.queryDataSet("getRuleDatasetIdLongSet", DbUtils.EPM_DBROUTE, sqlString)) {
                        while (ds.hasNext()) {
                            // The column is read as text and converted to Long; values that come
                            // out null or 0 are skipped on the next line.
                            Long datasetIdLong = ObjUtils.getLong(ds.next().getString("fbizmodels"));
                            if (ObjUtils.notNullOrZero(datasetIdLong)) {
                                datasetIdLongSet.add(datasetIdLong);
                            }
                        }
                    }
                }
        );
        return datasetIdLongSet;
    }

    /**
     * Builds a consumer that records, per rule id in absentMemberRuleIdFormulaMemberMap, the
     * formula members (dimension number, then view id, then member ids) that selectedMemberMap
     * does not cover. The caller owns that map and reads it after passing every rule through the
     * consumer. A ViewId that names no view in the dimension makes the consumer throw
     * KDBizException.
     */
    public Consumer<ErpRuleConsumerPojo> getFormulaMemberCheckConsumer(IModelCacheHelper modelCacheHelper
            , Map<String, Map<Long, Set<Member>>> selectedMemberMap, Map<Long, Map<String, Map<Long, Set<Long>>>> absentMemberRuleIdFormulaMemberMap) {
        return erpRuleConsumerPojo -> {
            // Maps dimension number to view id to member ids; a rule without formula members is
            // skipped entirely.
            Map<String, Map<Long, Set<Long>>> ruleFormulaMemberMap = erpRuleConsumerPojo.getFormulaMemberMap();
            if (MapUtils.isEmpty(ruleFormulaMemberMap)) {
                return;
            }

            Long ruleIdLong = ObjUtils.getLong(erpRuleConsumerPojo.getRuleManageRowPojo().getIdString());

            // With nothing selected, all of the rule's formula members count as absent. putAll
            // replaces any earlier entry for the same dimension number instead of merging it.
            if (MapUtils.isEmpty(selectedMemberMap)) {
                absentMemberRuleIdFormulaMemberMap.computeIfAbsent(ruleIdLong, item -> new HashMap<>(16))
                        .putAll(ruleFormulaMemberMap);
                return;
            }

            for (Map.Entry<String, Map<Long, Set<Long>>> ruleFormulaMemberMapEntry : ruleFormulaMemberMap.entrySet()) {
                String dimensionNumberString = ruleFormulaMemberMapEntry.getKey();
                Map<Long, Set<Long>> ruleViewAndMemberMap = ruleFormulaMemberMapEntry.getValue();
                if (MapUtils.isEmpty(ruleViewAndMemberMap)) {
                    continue;
                }

                // With no selection for this dimension, every view's member ids are merged into
                // the absent map under their original view keys.
                Map<Long, Set<Member>> selectedViewAndMemberMap = selectedMemberMap.get(ruleFormulaMemberMapEntry.getKey());
                if (MapUtils.isEmpty(selectedViewAndMemberMap)) {
                    Map<Long, Set<Long>> absentRuleViewAndMemberMap = absentMemberRuleIdFormulaMemberMap
                            .computeIfAbsent(ruleIdLong, item -> new HashMap<>(16))
                            .computeIfAbsent(dimensionNumberString, item -> new HashMap<>(16));
                    for (Map.Entry<Long, Set<Long>> entry : ruleViewAndMemberMap.entrySet()) {
                        absentRuleViewAndMemberMap.computeIfAbsent(entry.getKey(), item -> new HashSet<>(16))
                                .addAll(entry.getValue());
                    }
                    continue;
                }

                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                // Account members are compared without regard to view, as the next step shows.
                boolean accountBoolean = SysDimensionEnum.Account.getNumber().equals(dimensionNumberString);

                for (Map.Entry<Long, Set<Long>> ruleMemberMapEntry : ruleViewAndMemberMap.entrySet()) {
                    Set<Long> ruleMemberIdLongSet = ruleMemberMapEntry.getValue();
                    if (CollectionUtils.isEmpty(ruleMemberIdLongSet)) {
                        continue;
                    }

                    Long viewIdLong = ruleMemberMapEntry.getKey();
                    // For Account, or for a null view key, the selection under view 0 is used. For
                    // example, an Account member listed under view 5 is checked against
                    // selectedViewAndMemberMap.get(0L). Absent entries are still stored under the
                    // rule's original view key.
                    if (accountBoolean || viewIdLong == null) {
                        viewIdLong = 0L;
                    }
                    Set<Member> selectedMemberSet = selectedViewAndMemberMap.get(viewIdLong);
                    // With no selected members in that view, all of the rule's members for this
                    // view are recorded as absent.
                    if (CollectionUtils.isEmpty(selectedMemberSet)) {
                        Map<Long, Set<Long>> absentRuleViewAndMemberMap = absentMemberRuleIdFormulaMemberMap
                                .computeIfAbsent(ruleIdLong, item -> new HashMap<>(16))
                                .computeIfAbsent(dimensionNumberString, item -> new HashMap<>(16));
                        absentRuleViewAndMemberMap.computeIfAbsent(ruleMemberMapEntry.getKey(), item -> new HashSet<>(16))
                                .addAll(ruleMemberIdLongSet);
                        continue;
                    }

                    // Members are compared by id, not by number.
                    Set<Long> selectedMemberIdLongSet = selectedMemberSet.stream().map(item -> item.getId()).collect(Collectors.toSet());
                    List<Member> rootMemberList;
                    // Dimensions in View.NoViewDimNums and view 0 (the dimension's own tree) take
                    // roots from the dimension itself. Others need the view, and an unknown view id
                    // stops the whole run with a business exception.
                    if (View.NoViewDimNums.contains(dimensionNumberString) || viewIdLong == 0L) {
                        rootMemberList = dimension.getRootMember();
                    }else {
                        View view = dimension.getView(viewIdLong);
                        if (view == null) {
                            throw new KDBizException(ResManager.loadResFormat("%1维度%2视图不存在，请检查。",
                                    "ErpRuleBusinessService_2", "epm-eb-business", dimension.getName(), viewIdLong));
                        }
                        rootMemberList = view.getRootMember();
                    }
                    // Ids of the roots of the dimension or view chosen above.
                    Set<Long> rootMemberIdLongSet = rootMemberList.stream().map(item -> item.getId()).collect(Collectors.toSet());
                    // A member is absent only if it is neither a root nor selected. For example,
                    // selected {101, 102}, roots {1} and rule members {1, 101, 205} record only
                    // 205.
                    for (Long ruleMemberIdLong : ruleMemberIdLongSet) {
                        if (rootMemberIdLongSet.contains(ruleMemberIdLong)
                                || selectedMemberIdLongSet.contains(ruleMemberIdLong)) {
                            continue;
                        }

                        // The nested maps are created lazily, so a rule whose members are all
                        // covered gets no entry at all.
                        Map<Long, Set<Long>> absentRuleViewAndMemberMap = absentMemberRuleIdFormulaMemberMap
                                .computeIfAbsent(ruleIdLong, item -> new HashMap<>(16))
                                .computeIfAbsent(dimensionNumberString, item -> new HashMap<>(16));
                        absentRuleViewAndMemberMap.computeIfAbsent(ruleMemberMapEntry.getKey(), item -> new HashSet<>(16)).add(ruleMemberIdLong);
                    }
                }
            }
        };
    }

    /**
     * Column names of the rule function entity, shared in the same way as the rule-set list.
     */
    private final static List<String> rulefunctionentityFieldStringList = new ArrayList<>(6);
    static {
        // 主键
        rulefunctionentityFieldStringList.add("fid");
        // 规则
        rulefunctionentityFieldStringList.add("fruleid");
        // 函数类型
        rulefunctionentityFieldStringList.add("ffunctiontype");
        // 函数编码
        rulefunctionentityFieldStringList.add("ffunctionkey");
        // 函数显示字符串
        rulefunctionentityFieldStringList.add("ffunctionshowstr");
        // 函数信息字符串
        rulefunctionentityFieldStringList.add("ffunctioninfostr");
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public List<String> getRulefunctionentityFieldStringList() {
        return rulefunctionentityFieldStringList;
    }

    /**
     * Column names of the rule set's account entry rows.
     */
    private final static List<String> bizrulesetaccFieldStringList = new ArrayList<>(10);
    static {
        // 主键
        bizrulesetaccFieldStringList.add("fpkid");
        // 业务规则entry
        bizrulesetaccFieldStringList.add("fruleid");
        // 成员primaryKey
        bizrulesetaccFieldStringList.add("fmemberkey");
        // 科目
        bizrulesetaccFieldStringList.add("faccountid");
        // 固定值json
        bizrulesetaccFieldStringList.add("fdimenstionjsonfix");
        // 变量json
        bizrulesetaccFieldStringList.add("fdimenstionjsonvar");
        // 是否左值
        bizrulesetaccFieldStringList.add("fisleft");
        // 视图分录PK
        bizrulesetaccFieldStringList.add("fmemberid");
        // 汇总类型
        bizrulesetaccFieldStringList.add("faggtype");
        // 期间偏移
        bizrulesetaccFieldStringList.add("fperiodshift");
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public List<String> getBizrulesetaccFieldStringList() {
        return bizrulesetaccFieldStringList;
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public List<String> getEbBizrulesetFieldStringList() {
        return ebBizrulesetFieldStringList;
    }

    /**
     * Builds a function that keeps the rule ids whose use scope (fusescope JSON) matches the
     * selection in every dimension it names. Rules are loaded 50 ids at a time. Variable
     * conditions are resolved through ReportVarUtil, property conditions through memberPropCache,
     * and plain conditions by range expansion in the model cache. Rules with a blank or empty
     * scope are dropped.
     */
    public Function<Set<Long>, Set<Long>> getFilterTemplateBindRuleIdLongSetFunction(IModelCacheHelper modelCacheHelper
            , Map<String, Map<Long, Set<Member>>> selectedMemberMap, MemberPropCache memberPropCache, Map<Long, Map<String, Long>> dimViewMap
            , Map<String, Map<String, Set<String>>> dimNumber_varNumber_memberNumberMap, DynamicObjectCollection varList) {
        // 若入参包含维度,视图,成员组合(规则)
        return ruleIdLongSet -> {
            // The model id is needed only to resolve variable conditions.
            Long modelIdLong = modelCacheHelper.getModelobj().getId();
            // Collects the kept ids across all batches; the function returns it as its result.
            Set<Long> keepRuleIdLongSet = new HashSet<>(16);
            BatchUtils.batchConsume(ruleIdLongSet, 50, itemRuleIdLongList -> {
                // Only the id, number and use-scope columns are loaded, since the filter needs
                // nothing else.
                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                        .field(new String[]{"fid", "fnumber", "fusescope"})
                        .whereIn("fid", itemRuleIdLongList)
                        .toRowList();

                keepRuleIdLongSet.addAll(ebBizrulesetList.stream().filter(ebBizruleset -> {
                    String usescopeString = ebBizruleset.getUsescopeString();
                    if (StringUtils.isBlank(usescopeString)) {
                        return false;
                    }
                    // The scope is a JSON array of FormulaCondition, each holding one dimension
                    // number and its member conditions.
                    List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
                    });
                    if (org.apache.commons.collections.CollectionUtils.isEmpty(formulaConditionList)) {
                        return false;
                    }
                    // Conditions of several FormulaCondition entries for the same dimension are
                    // merged. Entries without members are skipped, so they place no requirement on
                    // the selection.
                    Map<String, List<MemberCondition>> memberConditionListMap = new HashMap<>(16);
                    for (FormulaCondition formulaCondition : formulaConditionList) {
                        List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                        if (org.apache.commons.collections.CollectionUtils.isEmpty(memberConditionList)) {
                            continue;
                        }
                        memberConditionListMap.computeIfAbsent(formulaCondition.getDimensionNumber(), v -> new ArrayList<>(16))
                                .addAll(memberConditionList);
                    }

                    // A rule whose scope names a dimension that the caller did not select is
                    // rejected. The log message is built only when the supplier is called.
                    List<String> notContainDimensionNumberStringList = memberConditionListMap.keySet().stream()
                            .filter(v -> !selectedMemberMap.containsKey(v))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(notContainDimensionNumberStringList)) {
                        ErpLogHelper.log("hasIntersection", () -> "erp_filter_rule:" + ebBizruleset.getNumberString() + "(" + ebBizruleset.getIdLong()
                                + "), notContainDimensionNumberStringList:"
                                + JsonUtils.getJsonString(notContainDimensionNumberStringList));
                        return false;
                    }

                    for (Map.Entry<String, List<MemberCondition>> entry : memberConditionListMap.entrySet()) {
                        String dimensionNumberString = entry.getKey();
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                        List<MemberCondition> memberConditionList = entry.getValue();
                        if (CollectionUtils.isEmpty(memberConditionList)) {
                            continue;
                        }
                        Map<Long, Set<Member>> selectedViewIdAndMemberMap = selectedMemberMap.get(dimensionNumberString);
                        // dimViewMap is keyed by dimension id and maps view number to view id.
                        Map<String, Long> _viewMap = dimViewMap.get(dimension.getId());
                        // The view comes only from the first condition of the dimension. A missing
                        // map or an unknown number gives 0. For example, if the first view number
                        // maps to 88, the selection under 88 is tested for all conditions of that
                        // dimension.
                        Long viewIdLong = _viewMap == null ? Long.valueOf(0L) : _viewMap.getOrDefault(memberConditionList.get(0).getViewNumber(), 0L);
                        Set<Member> selectedMembersSet = selectedViewIdAndMemberMap.get(viewIdLong);
                        // Nothing selected under that view means the rule cannot match, so it is
                        // rejected.
                        if (CollectionUtils.isEmpty(selectedMembersSet)) {
                            return false;
                        }

                        Set<String> memberNumberStringSet = new HashSet<>(16);
                        Set<String> removeMemberNumberStringSet = new HashSet<>(16);
                        for (MemberCondition memberCondition : memberConditionList) {
                            // A variable is replaced by the member numbers it resolves to.
                            // messageString is passed along for the case where the variable has no
                            // value set.
                            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNumberString)) {
                                String messageString = ResManager.loadResFormat("规则上设置的“%1”维度变量“%2”没有设置值，请在规则列表-变量赋值中设置。", "RuleService_1", "epm-eb-olap", dimensionNumberString, memberCondition.getNumber());
                                Set<String> realMemberNumberStringSet = ReportVarUtil.getRealDimByVar(modelIdLong, memberCondition.getNumber(), dimensionNumberString, dimNumber_varNumber_memberNumberMap, messageString, varList);
                                if (Boolean.TRUE.equals(memberCondition.getRemoveBoolean())) {
                                    removeMemberNumberStringSet.addAll(realMemberNumberStringSet);
                                } else {
                                    memberNumberStringSet.addAll(realMemberNumberStringSet);
                                }
                                continue;
                            }

                            // A property condition yields every member in the chosen view that
                            // carries the condition's property value.
                            if (memberCondition.isProp()) {
                                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNumberString, memberCondition.getLongnumber());
                                List<Member> currentPropMemberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, customPropertyValue);
                                if (Boolean.TRUE.equals(memberCondition.getRemoveBoolean())) {
                                    removeMemberNumberStringSet.addAll(currentPropMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                                }else {
                                    memberNumberStringSet.addAll(currentPropMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                                }
                                continue;
                            }

                            // The range is read from the condition text; a blank range means
                            // RangeEnum.ONLY. Text that is not an integer throws
                            // NumberFormatException.
                            int rangeInt = StringUtils.isNotBlank(memberCondition.getRange()) ? Integer.parseInt(memberCondition.getRange()) : RangeEnum.ONLY.getIndex();
                            List<Member> currentRangeMemberList = modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberCondition.getNumber(), rangeInt);
                            if (Boolean.TRUE.equals(memberCondition.getRemoveBoolean())) {
                                removeMemberNumberStringSet.addAll(currentRangeMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            } else {
                                memberNumberStringSet.addAll(currentRangeMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            }
                        }

                        // Checked before removal, so a dimension that has only removal conditions
                        // rejects the rule.
                        if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                            return false;
                        }
                        if (CollectionUtils.isNotEmpty(removeMemberNumberStringSet)) {
                            // For example, included {A, B, C} minus removed {B} leaves {A, C}.
                            memberNumberStringSet.removeAll(removeMemberNumberStringSet);
                        }
                        // The rule is kept only if at least one selected member's number is still
                        // in the included set; this test compares numbers, not ids.
                        if (LambdaUtils.getTarget(selectedMembersSet, item -> memberNumberStringSet.contains(item.getNumber())) == null) {
                            return false;
                        }
                    }
                    // Reached only when every scoped dimension passed.
                    return true;
                }).map(item -> item.getIdLong()).collect(Collectors.toSet()));
            });
            return keepRuleIdLongSet;
        };
    }

    /**
     * Gathers, per dimension and view id, the member ids excluded by removal conditions, expanded
     * by range. Variable and property conditions are ignored. The result is the removeMemberMap
     * passed to hasIntersection. An empty input returns an immutable empty map.
     */
    public Map<String, Map<Long, Set<Long>>> getRemoveMemberMap(IModelCacheHelper modelCacheHelper, Map<String, List<MemberCondition>> rangeConditions) {
        // 存在移除控制的处理
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(rangeConditions)) {
            return Collections.emptyMap();
        }
        Map<String, Map<Long, Set<Long>>> removeMemberMap = new HashMap<>(16);
        for (Map.Entry<String, List<MemberCondition>> entry : rangeConditions.entrySet()) {
            String dimNumber = entry.getKey();
            Map<Long, Set<Long>> viewMemIdMap = new HashMap<>(16);
            for (MemberCondition condition : entry.getValue()) {
                if (condition.isVariable() || condition.isProp()) {
                    continue;
                }
                if (!Boolean.TRUE.equals(condition.getRemoveBoolean())) {
                    continue;
                }
                // Removal sets are kept per view, because the same member number can expand
                // differently in different views.
                Long viewId = IDUtils.toLong(condition.getViewIdLong());
                // Created before the lookup, so a removal that matches no member still leaves an
                // empty set for its view.
                Set<Long> removeMemIds = viewMemIdMap.computeIfAbsent(viewId, v -> new HashSet<>(16));
                // Same rule as elsewhere: a blank range means RangeEnum.ONLY.
                int rangeInt = StringUtils.isNotBlank(condition.getRange()) ? Integer.parseInt(condition.getRange()) : RangeEnum.ONLY.getIndex();
                List<Member> members = modelCacheHelper.getMember(dimNumber, viewId, condition.getNumber(), rangeInt);
                Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                removeMemIds.addAll(memberIds);
            }
            // Dimensions without removal conditions get no key, which hasIntersection reads as
            // nothing to remove.
            if (!viewMemIdMap.isEmpty()) {
                removeMemberMap.put(dimNumber, viewMemIdMap);
            }
        }
        return removeMemberMap;
    }

    /**
     * Returns true when every dimension in rangeConditionMap is selected and, for each selected
     * dimension that has conditions, some non-removal condition reaches a selected member after
     * removals. Each rejection is logged with the rule number and id.
     */
    public boolean hasIntersection(EbBizruleset ebBizruleset, IModelCacheHelper modelCacheHelper, Map<String, List<MemberCondition>> rangeConditionMap, Map<String, Map<Long, Set<Long>>> removeMemberMap, Map<String, Map<Long, Set<Member>>> selectedDimMemMap) {
        // First gate: a condition on a dimension the caller did not select rejects the rule at
        // once.
        List<String> notContainDimensionNumberStringList = rangeConditionMap.keySet().stream()
                .filter(item -> !selectedDimMemMap.containsKey(item))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(notContainDimensionNumberStringList)) {
            ErpLogHelper.log("hasIntersection", () -> "erp_filter_rule:" + ebBizruleset.getNumberString() + "(" + ebBizruleset.getIdLong()
                    + "), notContainDimensionNumberStringList:"
                    + JsonUtils.getJsonString(notContainDimensionNumberStringList));
            return false;
        }
        // Dimensions that are selected but have no conditions place no constraint on the rule.
        for (Map.Entry<String, Map<Long, Set<Member>>> selectedEntry : selectedDimMemMap.entrySet()) {
            String dimNumber = selectedEntry.getKey();
            Map<Long, Set<Member>> selectedMemberMap = selectedEntry.getValue();
            if (!rangeConditionMap.containsKey(dimNumber)) {
                continue;
            }
            List<MemberCondition> memberConditionList = rangeConditionMap.get(dimNumber);
            if (CollectionUtils.isEmpty(memberConditionList)) {
                continue;
            }
            Map<Long, Set<Long>> removeViewMemMap = removeMemberMap.get(dimNumber);
            boolean hasIntersection = false;
            for (MemberCondition memberCondition : memberConditionList) {
                // Removal conditions take part only through removeViewMemMap, which
                // getRemoveMemberMap built beforehand.
                if (Boolean.TRUE.equals(memberCondition.getRemoveBoolean())) {
                    continue;
                }
                // Property and variable conditions are not expanded here; any one of them among
                // the inclusion conditions counts as a match for the whole dimension.
                if (memberCondition.isProp() || memberCondition.isVariable()
                        || kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)) {
                    hasIntersection = true;
                    break;
                }
                Long viewId = IDUtils.toLong(memberCondition.getViewIdLong());
                // A condition on a view with no selection is skipped, not failed; the dimension
                // fails only if no condition matches.
                if (!selectedMemberMap.containsKey(viewId)) {
                    continue;
                }
                int rangeInt = StringUtils.isNotBlank(memberCondition.getRange()) ? Integer.parseInt(memberCondition.getRange()) : RangeEnum.ONLY.getIndex();
                List<Member> members = modelCacheHelper.getMember(dimNumber, viewId, memberCondition.getNumber(), rangeInt);
                Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                // Only removals recorded under the same view id apply. For example, a condition
                // expanding to {10, 11, 12} with removals {11} leaves {10, 12}; a selection of
                // {12, 20} then intersects.
                if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(removeViewMemMap)
                        && removeViewMemMap.containsKey(viewId)) {
                    memberIds.removeAll(removeViewMemMap.get(viewId));
                }
                Set<Member> selectedMembers = selectedMemberMap.get(viewId);
                Set<Long> selectedMemberIds = selectedMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
                if (kd.epm.eb.common.utils.CollectionUtils.checkIntersection(memberIds, selectedMemberIds)) {
                    hasIntersection = true;
                    break;
                }
            }
            // One dimension without a match is enough to reject the whole rule.
            if (!hasIntersection) {
                ErpLogHelper.log("hasIntersection", () -> "erp_filter_rule:" + ebBizruleset.getNumberString() + "(" + ebBizruleset.getIdLong() + "),dimNumber:" + dimNumber + " , memberConditionList:"
                        + JsonUtils.getJsonString(memberConditionList));

                return false;
            }
        }
        return true;
    }

    /**
     * Returns the subset of the given rule numbers that the mapping relation marks as controlled
     * for the rule-record entity in this model. An empty input or an empty controlled set gives an
     * immutable empty set.
     */
    public Set<String> getControlRuleNumberStringSet(Long modelIdLong, Collection<String> ruleNumberStringCollection) {
        if (CollectionUtils.isNotEmpty(ruleNumberStringCollection)) {
            Set<String> controlledNumberStringSet = ErpMappingRelationService.getInstance().getControlledNumbers(BizEntityLoadProperty.RULE_RECORD.getEntityNumber()
                    , modelIdLong, ruleNumberStringCollection);
            if (CollectionUtils.isNotEmpty(controlledNumberStringSet)) {
                // Filters the caller's numbers rather than returning the service's set, so only
                // requested numbers come back.
                return ruleNumberStringCollection.stream().filter(controlledNumberStringSet::contains).collect(Collectors.toSet());
            }
        }
        return Collections.emptySet();
    }

    /**
     * Blocks modification when any given rule is controlled and the model's biz-rule strategy does
     * not allow modify. The strategy lookup runs only when controlled rules exist.
     */
    public void checkModifyControlRule(Long modelIdLong, Collection<String> ruleNumberStringCollection) {
        Set<String> controlRuleNumberStringSet = this.getControlRuleNumberStringSet(modelIdLong, ruleNumberStringCollection);
        if (CollectionUtils.isNotEmpty(controlRuleNumberStringSet) && !this.getCanModifyControlRuleBoolean(modelIdLong)) {
            throw new KDBizException(RuleTipHelper.canNotModifyControlRule(controlRuleNumberStringSet));
        }
    }

    /**
     * Deletion of a controlled rule is blocked whatever the strategy says.
     */
    public void checkDeleteControlRule(Long modelIdLong, Collection<String> ruleNumberStringCollection) {
        Set<String> controlRuleNumberStringSet = this.getControlRuleNumberStringSet(modelIdLong, ruleNumberStringCollection);
        if (CollectionUtils.isNotEmpty(controlRuleNumberStringSet)) {
            throw new KDBizException(RuleTipHelper.canNotDeleteControlRule(controlRuleNumberStringSet));
        }
    }

    /**
     * Variant for callers that already know the controlled numbers and the permission; a null
     * canModifyBoolean counts as not allowed.
     */
    public void checkModifyControlRule(Collection<String> needCheckRuleNumberStringCollection, Collection<String> controlRuleNumberStringCollection, Boolean canModifyBoolean) {
        List<String> afterCleanRuleNumberStringList = this.getAfterCleanRuleNumberStringList(needCheckRuleNumberStringCollection, controlRuleNumberStringCollection);
        if (CollectionUtils.isNotEmpty(afterCleanRuleNumberStringList) && !Boolean.TRUE.equals(canModifyBoolean)) {
            throw new KDBizException(RuleTipHelper.canNotModifyControlRule(afterCleanRuleNumberStringList));
        }
    }

    /**
     * Deletion counterpart of the variant above; no permission can allow it.
     */
    public void checkDeleteControlRule(Collection<String> needCheckRuleNumberStringCollection, Collection<String> controlRuleNumberStringCollection) {
        List<String> afterCleanRuleNumberStringList = this.getAfterCleanRuleNumberStringList(needCheckRuleNumberStringCollection, controlRuleNumberStringCollection);
        if (CollectionUtils.isNotEmpty(afterCleanRuleNumberStringList)) {
            throw new KDBizException(RuleTipHelper.canNotDeleteControlRule(afterCleanRuleNumberStringList));
        }
    }

    /**
     * Maps each number to itself, or to the text before the last ".edit" when it has that suffix,
     * and keeps those found in the controlled collection. For example, ["R1.edit", "R2", ""] with
     * controlled {R1} gives ["R1"]. Input order and duplicates are kept; either input empty gives
     * an immutable empty list.
     */
    public List<String> getAfterCleanRuleNumberStringList(Collection<String> needCheckRuleNumberStringCollection, Collection<String> controlRuleNumberStringCollection) {
        if (CollectionUtils.isEmpty(needCheckRuleNumberStringCollection) || CollectionUtils.isEmpty(controlRuleNumberStringCollection)) {
            return Collections.emptyList();
        }
        return needCheckRuleNumberStringCollection.stream().map(item -> {
            if (StringUtils.isBlank(item)) {
                return null;
            }
            // Only the base number is looked up, so "R1.edit" is dropped when the controlled
            // collection holds "R1.edit" but not "R1".
            if (item.endsWith(".edit")) {
                String normalRuleNumberString = StringUtils.substringBeforeLast(item, ".edit");
                if (controlRuleNumberStringCollection.contains(normalRuleNumberString)) {
                    return normalRuleNumberString;
                }
            }else {
                if (controlRuleNumberStringCollection.contains(item)) {
                    return item;
                }
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Modify permission comes from the model's MC strategy beans; a model without beans cannot
     * modify controlled rules.
     */
    public boolean getCanModifyControlRuleBoolean(Long modelIdLong) {
        Map<String, McStrategyBean> mcStrategyBeanMap = ErpMcStrategyHelper.getTargetBeans(modelIdLong);
        if (MapUtils.isEmpty(mcStrategyBeanMap)) {
            return false;
        }
        return this.getCanModifyControlEbStrategyBoolean(mcStrategyBeanMap, EbStrategyEnum.BIZ_RULE.getNumber());
    }
    /**
     * Looks up the bean for the given strategy number; a missing map or bean means modification is
     * not allowed.
     */
    public boolean getCanModifyControlEbStrategyBoolean(Map<String, McStrategyBean> mcStrategyBeanMap,String ebStrategy) {
        if (MapUtils.isEmpty(mcStrategyBeanMap)) {
            return false;
        }
        McStrategyBean mcStrategyBean = mcStrategyBeanMap.get(ebStrategy);
        if (mcStrategyBean == null) {
            return false;
        }
        return mcStrategyBean.isModify();
    }
    /**
     * Keeps the id-to-number entries whose number is controlled; several ids sharing a controlled
     * number are all kept.
     */
    public Map<Long, String> getControlRuleIdAndNumberMap(Long modelIdLong, Map<Long, String> ruleIdAndNumberMap) {
        if (MapUtils.isEmpty(ruleIdAndNumberMap)) {
            return Collections.emptyMap();
        }
        Set<String> controlRuleNumberStringSet = this.getControlRuleNumberStringSet(modelIdLong, ruleIdAndNumberMap.values());
        if (CollectionUtils.isEmpty(controlRuleNumberStringSet)) {
            return Collections.emptyMap();
        }
        // Sized by the number of controlled numbers, which is the expected count of matching
        // entries.
        Map<Long, String> controlRuleIdAndNumberMap = Maps.newHashMapWithExpectedSize(controlRuleNumberStringSet.size());
        for (Map.Entry<Long, String> entry : ruleIdAndNumberMap.entrySet()) {
            if (controlRuleNumberStringSet.contains(entry.getValue())) {
                controlRuleIdAndNumberMap.put(entry.getKey(), entry.getValue());
            }
        }
        return controlRuleIdAndNumberMap;
    }
}
