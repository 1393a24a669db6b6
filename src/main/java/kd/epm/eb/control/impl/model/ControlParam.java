/*
 * Describes one bill row under control: the members it hits on the budget side and the actual side
 * (kept in the inherited BudgetBalance state), its amount, its bill identity, and the scheme,
 * setting and flags that steer the check. BgControlParamUtils fills one instance per row, copying
 * the scheme's field map into props and the raw row into propValueMap. The key methods join the
 * model id and each dimension's member number into strings, so budget data and occupation data can
 * be grouped by key. Which dimensions take part, and which side's members are read, decide whether
 * two keys meet.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.eums.ControlTypeEnum;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;

/**
 * 控制参数
 */
public class ControlParam extends BudgetBalance implements IControlParam, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Request members by dimension number; setReqMember keeps the last member given for each
     * dimension.
     */
    private final Map<String, Member> reqMembers = new HashMap<>();
    /**
     * Dimension or property name to bill field name, as copied from the scheme's props; getProp
     * returns null for a name never set.
     */
    private final Map<String, String> props = new HashMap<>();
    /**
     * Raw field values of the bill row; the setter keeps the map it is given, so later changes by
     * the caller show here.
     */
    private Map<String, Object> propValueMap = new HashMap<>();
    private String bizId;
    private String refBizId;
    private String entryId;
    private String entityNumber;
    private BigDecimal amount;
    private BigDecimal amend;
    private boolean onlyCheck;
    private Date bizTime;
    private boolean needLog;
    private JSONObject reqObj;

    @Override
    public Member getReqMember(String dimensionNumber) {
        return reqMembers.get(dimensionNumber);
    }

    @Override
    public void setReqMember(Member member) {
        // A null member, or one with no dimension, is dropped without error, because the map key
        // is the dimension number.
        if (member != null && member.getDimension() != null) {
            reqMembers.put(member.getDimension().getNumber(), member);
        }
    }

    @Override
    public String getBizId() {
        return bizId;
    }

    @Override
    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    @Override
    public String getRefBizId() {
        return refBizId;
    }

    @Override
    public void setRefBizId(String refBizId) {
        this.refBizId = refBizId;
    }

    @Override
    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmend() {
        return amend;
    }

    @Override
    public void setAmend(BigDecimal amend) {
        this.amend = amend;
    }

    @Override
    public boolean isOnlyCheck() {
        return onlyCheck;
    }

    public void setOnlyCheck(boolean onlyCheck) {
        this.onlyCheck = onlyCheck;
    }

    @Override
    public Date getBizTime() {
        return bizTime;
    }

    @Override
    public void setBizTime(Date bizTime) {
        this.bizTime = bizTime;
    }

    @Override
    public boolean isNeedLog() {
        return needLog;
    }

    @Override
    public void setNeedLog(boolean needLog) {
        this.needLog = needLog;
    }

    @Override
    public JSONObject getReqObj() {
        return reqObj;
    }

    public void setReqObj(JSONObject reqObj) {
        this.reqObj = reqObj;
    }

    @Override
    public String getProp(String dimensionNumber) {
        return props.get(dimensionNumber);
    }

    public void setProp(String dimensionNumber, String field) {
        props.put(dimensionNumber, field);
    }

    @Override
    public Map<String, Object> getPropValueMap() {
        return propValueMap;
    }

    public void setPropValueMap(Map<String, Object> propValueMap) {
        this.propValueMap = propValueMap;
    }

    /** 数据键中不含的维度：变动类型、版本与期间另行比对 */
    private static final Set<String> DATA_KEY_IGN_DIMS = new HashSet<>(Arrays.asList(SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber()));

    /**
     * Starts empty and is filled only through the getter; this class never adds to it.
     */
    private final Set<String> queryUserDefDims = new HashSet<>();
    /**
     * Insertion order is kept, so iteration follows the order in which groups were put in.
     */
    private final Map<Integer, List<BgControlSetting>> groupRuleMap = new LinkedHashMap<>();
    private List<BgControlSetting> actParentGroupSetting;
    private BgControlScheme controlScheme;
    private ControlTypeEnum controlType;
    private String paramType;
    private boolean defaultZero;
    private boolean ebByModel;
    private boolean writeOffs;
    private boolean checkPermission;
    private boolean adjustCheckFlag;
    private boolean adjustCheckTotalFlag;
    private boolean queryBalanceAndBudOccFlag;
    /**
     * Transient: it is not serialized, so a deserialized parameter has null stats until they are
     * set again.
     */
    private transient LogStats stats;

    /** 成员组合的数据键：体系id!维度_成员!…；setting 给出时科目取其（归集）科目 */
    private static String dataKey(IControlParam param, boolean isBudget, List<Dimension> dimensions, BgControlSetting setting,
                                  Set<String> ignDims) {
        // The key starts with the model id and a '!', then adds number_member! for every dimension
        // not in ignDims, in the order of the list given. A dimension with no member on the chosen
        // side uses its own number as the member number, so no segment is ever left out. Example:
        // model id 10 and dimensions D1 (member M1), D2 (no member) and D3 (ignored) give
        // 10!D1_M1!D2_D2!.
        StringBuilder key = new StringBuilder().append(param.getBizModel().getId()).append('!');
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (ignDims.contains(number)) {
                continue;
            }
            Member member = param.getMember(isBudget, number);
            String memberNumber = member == null ? number : member.getNumber();
            // With a setting, the account segment comes from the setting and not from the row: the
            // group account number when present, else the setting's account number. Rows on
            // different accounts under one group account therefore share a key.
            if (setting != null && SysDimensionEnum.Account.getNumber().equals(number)) {
                memberNumber = setting.getGroupAccountNumber() != null ? setting.getGroupAccountNumber() : setting.getAccountNumber();
            }
            key.append(number).append('_').append(memberNumber).append('!');
        }
        return key.toString();
    }

    @Override
    public String getBgDataKey(List<Dimension> dimensions, IControlParam param, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // Reads the budget-side members of param, not of this object, and skips change type,
        // version, year, period and budget period.
        return dataKey(param, true, dimensions, null, DATA_KEY_IGN_DIMS);
    }

    @Override
    public String getBgDataKey(List<Dimension> dimensions, BgControlSetting setting, IControlParam param,
                               Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDimIds, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // Same as above, but the account segment follows the setting's group account or plain
        // account.
        return dataKey(param, true, dimensions, setting, DATA_KEY_IGN_DIMS);
    }

    @Override
    public String getAcDataKey(List<Dimension> dimensions, IControlParam param, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // Actual-side counterpart that skips the same dimensions.
        return dataKey(param, false, dimensions, null, DATA_KEY_IGN_DIMS);
    }

    @Override
    public String getAcDataKey(List<Dimension> dimensions, BgControlSetting setting, IControlParam param,
                               Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDimIds, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // Actual-side key with the setting's account segment.
        return dataKey(param, false, dimensions, setting, DATA_KEY_IGN_DIMS);
    }

    /** 占用侧成员组合的键，可略去变动类型与期间 */
    @Override
    public String getMemberKey(boolean ignChangeType, boolean ignPeriod, List<Dimension> dimensions) {
        // Unlike the data keys, this key keeps version, and its members come from this object's
        // actual side.
        Set<String> ign = new HashSet<>();
        if (ignChangeType) {
            ign.add(SysDimensionEnum.ChangeType.getNumber());
        }
        if (ignPeriod) {
            // Example: ignPeriod true and ignChangeType false drop year, period and budget period
            // but keep change type and version.
            ign.addAll(Arrays.asList(SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber()));
        }
        return dataKey(this, false, dimensions, null, ign);
    }

    /** 单据中实际数字段的成员组合键（不含变动类型） */
    @Override
    public String getAcMemberKey() {
        // Uses every dimension of this parameter's model and keeps year and period, so the same
        // account in two months gives two keys.
        return getMemberKey(true, false, getBizModel().getDimensions());
    }

    /** 按模型：年_期间；否则预算期间 */
    @Override
    public String getFullPeriodNumber(boolean isBudget) {
        // Example: year member Y1 and period member P3 give Y1_P3. If either is missing, the
        // budget-period member's number is used instead, or null when that is missing too.
        Member year = getMember(isBudget, SysDimensionEnum.Year.getNumber());
        Member period = getMember(isBudget, SysDimensionEnum.Period.getNumber());
        if (year != null && period != null) {
            return year.getNumber() + "_" + period.getNumber();
        }
        Member budgetPeriod = getMember(isBudget, SysDimensionEnum.BudgetPeriod.getNumber());
        return budgetPeriod == null ? null : budgetPeriod.getNumber();
    }

    /** 预算取数的期间：[年, 期间, 是否明细]，按控制方式取 */
    @Override
    public List<List<String>> getBgPeriod() {
        // Returns a new empty list when there is no setting; otherwise the setting computes the
        // periods for this parameter with the budget flag set to true.
        return getSetting() == null ? new ArrayList<>() : getSetting().getBgPeriods(this, true);
    }

    /** 实际取数的期间；累计控制时为年初至本期 */
    @Override
    public List<List<String>> getAcPeriod() {
        // Same delegation, with the budget flag set to false.
        return getSetting() == null ? new ArrayList<>() : getSetting().getBgPeriods(this, false);
    }

    @Override
    public boolean isAddup() {
        return getSetting() != null && getSetting().isAddup();
    }

    @Override
    public boolean checkBizModel(BizModel bizModel) {
        // False when either model is null; otherwise compares the model keys, not ids or
        // instances.
        return getBizModel() != null && bizModel != null && getBizModel().getKey().equals(bizModel.getKey());
    }

    /** 有控制设置、不是条件外或核销的参数才取预算 */
    @Override
    public boolean isQueryBudget() {
        // A null paramType does not equal the OUT_CONDITION code, so here it counts as a parameter
        // that queries budget.
        return getSetting() != null && !writeOffs && !ControlParamType.OUT_CONDITION.getCode().equals(paramType);
    }

    @Override
    public Set<String> getQueryUserDefDims() {
        return queryUserDefDims;
    }

    @Override
    public Map<Integer, List<BgControlSetting>> getGroupRuleMap() {
        return groupRuleMap;
    }

    @Override
    public List<BgControlSetting> getActParentGroupSetting() {
        return actParentGroupSetting;
    }

    public void setActParentGroupSetting(List<BgControlSetting> actParentGroupSetting) {
        this.actParentGroupSetting = actParentGroupSetting;
    }

    @Override
    public BgControlScheme getControlScheme() {
        return controlScheme;
    }

    public void setControlScheme(BgControlScheme controlScheme) {
        this.controlScheme = controlScheme;
    }

    public ControlTypeEnum getControlType() {
        return controlType;
    }

    @Override
    public void setControlType(ControlTypeEnum controlType) {
        this.controlType = controlType;
    }

    public String getParamType() {
        return paramType;
    }

    @Override
    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public boolean isDefaultZero() {
        return defaultZero;
    }

    @Override
    public void setDefaultZero(boolean defaultZero) {
        this.defaultZero = defaultZero;
    }

    @Override
    public boolean isEbByModel() {
        return ebByModel;
    }

    @Override
    public void setEbByModel(boolean ebByModel) {
        this.ebByModel = ebByModel;
    }

    @Override
    public boolean isWriteOffs() {
        return writeOffs;
    }

    public void setWriteOffs(boolean writeOffs) {
        this.writeOffs = writeOffs;
    }

    public boolean isCheckPermission() {
        return checkPermission;
    }

    @Override
    public void setCheckPermission(boolean checkPermission) {
        this.checkPermission = checkPermission;
    }

    @Override
    public boolean getAdjustCheckFlag() {
        return adjustCheckFlag;
    }

    @Override
    public void setAdjustCheckFlag(boolean adjustCheckFlag) {
        this.adjustCheckFlag = adjustCheckFlag;
    }

    public boolean isAdjustCheckTotalFlag() {
        return adjustCheckTotalFlag;
    }

    @Override
    public void setAdjustCheckTotalFlag(boolean adjustCheckTotalFlag) {
        this.adjustCheckTotalFlag = adjustCheckTotalFlag;
    }

    @Override
    public boolean getQueryBalanceAndBudOccFlag() {
        return queryBalanceAndBudOccFlag;
    }

    @Override
    public void setQueryBalanceAndBudOccFlag(boolean queryBalanceAndBudOccFlag) {
        this.queryBalanceAndBudOccFlag = queryBalanceAndBudOccFlag;
    }

    public LogStats getStats() {
        return stats;
    }

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    /** 日志用：单据、金额、两侧成员与取到的数 */
    @Override
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the keys in this order in the log text. The member lists are turned
        // into strings at call time, so later member changes do not alter the map.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("bizNumber", getBizNumber());
        map.put("amount", getAmount());
        map.put("paramType", paramType);
        map.put("budgetMember", getMembers(true).toString());
        map.put("actualMember", getMembers(false).toString());
        map.put("budget", getBudgetValues());
        map.put("actual", getActualValues());
        return map;
    }
}
