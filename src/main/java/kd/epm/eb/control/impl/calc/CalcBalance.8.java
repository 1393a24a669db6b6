package kd.epm.eb.control.impl.calc;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlParamUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 计算 余额。
 * 也可以是多线程 Callable<Collection<IControlParam>>
 */
public class CalcBalance implements Runnable, Callable<Collection<IControlParam>> {
    private static final Log log = LogFactory.getLog(CalcBalance.class);

    private Collection<IControlParam> filterControlParams = new LinkedList<>();

    private String getRealKeyByControlDimension(String realKey, List<Dimension> controlDimensions,
                                                IModelCacheHelper modelCacheHelper, Long bussModelId,Map<String, String> rootMembers) {

        List<String> controlDimNumbers = controlDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
        String[] split = realKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        Map<String, String> existDimAndMemberMap = new HashMap<>(split.length);
        String accountnumber = null;
        for (String dimAndMember : split) {
            // The limit of 2 splits only at the first "_", so a member number that itself contains
            // "_" stays whole; "Account_A_1" gives dimension "Account" and member "A_1".
            String[] split1 = dimAndMember.split("_", 2);
            // A segment without "_" is copied to the front of the result at once, in its original
            // order, before any control-dimension segment.
            if (split1.length == 1) {
                realKeySb.append(split1[0]).append("!");
            }

            // rootMembers maps member number to dimension number; a segment whose member is its
            // own dimension's root becomes "dim_dim", e.g. "Entity_E0" with {E0: Entity} is stored
            // as "Entity_Entity".
            String replace = replaceRootMember(split1,rootMembers);
            if(replace!=null){
                existDimAndMemberMap.put(split1[0],split1[0]+"_"+replace);
            }else{
                existDimAndMemberMap.put(split1[0], dimAndMember);
            }
            // If the key holds several Account segments, the last one wins, both here and in the
            // map.
            if (SysDimensionEnum.Account.getNumber().equals(split1[0]) && split1.length > 1) {
                accountnumber = split1[1];
            }
        }
        // A key without an Account member cannot be placed in a dataset, so the caller gets null
        // and skips the row.
        if (accountnumber == null) {
            log.info("getRealKeyByControlDimension-accountnumber-null:" + realKey);
            return null;
        }
        kd.epm.eb.common.cache.impl.Member cacheAccount = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountnumber);
        if (cacheAccount == null) {
            log.info("getRealKeyByControlDimension-accountnumber-cacheAccount:" + accountnumber);
            return null;
        }

        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = null;
        if(modelCacheHelper.getModelobj().isModelByEB()){
            dimensionList = modelCacheHelper.getDimensionList();
        }else{
            dimensionList = modelCacheHelper.getDimensionList(cacheAccount.getDatasetId());
        }

        List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        controlDimNumbers.removeAll(dimNumbers);
        // The output follows the order of controlDimensions, not the order in realKey, so keys
        // with the same members in different orders come out equal. Example:
        // "Account_A1!Entity_E1" with control dimensions [Entity, Account, Cost] gives
        // "Entity_E1!Account_A1!Cost_Cost!". The result always ends with "!".
        for (Dimension controlDimension : controlDimensions) {
            Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
            // Ignored dimensions are left out of the result even when realKey carries a member for
            // them.
            if(ignDimNumbers !=null && ignDimNumbers.contains(controlDimension.getNumber())){
                continue;
            }
            String controlDimensionNumber = controlDimension.getNumber();
            if (SysDimensionEnum.InternalCompany.getNumber().equals(controlDimensionNumber)) {
                if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
                    realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
                } else {
                    // 往来单位未指定时,取维度编码本身
                    realKeySb.append(SysDimensionEnum.InternalCompany.getNumber()).append("_").append(SysDimensionEnum.InternalCompany.getNumber()).append("!");
                }
            } else {
                if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
                    realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
                } else {
                    // A control dimension missing from realKey gets the placeholder "dim_dim", the
                    // same form a root member is turned into.
                    realKeySb.append(controlDimensionNumber).append("_").append(controlDimensionNumber).append("!");
                }
            }
        }
        return realKeySb.toString();
    }

    /**
     * 若成员为该维度的根成员, 返回维度编码(用于替换为 dimension_dimension), 否则返回 null
     */
    private String  replaceRootMember(String[] split1,Map<String, String> rootMembers){
        if(split1.length>1 && rootMembers!=null){
            String dimension = rootMembers.get(split1[1]);
            if(split1[0].equals(dimension)){
                return split1[0];
            }
        }
        return null;
    }

    /**
     * Returns the input unchanged when it is empty or there are no root members; otherwise every
     * segment is rebuilt and a trailing "!" is added, e.g. "Entity_E0!Account_A1" with {E0:
     * Entity} gives "Entity_Entity!Account_A1!".
     */
    private String replaceRootMember(String bgDataKey,Map<String, String> rootMembers){
        if(StringUtils.isEmpty(bgDataKey)==true || rootMembers==null || rootMembers.isEmpty()==true){
            return bgDataKey;
        }
        String[] split = bgDataKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        for (String dimAndMember : split) {
            String[] split1 = dimAndMember.split("_", 2);
            String replace = replaceRootMember(split1, rootMembers);
            if (replace != null) {
                realKeySb.append(split1[0]).append("_").append(replace).append("!");
            } else {
                realKeySb.append(dimAndMember).append("!");
            }
        }
        return realKeySb.toString();
    }
    private boolean isCustomDimension(String dimNumber){

        return !SysDimensionEnum.include(dimNumber);
    }
    /**
     * Same reordering as getRealKeyByControlDimension, but only system dimensions have root
     * members replaced; a custom dimension keeps its real member even when that member is the
     * root.
     */
    private String getRealKeyByControlDimensionForAdjustMapping(String realKey, List<Dimension> controlDimensions,
                                                                IModelCacheHelper modelCacheHelper, Long bussModelId, Map<String, String> rootMembers) {

        List<String> controlDimNumbers = controlDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
        String[] split = realKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        Map<String, String> existDimAndMemberMap = new HashMap<>(split.length);
        String accountnumber = null;
        for (String dimAndMember : split) {
            String[] split1 = dimAndMember.split("_", 2);
            if (split1.length == 1) {
                realKeySb.append(split1[0]).append("!");
            }

            //仅系统维度的根成员替换为 dimension_dimension,自定义维度保持原样
            if(split1.length>1 && (isCustomDimension(split1[0])==false)){
                String replace = replaceRootMember(split1,rootMembers);
                if(replace!=null){
                    existDimAndMemberMap.put(split1[0],split1[0]+"_"+replace);
                }else{
                    existDimAndMemberMap.put(split1[0], dimAndMember);
                }
            }else{
                existDimAndMemberMap.put(split1[0], dimAndMember);
            }

            if (SysDimensionEnum.Account.getNumber().equals(split1[0]) && split1.length > 1) {
                accountnumber = split1[1];
            }
        }
        if (accountnumber == null) {
            log.info("getRealKeyByControlDimensionForAdjustMapping-accountnumber-null:" + realKey);
            return null;
        }
        kd.epm.eb.common.cache.impl.Member cacheAccount = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountnumber);
        if (cacheAccount == null) {
            log.info("getRealKeyByControlDimensionForAdjustMapping-accountnumber-cacheAccount:" + accountnumber);
            return null;
        }

        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = null;
        if(modelCacheHelper.getModelobj().isModelByEB()){
            dimensionList = modelCacheHelper.getDimensionList();
        }else{
            dimensionList = modelCacheHelper.getDimensionList(cacheAccount.getDatasetId());
        }

        List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        controlDimNumbers.removeAll(dimNumbers);
        for (Dimension controlDimension : controlDimensions) {
            Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
            if(ignDimNumbers !=null && ignDimNumbers.contains(controlDimension.getNumber())){
                continue;
            }
            String controlDimensionNumber = controlDimension.getNumber();
            if (SysDimensionEnum.InternalCompany.getNumber().equals(controlDimensionNumber)) {
                if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
                    realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
                } else {
                    // 往来单位未指定时,取维度编码本身
                    realKeySb.append(SysDimensionEnum.InternalCompany.getNumber()).append("_").append(SysDimensionEnum.InternalCompany.getNumber()).append("!");
                }
            } else {
                if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
                    realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
                } else {
                    realKeySb.append(controlDimensionNumber).append("_").append(controlDimensionNumber).append("!");
                }
            }
        }
        return realKeySb.toString();
    }

    //按期间 -> 数据行key -> 单据编号 汇总调整映射中的提交值
    private Map<String, Map<String, Map<String, BigDecimal>>> buildDealAdjustMapResultForAdjustMapping(Map<String, BigDecimal> submitValueMap,
                                                                                                      boolean isEbByModel, BizModel bizModel,
                                                                                                      List<Dimension> dimensions,Map<String, String> rootMember,
                                                                                                      IModelCacheHelper modelcache,boolean isShowIC,
                                                                                                      Set<String> originalKeys) {
        Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustMap = new HashMap<>(16);
        Map<String, Map<String, BigDecimal>> _dealAdjustMap1 = null;
        Map<String, BigDecimal> _dealAdjustMap2 = null;
        //参数不全时,返回空结果
        if (submitValueMap == null || submitValueMap.isEmpty() == true ||
                bizModel == null || dimensions==null ||dimensions.isEmpty()) {
            return dealAdjustMap;
        }
        for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
            String key = entry.getKey();
            //如果请求里不包含在原始的key中,则不处理
            if (originalKeys != null && !originalKeys.contains(key)) {
                continue;
            }

            BigDecimal value = entry.getValue();
            // The bill segment is found by its "billnumber" prefix; the bill number is that
            // segment without "billnumber_", and the segment is then removed from the row key.
            String billNumberStr = getAdjustBillNumber(key);
            String billNumber = billNumberStr.replaceAll("billnumber_", "");
            String realKey = key.replaceAll(billNumberStr, "");

            String periodStr = getAdjustPeriodKey(key, isEbByModel);
            String[] split = periodStr.split("_");
            // For EB models the period segment must have at least four "_" parts, and parts 1 to 3
            // form the period key, e.g. "Period_a_b_c" gives "a_b_c"; shorter segments are
            // skipped.
            if (isEbByModel) {
                if (split.length < 4) {
                    continue;
                }
                String periodKey = split[1] + "_" + split[2] + "_" + split[3];
                // Only a period segment followed by "!" is removed, so the remaining key lines up
                // with the budget data key.
                realKey = realKey.replaceAll(periodStr + "!", "");
                // Amounts for the same period, row and bill are added together. A null amount is
                // stored only when nothing is there yet and never replaces an existing sum.
                _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKey, f -> new HashMap<>(2));
                // 直接将这个周期内的数填充即可
                if (_dealAdjustMap2.get(billNumber) == null) {
                    _dealAdjustMap2.put(billNumber, value);
                } else {
                    if (value != null) {
                        _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                    }
                }
            } else {
                if (split.length < 2) {
                    continue;
                }
                // Only the part after the first "_" up to the next "_" is used, so
                // "BudgetPeriod_P1" gives "P1".
                String periodKey = split[1];
                realKey = realKey.replaceAll(periodStr + "!", "");
                // Outside EB models the row key is rebuilt in control-dimension order so it can be
                // matched against budget data keys; keys that cannot be rebuilt are dropped.
                String realKeyByControlDimension = getRealKeyByControlDimensionForAdjustMapping(realKey, dimensions, modelcache, bizModel.getControlBusModelId(),rootMember);
                if(StringUtils.isEmpty(realKeyByControlDimension)){
                    continue;
                }
                //去掉内部往来维度的默认成员
                realKeyByControlDimension = realKeyByControlDimension.replaceAll("!InternalCompany_InternalCompany", "");
                //不显示内部往来时,同样去掉 !InternalCompany_ICNone
                if (!isShowIC) {
                    realKeyByControlDimension = realKeyByControlDimension.replaceAll("!InternalCompany_ICNone", "");
                }
                _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKeyByControlDimension, f -> new HashMap<>(2));
                // 直接将这个周期内的数填充即可
                if (_dealAdjustMap2.get(billNumber) == null) {
                    _dealAdjustMap2.put(billNumber, value);
                } else {
                    if (value != null) {
                        _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                    }
                }
            }
        }
        return dealAdjustMap;
    }

    /**
     * 将调整映射中与预算数据行匹配的占用值写入管控参数
     *
     * @param bgPeriods,         预算的周期
     * @param bgDataKey,         预算数据行的记录
     * @param isEbByModel,       是否按模型处理
     * @param submitValueMap,    调整地图得到的结果
     * @param controlParam,      构建的管控参数
     * @param dimensions,        管控的维度
     * @param isShowIC,          是否显示内部往来
     **/
    private void dealAdjustCheckBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey,
                                                 boolean isEbByModel,
                                                 Map<String, Map<String, Map<String, BigDecimal>>> submitValueMap,
                                                 IControlParam controlParam, List<Dimension> dimensions,
                                                 boolean isShowIC) {

        if (submitValueMap == null || submitValueMap.isEmpty()) {
            return;
        }
        Map<String, Map<String, BigDecimal>> _submitValueMap1 = null;
        Map<String, BigDecimal> _submitValueMap2 = null;

        for (List<String> period : bgPeriods) {
            String periodKey =  null;
            // The period key must be built the same way as in
            // buildDealAdjustMapResultForAdjustMapping: EB uses elements 0 and 1 of the period,
            // others element 1 only.
            if (isEbByModel) {
                periodKey = period.get(0) + "_" + period.get(1);
            } else {
                periodKey = period.get(1);
            }
            _submitValueMap1 = submitValueMap.get(periodKey);
            if (_submitValueMap1 == null || _submitValueMap1.isEmpty()) {
                continue;
            }
            String realKey = bgDataKey;
            if (!isEbByModel) {
                //去掉内部往来维度的默认成员
                realKey = realKey.replaceAll("!InternalCompany_InternalCompany", "");
                //不显示内部往来时,同样去掉 !InternalCompany_ICNone
                if (!isShowIC) {
                    realKey = realKey.replaceAll("!InternalCompany_ICNone", "");
                }
            }
            _submitValueMap2 = _submitValueMap1.get(realKey);
            if (_submitValueMap2 == null || _submitValueMap2.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> billEntry : _submitValueMap2.entrySet()) {
                if(billEntry.getValue() == null){
                    continue;
                }

                // During an adjust check only the amount of the parameter's own bill counts; a
                // balance and occupation query takes every bill.
                boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && StringUtils.equals(billEntry.getKey(), controlParam.getBizNumber());
                boolean queryCalFlag = controlParam.getQueryBalanceAndBudOccFlag() ;
				//仅处理当前单据的调整校验,或余额及占用查询
                if(!(adjustCheckFlag ||queryCalFlag)){
                    continue;
                }
                // For EB models each bill's amount replaces the value held for the period;
                // otherwise amounts from all bills are added to it.
                if (isEbByModel) {
                    controlParam.getAdjustCheckBudgetOccupationValues().put(periodKey, billEntry.getValue());
                } else {
                    Map<String, BigDecimal> adjustCheckBudgetOccupationValues = controlParam.getAdjustCheckBudgetOccupationValues();
                    if (adjustCheckBudgetOccupationValues.get(periodKey) != null) {
                        BigDecimal bigDecimal = adjustCheckBudgetOccupationValues.get(periodKey);
                        adjustCheckBudgetOccupationValues.put(periodKey, bigDecimal.add(billEntry.getValue()));
                    } else {
                        adjustCheckBudgetOccupationValues.put(periodKey, billEntry.getValue());
                    }
                }

            }
        }

    }

    /**
     * Returns the last segment starting with the period dimension number (Period for EB,
     * BudgetPeriod otherwise), or "" when there is none.
     */
    private String getAdjustPeriodKey(String key, boolean isEbByModel) {
        String periodStr = "";
        String[] split = key.split("!");
        for (String s : split) {
            if (isEbByModel) {
                if (s.startsWith(SysDimensionEnum.Period.getNumber())) {
                    periodStr = s;
                }
            } else {
                if (s.startsWith(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    periodStr = s;
                }
            }
        }
        return periodStr;
    }

    /**
     * Returns the last segment starting with "billnumber", or "" when there is none.
     */
    private String getAdjustBillNumber(String key) {
        String billNumberStr = "";
        String[] split = key.split("!");
        for (String s : split) {
            if (s.startsWith("billnumber")) {
                billNumberStr = s;
            }
        }
        return billNumberStr;
    }

    //=============================================公共方法=========================================================================//

    protected boolean verifyBudget(@NotNull String changeType, @NotNull String ctrlParamChangeType, @NotNull String version, @NotNull String ctrlParamVersion) {

        // Both the change type and the version must match exactly; the comparison is
        // case-sensitive.
        return changeType.equals(ctrlParamChangeType) && version.equals(ctrlParamVersion);
    }

    protected boolean verifyActual(@NotNull String changeType, @NotNull String version, @NotNull String ctrlParamVersion) {

        // Only Execute, Occupation and ActualChanges count as actual data, and the parameter's
        // change type is not compared.
        return (changeType.equals("Execute") || changeType.equals("Occupation") || changeType.equals("ActualChanges")) && version.equals(ctrlParamVersion);
    }

    protected Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme scheme, BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap, Collection<IControlParam> filterControlParams) {
        // 构建管控参数,并补充模型及维度成员名称
        LogStats schemeStats = new LogStats("budget-control-log : ");
        schemeStats.addInfo("begin-builderParams");
        if(controlData.getStats().getLogs() !=null){
            schemeStats.setLogs(controlData.getStats().getLogs());
        }
        if (scheme != null) {
            scheme.setStats(schemeStats);
        }
        try {
            Collection<IControlParam> params = BgControlParamUtils.get()
                    .setParameter(parameter)
                    .setScheme(scheme)
                    .setFilterControlParams(filterControlParams)
                    .builderParams(controlData, props, propsMap);

            if(params != null) {
				
				// Model and business-model ids are gathered first so that each name table is read
				// in one query instead of once per parameter.
				Map<Long, String> bussModelNames = new HashMap<>(10);
                Map<Long, String> modelNames = new HashMap<>(10);
                Map<Long, IModelCacheHelper> cacheHelpers = new HashMap<>(10);


                for (IControlParam param : params) {
                    if (param.getBizModel() == null) {
                        continue;
                    }
                    // One cache helper per model id is kept so ModelCacheContext is asked only
                    // once per model.
                    IModelCacheHelper cacheHelper = cacheHelpers.get(param.getBizModel().getId());
                    if (cacheHelper == null) {
                        cacheHelper = ModelCacheContext.getOrCreate(param.getBizModel().getId());
                        cacheHelpers.put(param.getBizModel().getId(), cacheHelper);
                    }
    				
    				modelNames.put(param.getBizModel().getId(),null);
                    if (param.getBizModel().getStartVersion() != null) {
                        Long busId = IDUtils.toLong(param.getBizModel().getStartVersion().get("bussmodel.id"));
                        if (IDUtils.isNotNull(busId)) {
                            bussModelNames.put(busId, null);
                        }
                    }

                    setName(param, true, SysDimensionEnum.Version.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.DataType.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.Currency.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.ChangeType.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.AuditTrail.getNumber(), cacheHelper);
                    setName(param, false, SysDimensionEnum.AuditTrail.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.BudgetPeriod.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.Year.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.Period.getNumber(), cacheHelper);
                }

                if (!bussModelNames.isEmpty()) {
                    // try-with-resources closes the DataSet even when reading a row fails. Ids
                    // with no row keep a null name.
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryBusModel", "eb_businessmodel", "id,name", new QFilter("id", "in", new HashSet<>(bussModelNames.keySet())).toArray(), null)) {
                        while (ds != null && ds.hasNext()) {
                            Row r = ds.next();
                            bussModelNames.put(r.getLong("id"), r.getString("name"));
                        }
                    }
                }
				if (!modelNames.isEmpty()) {
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryModel", "epm_model", "id,name", new QFilter("id", "in", new HashSet<>(modelNames.keySet())).toArray(), null)) {
                        while (ds != null && ds.hasNext()) {
                            Row r = ds.next();
                            modelNames.put(r.getLong("id"), r.getString("name"));
                        }
                    }
                }
				
                for (IControlParam param : params) {
                    if (param.getBizModel() == null) {
                        continue;
                    }
                    if (param.getBizModel().getStartVersion() != null) {
                        Long busId = IDUtils.toLong(param.getBizModel().getStartVersion().get("bussmodel.id"));
                        if (IDUtils.isNotNull(busId)) {
                            // The business-model name is written onto the start version; it is
                            // null when no row was found for the id.
                            param.getBizModel().getStartVersion().set("bussmodel.name", bussModelNames.get(busId));
                        }
						// The model name is set only for parameters that also have a start
						// version.
						if (param.getBizModel().getObject() != null) {
                            param.getBizModel().getObject().set("name", modelNames.get(param.getBizModel().getId()));
                        }
                    }
                }
            }
            return params;
        } finally {
            // Runs even when building fails, so the scheme gets its stats back from controlData
            // and the collected log is written.
            if (scheme != null) {
                scheme.setStats(controlData.getStats());
                BgControlLogUtils.info(getControlData().getStats(), true, schemeStats.toString());
            }
        }
    }

}
