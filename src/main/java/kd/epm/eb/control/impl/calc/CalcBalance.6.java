package kd.epm.eb.control.impl.calc;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * Holds the control params and turns submitted adjustment amounts into per-period, per-key,
 * per-bill totals. Keys are "!"-separated "dimension_member" segments.
 */
public class CalcBalance implements Runnable, Callable<Collection<IControlParam>> {

	private Collection<IControlParam> controlParams = new LinkedList<>();

    // 自定义维度各视图的根成员编码 -> 维度编码
    private Map<String,String> getRootMember(BizModel bizModel){
        if (bizModel == null) {
            return Collections.emptyMap();
        }
        List<Dimension> dimensions = bizModel.getDimensions();
        Map<String, String> rootMember = Maps.newHashMapWithExpectedSize(dimensions.size());

        for (Dimension dim: dimensions){
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                List<Long> viewIds = bizModel.getModelCache().getDimension(dim.getNumber()).getViewList();
                if (viewIds != null) {
                    for (Long viewId : viewIds) {
                        kd.epm.eb.common.cache.impl.Member m = bizModel.getModelCache().getRootMember(dim.getNumber(), viewId);
                        if (m != null) {
                            rootMember.put(m.getNumber(), dim.getNumber());
                        }
                    }
                }
            }
        }
        return rootMember;
    }

    /**
     * Opposite direction to getRootMember: maps dimension number to root member number, using only
     * the view bound to the model's control business model. A dimension with no root member in
     * that view is left out.
     */
    private Map<String,String> getDefDimRootMember(BizModel bizModel){
        if (bizModel == null) {
            return Collections.emptyMap();
        }
        List<Dimension> dimensions = bizModel.getDimensions();
        Long businessModelId = bizModel.getControlBusModelId();
        IModelCacheHelper modelCache = bizModel.getModelCache();
        Map<String, String> rootMemberMap = Maps.newHashMapWithExpectedSize(dimensions.size());

        for (Dimension dim: dimensions){
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                Long defaultView = modelCache.getViewByBusModelAndDimNumber(businessModelId, dim.getNumber());
                kd.epm.eb.common.cache.impl.Member rootMember = modelCache.getRootMember(dim.getNumber(),defaultView);
                if(rootMember != null) {
                    rootMemberMap.put(dim.getNumber(), rootMember.getNumber());
                }
            }
        }
        return rootMemberMap;
    }

    /**
     * Spreads each non-zero submitted amount onto the group keys of the matching control param,
     * then builds the period, key and bill result. A null or empty submission returns an empty
     * map.
     */
    private Map<String, Map<String, Map<String, BigDecimal>>> beforeDealAdjustMapByAdjustMapping(Map<String, BigDecimal> submitValueMap, boolean isEbByModel, BizModel bizModel, List<Dimension> dimensions, Map<String,String> rootMember, Collection<IControlParam> controlParams,boolean isShowIC) {
        if(submitValueMap == null || submitValueMap.isEmpty()){
            return Collections.emptyMap();
        }

        IModelCacheHelper modelcache = bizModel.getModelCache();

        // 把子参数列表（ controlParams ）转换为map（ controlParamMap ），主要是为了使得子参数列表按照bgdatakey快速匹配
        Map<String, IControlParam> controlParamMap = new HashMap<>(16);
        // 原始提交数据的key
        Set<String> originalSubmitValueMapKeys = new HashSet<>(submitValueMap.keySet());
        // 计算子参数列表不为空
        if (controlParams != null) {

            // Each dimension's user-defined flag is worked out once here and passed to every
            // getBgDataKey call, so it is not recomputed for each param.
            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for (Dimension dimension : dimensions) {
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension((dimension)));
            }

            for (IControlParam controlParam : controlParams) {
                // Params that belong to another business model are ignored.
                if (controlParam != null && controlParam.getBizModel() != null && controlParam.getBizModel().getKey().equals(bizModel.getKey())) {
                    // 这个bgdatakey，是拼接子参数的所有维度的数据
                    String bgDataKey = controlParam.getBgDataKey(dimensions, controlParam, hasUserDefinedDimensionMap);
                    // Lookup keys drop the root internal-company member here, and submitted keys
                    // drop it too, so the two sides can meet in controlParamMap.
                    bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","");

                    // With internal company hidden, ICNone is dropped as well, so a key matches
                    // whether or not it carries that segment.
                    if(!isShowIC){
                        // !InternalCompany_ICNone than it not show internal-company
                        bgDataKey = bgDataKey.replaceAll("!InternalCompany_ICNone","");
                    }
                    // replace the AuditTrail member with BudgetOccupation
                    int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                    // Every AuditTrail member is rewritten to BudgetOccupation, so occupation data
                    // under any audit trail member lands on one key. The check is greater than 0,
                    // so a key that starts with the AuditTrail segment is left as it is.
                    if(audittrail>0){
                        int endindex = bgDataKey.indexOf("!",audittrail);
                        String bk = bgDataKey.substring(0,audittrail) + SysDimensionEnum.AuditTrail.getNumber() + "_" + "BudgetOccupation" + "!" + bgDataKey.substring(endindex + 1);
                        bgDataKey = bk;
                    }
                    String periodKey = null;
                    if (isEbByModel) {
                        periodKey = SysDimensionEnum.Period.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Period.getNumber());
                    } else {
                        periodKey = SysDimensionEnum.BudgetPeriod.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
                    }
                    bgDataKey += periodKey + "!";

                    // Params whose keys come out equal overwrite each other, and the last one
                    // wins.
                    controlParamMap.put(bgDataKey, controlParam);
                }
            }

            // 不显示内部往来、提交数据带内部往来而模型无内部往来维度时，分组key补上ICNone
            String ic = "";

            if(!isShowIC) {
                Set<String> keys = submitValueMap.keySet();
                // Only the first submitted key decides this. The map cannot be empty here because
                // of the early return. The result holds only if every submitted key agrees on
                // having an InternalCompany segment.
                if (keys.iterator().next().indexOf("!InternalCompany_") > 0) {
                    // When internal company is hidden and the submitted keys carry an
                    // InternalCompany segment but the model has no such dimension, group keys lack
                    // that segment. This padding is inserted after the AuditTrail segment so they
                    // take the submitted shape.
                    ic = "InternalCompany_ICNone!";
                    for (Dimension d : dimensions) {
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber())) {
                            ic = "";
                            break;
                        }
                    }
                }
            }

            Map<String, BigDecimal> _submitValueMap = new HashMap<>(submitValueMap);
            Set<String> groupBgDataKey = new HashSet<>(16);
            // Loop over the original map and write into the copy. This way the new group keys are
            // never visited again, and adding them does not change the map being iterated.
            for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                // compareTo treats 0 and 0.00 alike, so zero amounts of any scale are skipped,
                // along with null ones.
                if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
                    continue;
                }

                String billNumberStr = getAdjustBillNumber(key);
                // replaceAll reads billNumberStr as a regular expression and removes every match,
                // not only the suffix.
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                // A key that cannot be mapped onto the control dimensions comes back empty and is
                // dropped. It is not looked up.
                realKey = getRealKeyByControlDimensionForAdjustMapping(realKey, dimensions, modelcache, bizModel.getControlBusModelId(),rootMember);
                if(StringUtils.isEmpty(realKey)) {
                    continue;
                }
                realKey = realKey.replaceAll("!InternalCompany_InternalCompany","");

                if(!isShowIC){
                    // !InternalCompany_ICNone than it not show internal-company
                    realKey = realKey.replaceAll("!InternalCompany_ICNone","");
                }

                realKey += periodStr + "!";
                IControlParam controlParam = controlParamMap.get(realKey);
                // 如果参数为空，跳过
                if(controlParam == null) {
                    continue;
                }

                List<BgControlSetting> groupSettings = new ArrayList<>(10);
                // Only a setting with a group number above 0 spreads values to group keys, along
                // with any parent group settings of the param.
                if (controlParam.getSetting() != null && controlParam.getSetting().getGroupNo() > 0) {
                    groupSettings.add(controlParam.getSetting());
                }

                if (controlParam.getActParentGroupSetting() != null) {
                    groupSettings.addAll(controlParam.getActParentGroupSetting());
                }

                // 如果控制方案不为空
                if (!groupSettings.isEmpty()) {
                    groupBgDataKey.clear();
                    for (BgControlSetting setting : groupSettings) {
                        String bgDataKey = controlParam.getBgDataKey(dimensions, setting, controlParam, setting.getOboMemberNumberMap(),setting.getOboDimIds(), hasUserDefinedDimensionMap);
                        // Group keys keep the internal-company segment, turning the root member
                        // into ICNone, because they are written into the submitted map and must
                        // match its keys. Lookup keys instead drop the root member.
                        bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","!InternalCompany_ICNone");
                        bgDataKey += periodStr + "!" + billNumberStr;
                        // replace the AuditTrail member with BudgetOccupation
                        int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                        if(audittrail>0){
                            int endindex = bgDataKey.indexOf("!",audittrail);
                            String bk = bgDataKey.substring(0,audittrail) + SysDimensionEnum.AuditTrail.getNumber() + "_" + "BudgetOccupation" + "!" + ic + bgDataKey.substring(endindex + 1);
                            bgDataKey = bk;
                        }

                        // Skip any group key that was itself submitted. groupBgDataKey stops one
                        // entry from adding its value twice when several settings give the same
                        // key. Different entries still add up on the same key, so two entries of 5
                        // and 3 that map to one group key give 8.
                        if (!submitValueMap.containsKey(bgDataKey) && !groupBgDataKey.contains(bgDataKey)) {
                            groupBgDataKey.add(bgDataKey);
                            if (_submitValueMap.containsKey(bgDataKey)) {
                                _submitValueMap.put(bgDataKey, value.add(_submitValueMap.get(bgDataKey)));
                            } else {
                                _submitValueMap.put(bgDataKey, value);
                            }
                        }
                    }
                }
            }
            // From here on the method works with the copy, which now holds the added group keys.
            submitValueMap = _submitValueMap;
        }

        // The original submitted keys are passed on only when control params were given. Otherwise
        // null is passed.
        return buildDealAdjustMapResultForAdjustMapping(submitValueMap, isEbByModel, bizModel, dimensions, rootMember, modelcache,isShowIC, controlParams != null ? originalSubmitValueMapKeys : null);
    }

    /**
     * Same flow as the adjust-mapping variant, but keys with no control-dimension match are not
     * skipped. Root members are also swapped through replaceRootMember before lookup. It returns
     * period, then key, then bill number, then amount.
     */
    private Map<String, Map<String, Map<String, BigDecimal>>> beforeDealAdjustMap(Map<String, BigDecimal> submitValueMap, boolean isEbByModel, BizModel bizModel, List<Dimension> dimensions, Map<String,String> rootMember, Collection<IControlParam> controlParams,boolean isShowIC) {
        if (submitValueMap == null || submitValueMap.isEmpty()) {
            return Collections.emptyMap();
        }
        IModelCacheHelper modelcache = bizModel.getModelCache();
        // 把子参数列表（ controlParams ）转换为map（ controlParamMap ），主要是为了使得子参数列表按照bgdatakey快速匹配
        Map<String, IControlParam> controlParamMap = new HashMap<>(16);
        // 计算子参数列表不为空

        if (controlParams != null) {

            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for (Dimension dimension : dimensions) {
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension((dimension)));
            }

            for (IControlParam controlParam : controlParams) {
                if (controlParam != null && controlParam.getBizModel() != null && controlParam.getBizModel().getKey().equals(bizModel.getKey())) {
                    // 这个bgdatakey，是拼接子参数的所有维度的数据
                    String bgDataKey = null;
                     bgDataKey = controlParam.getBgDataKey(dimensions, controlParam, hasUserDefinedDimensionMap);
                    bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","");

                        if(!isShowIC){
                            // !InternalCompany_ICNone than it not show internal-company
                            bgDataKey = bgDataKey.replaceAll("!InternalCompany_ICNone","");
                        }
                    // replace the AuditTrail member with BudgetOccupation
                    int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                    if(audittrail>0){
                        int endindex = bgDataKey.indexOf("!",audittrail);
                        String bk = bgDataKey.substring(0,audittrail) + SysDimensionEnum.AuditTrail.getNumber() + "_" + "BudgetOccupation" + "!" + bgDataKey.substring(endindex + 1);
                        bgDataKey = bk;
                    }
                    String periodKey = null;
                    if (isEbByModel) {
                        periodKey = SysDimensionEnum.Period.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Period.getNumber());
                    } else {
                        periodKey = SysDimensionEnum.BudgetPeriod.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
                    }
                    bgDataKey += periodKey + "!";

                    controlParamMap.put(bgDataKey, controlParam);
                }
            }

            // 不显示内部往来、提交数据带内部往来而模型无内部往来维度时，分组key补上ICNone
            String ic = "";

            if(!isShowIC) {
                Set<String> keys = submitValueMap.keySet();
                if (keys.iterator().next().indexOf("!InternalCompany_") > 0) {
                    ic = "InternalCompany_ICNone!";
                    for (Dimension d : dimensions) {
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber())) {
                            ic = "";
                            break;
                        }
                    }
                }
            }

            Map<String, BigDecimal> _submitValueMap = new HashMap<>(submitValueMap);
            Set<String> groupBgDataKey = new HashSet<>(16);
            for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
                    continue;
                }

                String billNumberStr = getAdjustBillNumber(key);
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                realKey = getRealKeyByControlDimension(realKey, dimensions, modelcache, bizModel.getControlBusModelId(),rootMember);
                realKey = realKey.replaceAll("!InternalCompany_InternalCompany","");

                if(!isShowIC){
                    // !InternalCompany_ICNone than it not show internal-company
                    realKey = realKey.replaceAll("!InternalCompany_ICNone","");
                }
                // Only this variant maps root members through rootMember before the key is matched
                // against controlParamMap.
                realKey = replaceRootMember(realKey,rootMember);
                realKey += periodStr + "!";
                IControlParam controlParam = controlParamMap.get(realKey);
                // 如果参数为空，跳过
                if(controlParam==null) continue;

                List<BgControlSetting> groupSettings = new ArrayList<>(10);
                if (controlParam.getSetting() != null && controlParam.getSetting().getGroupNo() > 0) {
                    groupSettings.add(controlParam.getSetting());
                }
                if (controlParam.getActParentGroupSetting() != null) {
                    groupSettings.addAll(controlParam.getActParentGroupSetting());
                }
                // 如果控制方案不为空
                if (!groupSettings.isEmpty()) {
                    groupBgDataKey.clear();
                    for (BgControlSetting setting : groupSettings) {
                        String bgDataKey = controlParam.getBgDataKey(dimensions, setting, controlParam, setting.getOboMemberNumberMap(),setting.getOboDimIds(), hasUserDefinedDimensionMap);
                        bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","!InternalCompany_ICNone");
                        bgDataKey += periodStr + "!" + billNumberStr;
                        // replace the AuditTrail member with BudgetOccupation
                        int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                        if(audittrail>0){
                            int endindex = bgDataKey.indexOf("!",audittrail);
                            String bk = bgDataKey.substring(0,audittrail) + SysDimensionEnum.AuditTrail.getNumber() + "_" + "BudgetOccupation" + "!" + ic + bgDataKey.substring(endindex + 1);
                            bgDataKey = bk;
                        }

                        if (!submitValueMap.containsKey(bgDataKey) && !groupBgDataKey.contains(bgDataKey)) {
                            groupBgDataKey.add(bgDataKey);
                            if (_submitValueMap.containsKey(bgDataKey)) {
                                _submitValueMap.put(bgDataKey, value.add(_submitValueMap.get(bgDataKey)));
                            } else {
                                _submitValueMap.put(bgDataKey, value);
                            }
                        }
                    }
                }
            }
            submitValueMap = _submitValueMap;
        }
        Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustMap = new HashMap<>(16);
        Map<String, Map<String, BigDecimal>> _dealAdjustMap1 = null;
        Map<String, BigDecimal> _dealAdjustMap2 = null;
        if (submitValueMap != null && !submitValueMap.isEmpty() && bizModel != null && dimensions != null && !dimensions.isEmpty()) {
            for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                String billNumberStr = getAdjustBillNumber(key);
                String billNumber = billNumberStr.replaceAll("billnumber_", "");
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                // Period strings split on "_". By model, "a_b_c_d" gives period key "b_c_d". By
                // budget period, "x_y" gives "y". Shorter strings are skipped.
                String[] split = periodStr.split("_");
                if (isEbByModel) {
                    // 按模型调整，用期间做key
                    if (split.length < 4) {
                        continue;
                    }
                    String periodKey = split[1] + "_" + split[2] + "_" + split[3];
                    // The model branch keeps the key as it is apart from the bill and period
                    // parts. Only the budget-period branch maps it onto control dimensions and
                    // strips internal-company segments.
                    realKey = realKey.replaceAll(periodStr + "!", "");
                    _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                    _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKey, f -> new HashMap<>(2));
                    // When the stored amount is null, the new value replaces it. A null value
                    // never replaces a stored amount. Otherwise amounts for the same bill are
                    // added, so 5 and 3 give 8.
                    if (_dealAdjustMap2.get(billNumber) == null) {
                        _dealAdjustMap2.put(billNumber, value);
                    } else if (value != null) {
                        _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                    }
                } else {
                    // 用预算期间做key
                    if (split.length < 2) {
                        continue;
                    }
                    String periodKey = split[1];
                    realKey = realKey.replaceAll(periodStr + "!", "");
                    realKey = getRealKeyByControlDimension(realKey, dimensions,modelcache, bizModel.getControlBusModelId(),rootMember);
                    if(StringUtils.isEmpty(realKey)) {
                        continue;
                    }
                    realKey = realKey.replaceAll("!InternalCompany_InternalCompany","");

                    if(!isShowIC){
                        // !InternalCompany_ICNone than it not show internal-company
                        realKey = realKey.replaceAll("!InternalCompany_ICNone","");
                    }
                    _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                    _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKey, f -> new HashMap<>(2));
                    if (_dealAdjustMap2.get(billNumber) == null) {
                        _dealAdjustMap2.put(billNumber, value);
                    } else if (value != null) {
                        _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                    }
                }
            }

        }
        return dealAdjustMap;

    }

}
