/*
 * Full state of one bill row being controlled against one business model: members on the budget
 * and occupation sides, requested members, bill identity, amounts, control setting and scheme,
 * queried budget and actual values, and adjust-check flags. Because it extends IBudgetBalance, the
 * same object also answers balance queries. Most properties come as getter and setter pairs, so
 * the object is both filled and read through this one interface.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 控制参数：单据一行在一个业务模型上的预算侧与占用侧成员、金额与控制设置
 */
public interface IControlParam extends IBudgetBalance {

    /**
     * Redeclared from IBudgetBalance, as are getMember, getSetting and getBizNumber; the contract
     * is the same either way.
     */
    BizModel getBizModel();

    void setBizModel(BizModel bizModel);

    /** isBudget：true 预算侧，false 占用（实际）侧 */
    Member getMember(boolean isBudget, String dimensionNumber);

    /**
     * Takes the side but no dimension number, unlike getMember.
     */
    void setMember(boolean isBudget, Member member);

    /**
     * Requested members are kept apart from the budget-side and occupation-side members.
     */
    Member getReqMember(String dimensionNumber);

    void setReqMember(Member member);

    String getBizId();

    void setBizId(String bizId);

    String getBizNumber();

    void setBizNumber(String bizNumber);

    String getRefBizId();

    void setRefBizId(String refBizId);

    String getEntryId();

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    BigDecimal getAmount();

    void setAmount(BigDecimal amount);

    /**
     * amend can be set here, but only amount has a getter on this interface.
     */
    void setAmend(BigDecimal amend);

    BgControlSetting getSetting();

    void setSetting(BgControlSetting setting);

    boolean isOnlyCheck();

    Date getBizTime();

    void setBizTime(Date bizTime);

    void setNeedLog(boolean needLog);

    boolean isNeedLog();

    JSONObject getReqObj();

    /** 维度对应的单据字段 */
    String getProp(String dimensionNumber);

    /** 单据字段的值 */
    Map<String, Object> getPropValueMap();

    boolean checkBizModel(BizModel bizModel);

    /** 预算侧数据键（不含变动类型、版本与期间） */
    String getBgDataKey(List<Dimension> dimensions, IControlParam param, Map<Long, Boolean> hasUserDefinedDimensionMap);

    /** 按控制设置（归集规则）的预算侧数据键 */
    String getBgDataKey(List<Dimension> dimensions, BgControlSetting setting, IControlParam param,
                        Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDimIds, Map<Long, Boolean> hasUserDefinedDimensionMap);

    /**
     * Occupation-side counterpart of getBgDataKey; the two pairs of overloads take the same
     * arguments.
     */
    String getAcDataKey(List<Dimension> dimensions, IControlParam param, Map<Long, Boolean> hasUserDefinedDimensionMap);

    String getAcDataKey(List<Dimension> dimensions, BgControlSetting setting, IControlParam param,
                        Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDimIds, Map<Long, Boolean> hasUserDefinedDimensionMap);

    /**
     * The two flags leave the change type and the period out of the key.
     */
    String getMemberKey(boolean ignChangeType, boolean ignPeriod, List<Dimension> dimensions);

    String getAcMemberKey();

    String getFullPeriodNumber(boolean isBudget);

    /** 预算取数的期间：[年, 期间, 是否明细] */
    List<List<String>> getBgPeriod();

    /**
     * Occupation-side counterpart of getBgPeriod.
     */
    List<List<String>> getAcPeriod();

    boolean isAddup();

    boolean isQueryBudget();

    boolean isWriteOffs();

    Member getVersion(boolean isBudget);

    /**
     * Budget amounts in a string-keyed map; getActualValues nests one more string-keyed level.
     */
    Map<String, BigDecimal> getBudgetValues();

    Map<String, BigDecimal> getBudgetOccupationValues();

    Map<String, Map<String, BigDecimal>> getActualValues();

    /**
     * The Ext maps hold BgData records rather than plain amounts.
     */
    Map<String, BgData> getExtBgData();

    Map<String, BgData> getExtBgOcData();

    Map<String, BgData> getExtAcData();

    Map<String, BgData> getExtAdjustCheckBgOcData();

    Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues();

    Set<String> getQueryUserDefDims();

    Map<Integer, List<BgControlSetting>> getGroupRuleMap();

    List<BgControlSetting> getActParentGroupSetting();

    BgControlScheme getControlScheme();

    void setControlType(ControlTypeEnum controlType);

    void setParamType(String paramType);

    void setDefaultZero(boolean defaultZero);

    boolean isEbByModel();

    void setEbByModel(boolean ebByModel);

    void setCheckPermission(boolean checkPermission);

    /**
     * The adjust-check flag has a getter, but setAdjustCheckTotalFlag, setAdjustCheckAmount and
     * setAdjustCheckAmend have none here.
     */
    boolean getAdjustCheckFlag();

    void setAdjustCheckFlag(boolean adjustCheckFlag);

    void setAdjustCheckTotalFlag(boolean adjustCheckTotalFlag);

    void setAdjustCheckAmount(BigDecimal amount);

    void setAdjustCheckAmend(BigDecimal amend);

    boolean getQueryBalanceAndBudOccFlag();

    void setQueryBalanceAndBudOccFlag(boolean flag);

    /**
     * Flattens the parameter into a string-keyed map.
     */
    Map<String, Object> toMap();
}
