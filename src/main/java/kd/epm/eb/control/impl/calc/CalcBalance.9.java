package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.utils.BgControlLogUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Builds, per business model, the budget-side and actual-side member sets used to calculate
 * control balances, and checks control parameters for non-leaf members.
 */
public class CalcBalance implements Runnable, Callable<Collection<IControlParam>> {

    private static final Log log = LogFactory.getLog(CalcBalance.class);

    private Collection<IControlParam> controlParams = new LinkedList<>();
    /**
     * Keyed by business-model id. Each value is a two-element list: index 0 holds the budget-side
     * maps and index 1 the actual-side maps, each keyed by dimension number and then by member
     * number.
     */
    private Map<Long, List<Map<String, Map<String, Member>>>> members = null;

    /**
     * Replaces the parameter member's name with the cached name for its number. Returns without
     * change on null or empty input, or when the cache has no match.
     */
    private void setName(IControlParam param, boolean isBudget,
                         String dimNumber, IModelCacheHelper cacheHelper) {
        if (param == null || StringUtils.isEmpty(dimNumber) || cacheHelper == null) return;
        Member m = param.getMember(isBudget, dimNumber);
        if (m == null) return;
        kd.epm.eb.common.cache.impl.Member _m = cacheHelper.getMemberByAnyView(param.getBizModel().getControlBusModelId(),
                dimNumber, m.getNumber());
        if (_m == null) return;
        m.setName(_m.getName());
    }

    /*<editor-fold desc="检查非叶子成员 start : checkControlParams">*/
    /**
     * 检查预算占用参数中非叶子成员
     *
     * @param bizModels
     * @param controlParams
     */
    protected void checkControlParams(final Map<Long, BizModel> bizModels,
                                      final Collection<IControlParam> controlParams) {
        if (bizModels == null || bizModels.isEmpty()
                || controlParams == null || controlParams.isEmpty())
            return;
        BizModel bizModel;
        List<String> notLeafMemberList;

        Member member = null;
        Map<Long/*bizmodelId*/, Map<String/*dimName*/, List<String/*memberNumber*/>>> notLeafMemberMap
                = Maps.newLinkedHashMap();
        Map<String, List<String>> subMap;
        for (IControlParam controlParam : controlParams) {
            if (controlParam.getBizModel() == null) continue;
            bizModel = bizModels.get(controlParam.getBizModel().getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(getControlData().getStats(), true,
                        "nofound-bizModel=" + controlParam.getBizModel().getKey());
                continue;
            }

            // The per-model entry is created even when no non-leaf member turns up, hence the
            // empty check when reporting.
            subMap = notLeafMemberMap.computeIfAbsent(bizModel.getKey(),
                    f -> new HashMap<>(10));

            for (Dimension dimension : bizModel.getDimensions()) {
                notLeafMemberList = null;
                // Version, Year and BudgetPeriod are exempt. For other dimensions only the
                // actual-side member (false) is checked.
                if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber()) ||
                        SysDimensionEnum.Year.getNumber().equals(dimension.getNumber()) ||
                        SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                )
                    continue;

                member = controlParam.getMember(false, dimension.getNumber());
                if (member == null || member.isLeaf()) continue;

                // Grouped by dimension display name, so dimensions sharing a name share one list.
                notLeafMemberList = subMap.computeIfAbsent(dimension.getName(),
                        f -> Lists.newLinkedList());
                notLeafMemberList.add(ControlException.memberNameAndNumberFormat(member));
            }
        }
        // With a share query, non-leaf members are collected but not reported.
        if (!getParameter().isHasShareQuery()) {
            for (Map.Entry<Long/*bizmodelId*/, Map<String, List<String>>> entryMap : notLeafMemberMap.entrySet()) {
                if (entryMap.getValue() == null || entryMap.getValue().isEmpty()) continue;
                // Dimensions are numbered from 1 in the message.
                int i = 1;
                StringBuilder str = new StringBuilder();
                // One message per model, listing every dimension that holds a non-leaf member.
                List<String> notLeafMemberDimNames = new ArrayList<>(entryMap.getValue().keySet());//每个模型报错1次，汇总所有非叶子维度
                str.append(ControlException.notLeafByMemberFirst(notLeafMemberDimNames,
                        bizModels.get(entryMap.getKey()))).append("\r\n");
                for (Map.Entry<String, List<String>> entry : entryMap.getValue().entrySet()) {
                    String dimName = entry.getKey();
                    List<String> notLeafMembers = entry.getValue();
                    str.append(ControlException.notLeafMemberByDim(i++, dimName, notLeafMembers)).append("\r\n");
                }
                // Removes only the final '\n'; the '\r' before it remains.
                str.setLength(str.length() - 1);
                ControlException.notExistMember(str.toString());
            }
        }
    }
    /*</editor-fold>*/

    public void builderMembersForReturn(final Map<Long, BizModel> bizModelMap,
                                        final Collection<IControlParam> controlParams) {
        // Keeps the result in the instance field instead of returning it.
        this.members = builderMembers(bizModelMap, controlParams);
    }

    /**
     * 确认参数里的默认成员
     *
     * @param bizModelMap
     * @param controlParams
     */
    public Map<Long, List<Map<String, Map<String, Member>>>> builderMembers(final Map<Long, BizModel> bizModelMap,
                                                                            final Collection<IControlParam> controlParams) {
        final Map<Long, List<Map<String, Map<String, Member>>>> members = new HashMap<>(10);
        if (bizModelMap == null || bizModelMap.isEmpty() || controlParams == null || controlParams.isEmpty())
            return members;
        List<Map<String, Map<String, Member>>> subMembers;
        Map<String, Map<String, Member>> bgMemberMap = new HashMap<>(16);
        Map<String, Map<String, Member>> acMemberMap = new HashMap<>(16);
        Map<String, Member> memberMap = null;
        Member member = null;
        kd.epm.eb.common.cache.impl.Member cacheMember = null;
        // This single instance, with id 0, is added to the budget-side AuditTrail map of every
        // model.
        Member budgetOccupation = new Member(0L, ResManager.loadKDString("在途占用预算", "CalcBalance_1", "epm-eb-business"), "BudgetOccupation");
        for (IControlParam controlParam : controlParams) {
            // Parameters that do not query budget are only logged and add no members.
            if (!controlParam.isQueryBudget()) {
                BgControlLogUtils.infoThread(getControlData().getStats(), true,
                        () -> SerializationUtils.toJsonString(controlParam.toMap()));
                continue;
            }
            BizModel bizModel = bizModelMap.get(controlParam.getBizModel().getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(getControlData().getStats(), true,
                        "nofound-bizmodel=" + controlParam.getBizModel().getKey());
                continue;
            }

            // The first parameter of a model creates its budget and actual maps. Later parameters
            // of the same model reuse them, so their members merge by member number.
            subMembers = members.get(bizModel.getKey());
            if (subMembers == null) {
                subMembers = new ArrayList<>(20);
                members.put(bizModel.getKey(), subMembers);

                bgMemberMap = new HashMap<>();
                subMembers.add(bgMemberMap);

                acMemberMap = new HashMap<>();
                subMembers.add(acMemberMap);
            } else {
                bgMemberMap = subMembers.get(0);
                acMemberMap = subMembers.get(1);
            }

            List<Dimension> dimensions = bizModel.getDimensions();
            for (Dimension dimension : dimensions) {
                // Year is skipped because its members are filled in by the Period branch below.
                if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())) continue;
                if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
                    Map<String, Member> yearMap = getMembers(SysDimensionEnum.Year.getNumber(), bgMemberMap);
                    Map<String, Member> periodMap = getMembers(SysDimensionEnum.Period.getNumber(), bgMemberMap);

                    // Each period entry is read as [year number, period number, leaf flag]. Any
                    // flag other than "true" (ignoring case) parses as false. Year members here
                    // carry the Period dimension object.
                    List<List<String>> periods = controlParam.getBgPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(), member);

                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }

                    yearMap = getMembers(SysDimensionEnum.Year.getNumber(), acMemberMap);
                    periodMap = getMembers(SysDimensionEnum.Period.getNumber(), acMemberMap);

                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(), member);
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    Map<String, Member> periodMap =
                            getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), bgMemberMap);

                    // BudgetPeriod uses only the period number and leaf flag of each entry; the
                    // year part is not read.
                    List<List<String>> periods = controlParam.getBgPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }

                    periodMap = getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), acMemberMap);
                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber());
                    // The parameter must supply a member for this dimension on both sides, as in
                    // the other branches. A null member throws NullPointerException at getNumber.
                    memberMap.put(member.getNumber(), member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber());
                    memberMap.put(member.getNumber(), member);
                    // Only the actual side gets the fixed Execute, Occupation and ActualChanges
                    // members. An entry already present under the same number is kept, not
                    // replaced.
                    if (!memberMap.containsKey("Execute")) {
                        member = new Member(null, "Execute", "Execute");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("Execute", member);
                    }
                    if (!memberMap.containsKey("Occupation")) {
                        member = new Member(null, "Occupation", "Occupation");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("Occupation", member);
                    }
                    if (!memberMap.containsKey("ActualChanges")) {
                        member = new Member(null, "ActualChanges", "ActualChanges");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("ActualChanges", member);
                    }
                } else if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber()) ||
                        SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);
                } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, SysDimensionEnum.AuditTrail.getNumber());
                    memberMap.put(member.getNumber(), member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, SysDimensionEnum.AuditTrail.getNumber());
                    memberMap.put(member.getNumber(), member);

                    //默认在途占用预算成员
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    memberMap.put(budgetOccupation.getNumber(), budgetOccupation);
                } else {
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);
                }
            }

            // 针对固定默认的其他维度的唯一成员
            if (controlParam != null && controlParam.isNeedLog()) {
                log.info("groupRuleMap," + JSONUtils.toString(controlParam.getGroupRuleMap(), getMaxLength().intValue()));
            }
            // Parameters without group rules contribute only the members added above.
            if (controlParam.getGroupRuleMap().isEmpty()) continue;
            int groupNo = controlParam.getSetting().getGroupNo();
            // Rules are picked by the setting's group number. A group with no rules contributes
            // nothing more.
            List<BgControlSetting> rules = (List) controlParam.getGroupRuleMap().get(groupNo);
            if (rules == null) continue;
            Long modelId = controlParam.getBizModel().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            String userDefined = null;
            String userDefName = null;
            String userDefNumber = null;
            String groupAccountNumber = null;
            String groupAccountName = null;
            Long userDefinedId = null;

            // Only the first rule of the group supplies the related-member map.
            Map<Long, Set<String>> oboMemberNumberMap = rules.get(0).getOboMemberNumberMap();// 所有维度先取规则里配置的关联维度成员

            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for (Dimension dimension : dimensions) {
                // 所有维度先取当前执行成员
                member = controlParam.getMember(true, dimension.getNumber());
                // A configured related member is added only when its number equals the parameter's
                // current budget member for that dimension. Its name comes from the model cache.
                if (CollectionUtils.isNotEmpty(oboMemberNumberMap.get(dimension.getId()))) {
                    for (String oboMemberNumber : oboMemberNumberMap.get(dimension.getId())) {
                        memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                        kd.epm.eb.common.cache.impl.Member oboMember = modelCacheHelper.getMemberByAnyView(bizModel.getControlBusModelId(), dimension.getNumber(), oboMemberNumber);
                        if (oboMember != null && oboMember.getNumber().equals(member.getNumber())) {
                            member = new Member(null, oboMember.getName(), oboMember.getNumber());
                            memberMap.put(member.getNumber(), member);
                        }
                    }
                }
                // Cached per dimension id for the branch below, which unboxes it and so relies on
                // every dimension having an entry.
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }
            for (BgControlSetting setting : rules) {
                // 账户编号
                memberMap = getMembers(SysDimensionEnum.Account.getNumber(), bgMemberMap);
                groupAccountNumber = setting.getGroupAccountNumber();
                if (StringUtils.isNotEmpty(groupAccountNumber)) {
                    groupAccountName = setting.getGroupAccountName();
                    member = new Member(null, groupAccountName, groupAccountNumber);
                } else {
                    member = new Member(null, setting.getAccountName(), setting.getAccountNumber());
                }
                memberMap.put(member.getNumber(), member);
                // Without adjust check and without an actual-rule query, user-defined members come
                // from the rule's seven slots. Otherwise each slot is compared against each
                // dimension.
                if (!getParameter().isHasAdjustCheck() && !getParameter().isHasQueryActControlRule()) {
                    Map<Long, String[]> userDefinedMapNew = new HashMap<>(7);
                    // A slot counts only when both its dimension id and member number are set. A
                    // later slot with the same dimension id overwrites an earlier one.
                    for (int i = 1; i <= 7; i++) {
                        if (setting.getObject() != null && setting.getObject().getDynamicObject("userDefinedRuleField") != null) {
                            DynamicObject dynamicObject = setting.getObject().getDynamicObject("userDefinedRuleField");
                            if (dynamicObject.get("dimentions.userdefineddimid" + i) == null
                                    || dynamicObject.get("dimentions.userdefined" + i + ".number") == null)
                                continue;
                            userDefinedMapNew.put(dynamicObject.getLong("dimentions.userdefineddimid" + i),
                                    new String[]{dynamicObject.getString("dimentions.userdefined" + i + ".number"),
                                            dynamicObject.getString("dimentions.userdefined" + i + ".name")});
                        }
                    }
                    for (Dimension dimension : dimensions) {
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            member = null;
                            String[] userdefs = userDefinedMapNew.get(dimension.getId());
                            if (userdefs == null || userdefs.length < 2) {
                                userDefNumber = null;
                                userDefName = null;
                            } else {
                                userDefNumber = userDefinedMapNew.get(dimension.getId())[0];
                                userDefName = userDefinedMapNew.get(dimension.getId())[1];
                            }
                            memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                            if (StringUtils.isNotEmpty(userDefNumber)) {
                                // The name falls back to the number.
                                if (StringUtils.isEmpty(userDefName))
                                    userDefName = userDefNumber;
                                member = new Member(null, userDefName, userDefNumber);
                            } else {
                                List<Long> oboDimIdList = setting.getOboDimIds();
                                if (CollectionUtils.isNotEmpty(oboDimIdList) && oboDimIdList.contains(dimension.getId())) {
                                    continue;//明细维度已经放过了
                                }
                                // With no configured member, every member from the returned pairs
                                // is added. Afterwards member holds the last pair, so the put at
                                // the end of this block repeats an existing key. If pairs is null,
                                // member stays null and nothing is added.
                                List<kd.epm.eb.common.Pair<kd.epm.eb.common.cache.impl.Member, Long>> pairs = ModelCacheServiceHelper.getMemberByAnyViewPair(modelCacheHelper.getModelobj(), bizModel.getControlBusModelId(), dimension.getNumber(), dimension.getNumber(), false);
                                if (pairs != null) {
                                    for (kd.epm.eb.common.Pair<kd.epm.eb.common.cache.impl.Member, Long> p : pairs) {
                                        member = new Member(null, p.p1.getName(), p.p1.getNumber());
                                        memberMap.put(member.getNumber(), member);
                                    }
                                }
                            }
                            if (member != null) memberMap.put(member.getNumber(), member);
                        }
                    }
                } else {
                    for (Dimension dimension : dimensions) {
                        if (hasUserDefinedDimensionMap.get(dimension.getId())) {
                            for (int i = 1; i <= 7; i++) {
                                member = null;
                                // This branch needs the setting object and its
                                // userDefinedRuleField to be present. Unlike the branch above, it
                                // does not check them.
                                userDefinedId = setting.getObject().getDynamicObject("userDefinedRuleField")
                                        .getLong("dimentions.userdefineddimid" + i);
                                memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                                // A matching slot yields the configured member only when both its
                                // number and name are non-empty. Each non-matching slot adds the
                                // root member of the dimension's view, and repeated puts collapse
                                // onto one key.
                                if (userDefinedId != null && userDefinedId.equals(dimension.getId())) {
                                    userDefNumber = setting.getObject().getDynamicObject("userDefinedRuleField")
                                            .getString("dimentions.userdefined" + i + ".number");
                                    userDefName = setting.getObject().getDynamicObject("userDefinedRuleField")
                                            .getString("dimentions.userdefined" + i + ".name");
                                    if (StringUtils.isNotEmpty(userDefNumber) && StringUtils.isNotEmpty(userDefName)) {
                                        member = new Member(null, userDefName, userDefNumber);
                                    }
                                } else {
                                    List<Long> groupRuleOboDimIdList = setting.getOboDimIds();//多维度关联的维度
                                    if (CollectionUtils.isNotEmpty(groupRuleOboDimIdList) && groupRuleOboDimIdList.contains(dimension.getId())) {
                                        // This skips only the current slot; the loop goes on with
                                        // the next slot.
                                        continue;//明细维度已经放过了
                                    }
                                    Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModel.getControlBusModelId(), dimension.getNumber());
                                    cacheMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewId);
                                    member = new Member(null, cacheMember.getName(), cacheMember.getNumber());
                                }
                                if (member != null) memberMap.put(member.getNumber(), member);
                            }
                        }
                    }
                }
            }
        }
        // Only the maps of the last model processed are tested here. When both are empty the whole
        // result is cleared. When no parameter got this far, they are still the initial empty
        // maps.
        if (bgMemberMap.isEmpty() && acMemberMap.isEmpty()) members.clear();
        return members;

    }

    private Map<String, Member> getMembers1(final Dimension dimenion,
                                            final Map<String, Map<String, Member>> dimMembers) {
        return getMembers(dimenion.getNumber(), dimMembers);

    }

    /**
     * 按维度获取默认成员
     *
     * @param dimNumber
     * @param dimMembers
     * @return map<number, member>
     */
    private Map<String, Member> getMembers(final String dimNumber,
                                           final Map<String, Map<String, Member>> dimMembers) {
        // Returns the live inner map, creating it on first use, so callers' puts land in
        // dimMembers. An empty dimension number or a null map throws KDBizException.
        if (StringUtils.isEmpty(dimNumber) || dimMembers == null)
            throw new KDBizException("error members parameter.");
        return dimMembers.computeIfAbsent(dimNumber, f -> new HashMap<>());
    }

}
