/*
 * Gathers per-period budget, in-transit occupation and actual figures, plus figures collected by
 * rules, and derives balances from them. The budget-side and occupation-side members live in two
 * maps inside data, each keyed by dimension number. The balance is budget minus in-transit
 * occupation, minus actual occupation, minus execution. Each term sums its own per-period map and
 * then adds the collected data that is not ignored. Adjust-check figures use the budget plus this
 * bill's adjustment and leave out this bill's own in-transit occupation.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 预算余额：预算侧与占用侧的维度成员（BUDGET_MEMBER、ACTUAL_MEMBER），以及按期间取到的预算、在途占用、实际数
 */
public class BudgetBalance implements IBudgetBalance, Serializable {
    private static final long serialVersionUID = 1L;
    public static final String BUDGET_MEMBER = "BUDGET_MEMBER";
    public static final String ACTUAL_MEMBER = "ACTUAL_MEMBER";

    private final Map<String, Object> data = new HashMap<>();
    private BizModel bizModel;
    private BgControlSetting setting;
    private String bizNumber;
    /** 期间 -> 预算数 */
    private final Map<String, BigDecimal> budgetValues = new LinkedHashMap<>();
    /** 期间 -> 在途占用 */
    private final Map<String, BigDecimal> budgetOccupationValues = new LinkedHashMap<>();
    /** 变动类型（Execute/Occupation/ActualChanges）-> 期间 -> 实际数 */
    private final Map<String, Map<String, BigDecimal>> actualValues = new LinkedHashMap<>();
    /** 归集规则取到的数：数据键 -> 数据 */
    private final Map<String, BgData> extBgData = new LinkedHashMap<>();
    private final Map<String, BgData> extBgOcData = new LinkedHashMap<>();
    private final Map<String, BgData> extAcData = new LinkedHashMap<>();
    private final Map<String, BgData> extAdjustCheckBgOcData = new LinkedHashMap<>();
    /** 调整检查：期间 -> 本单的在途占用 */
    private final Map<String, BigDecimal> adjustCheckBudgetOccupationValues = new LinkedHashMap<>();
    /**
     * Starts at zero so that an adjust check with no adjustment leaves the budget unchanged.
     */
    private BigDecimal adjustCheckAmount = BigDecimal.ZERO;
    private BigDecimal adjustCheckAmend = BigDecimal.ZERO;

    public BudgetBalance() {
        // Both maps are created up front, so getMembers never returns null.
        data.put(BUDGET_MEMBER, new HashMap<String, Member>());
        data.put(ACTUAL_MEMBER, new HashMap<String, Member>());
    }

    public Object get(String key) {
        return data.get(key);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Member> getMembers(boolean isBudget) {
        // The cast holds only because the constructor is the only place that writes these two
        // keys.
        return (Map<String, Member>) data.get(isBudget ? BUDGET_MEMBER : ACTUAL_MEMBER);
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    @Override
    public Member getMember(boolean isBudget, String dimensionNumber) {
        return getMembers(isBudget).get(dimensionNumber);
    }

    /** 成员按其维度放入；没有维度的成员不放入 */
    public void setMember(boolean isBudget, Member member) {
        // A later member of the same dimension replaces the earlier one, while a member without a
        // dimension is ignored.
        if (member != null && member.getDimension() != null) {
            getMembers(isBudget).put(member.getDimension().getNumber(), member);
        }
    }

    @Override
    public Member getOrgUnit(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Entity.getNumber());
    }

    @Override
    public Member getAccount(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Account.getNumber());
    }

    @Override
    public Member getMetric(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Metric.getNumber());
    }

    @Override
    public Member getYear(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Year.getNumber());
    }

    /** 按模型的为期间，否则为预算期间 */
    @Override
    public Member getPeriod(boolean isBudget) {
        Member period = getMember(isBudget, SysDimensionEnum.Period.getNumber());
        return period != null ? period : getMember(isBudget, SysDimensionEnum.BudgetPeriod.getNumber());
    }

    public Member getVersion(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Version.getNumber());
    }

    @Override
    public BgControlSetting getSetting() {
        return setting;
    }

    public void setSetting(BgControlSetting setting) {
        this.setting = setting;
    }

    @Override
    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public Map<String, BigDecimal> getBudgetValues() {
        return budgetValues;
    }

    public Map<String, BigDecimal> getBudgetOccupationValues() {
        return budgetOccupationValues;
    }

    public Map<String, Map<String, BigDecimal>> getActualValues() {
        return actualValues;
    }

    public Map<String, BgData> getExtBgData() {
        return extBgData;
    }

    public Map<String, BgData> getExtBgOcData() {
        return extBgOcData;
    }

    public Map<String, BgData> getExtAcData() {
        return extAcData;
    }

    public Map<String, BgData> getExtAdjustCheckBgOcData() {
        return extAdjustCheckBgOcData;
    }

    public Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues() {
        return adjustCheckBudgetOccupationValues;
    }

    private static BigDecimal sum(Map<String, BigDecimal> values) {
        // Null period values are skipped, and an empty map sums to zero.
        return values.values().stream().filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 归集规则取到的、与本行键不同（未标记忽略）的数 */
    private static BigDecimal sumExt(Map<String, BgData> values, String changeType) {
        BigDecimal total = BigDecimal.ZERO;
        for (BgData data : values.values()) {
            // Ignored entries and null values never count. A null changeType accepts every entry;
            // otherwise only entries whose ChangeType member number equals it are counted.
            if (!data.isIgnore() && data.getValue() != null
                    && (changeType == null || changeType.equals(data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber())))) {
                total = total.add(data.getValue());
            }
        }
        return total;
    }

    private BigDecimal actual(String changeType) {
        Map<String, BigDecimal> values = actualValues.get(changeType);
        // A change type with no period map counts as zero, but collected data of that change type
        // is still added.
        return (values == null ? BigDecimal.ZERO : sum(values)).add(sumExt(extAcData, changeType));
    }

    @Override
    public BigDecimal getBudget() {
        return sum(budgetValues).add(sumExt(extBgData, null));
    }

    @Override
    public BigDecimal getBudgetOccupation() {
        return sum(budgetOccupationValues).add(sumExt(extBgOcData, null));
    }

    @Override
    public BigDecimal getOccupation() {
        return actual("Occupation");
    }

    /** 执行数：实际执行与实际变动 */
    @Override
    public BigDecimal getExecute() {
        // For example, Execute 300 plus ActualChanges 50 gives an execution of 350.
        return actual("Execute").add(actual("ActualChanges"));
    }

    @Override
    public BigDecimal getBalance() {
        // Worked example: budget 1000, in-transit 200, occupation 100 and execution 300 leave a
        // balance of 400.
        return getBudget().subtract(getBudgetOccupation()).subtract(getOccupation()).subtract(getExecute());
    }

    @Override
    public BigDecimal getAdjustCheckAmount() {
        return adjustCheckAmount;
    }

    public void setAdjustCheckAmount(BigDecimal adjustCheckAmount) {
        this.adjustCheckAmount = adjustCheckAmount;
    }

    public BigDecimal getAdjustCheckAmend() {
        return adjustCheckAmend;
    }

    public void setAdjustCheckAmend(BigDecimal adjustCheckAmend) {
        this.adjustCheckAmend = adjustCheckAmend;
    }

    /** 调整后的预算：预算加本单调整额 */
    @Override
    public BigDecimal getAdjustCheckBudget() {
        // A null adjustment counts as zero here, even though the setter accepts null.
        return getBudget().add(adjustCheckAmount == null ? BigDecimal.ZERO : adjustCheckAmount);
    }

    /** 除本单外的占用：在途占用减本单的在途占用，加实际占用 */
    @Override
    public BigDecimal getAdjustCheckOccupation() {
        // This bill's own share is its per-period in-transit occupation plus the collected
        // adjust-check data that is not ignored, with no change-type filter.
        BigDecimal own = sum(adjustCheckBudgetOccupationValues);
        for (BgData data : extAdjustCheckBgOcData.values()) {
            if (!data.isIgnore() && data.getValue() != null) {
                own = own.add(data.getValue());
            }
        }
        // Worked example: in-transit 200, of which this bill holds 50, plus occupation 100 gives
        // 250.
        return getBudgetOccupation().subtract(own).add(getOccupation());
    }

    @Override
    public BigDecimal getAdjustCheckBalance() {
        // Worked example: budget 1000 with adjustment -600 gives 400; subtracting occupation 250
        // and execution 300 leaves -150, a negative balance.
        return getAdjustCheckBudget().subtract(getAdjustCheckOccupation()).subtract(getExecute());
    }
}
