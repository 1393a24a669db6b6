/*
 * Carries one row of the adjust-check balance result as plain fields with getters and setters. It
 * holds the bill number, name and number pairs for entity, account, metric, internal company and
 * period, the custom dimensions as a name and a long number, the control type and group name, the
 * beyond flag, and four BigDecimal amounts. No method computes or checks anything: each setter
 * stores its value as given.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 调整检查结果页的一行：单据、组织、科目、自定义维度、期间、控制方式与调整后的预算、占用、执行和余额
 */
public class AdjustCheckBalancePojo implements Serializable {
    /**
     * Fixed at 1, so serialized rows stay readable only while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private String bizNumber;
    private String entityName;
    private String entityNumber;
    /**
     * Defaults to 0 until set.
     */
    private int entitySeq;
    private String accountName;
    private String accountNumber;
    private String customDimsName;
    private String customDimsLongNumber;
    private String metricName;
    private String metricNumber;
    private String icNumber;
    private String icName;
    private String controlType;
    private String period;
    private String periodNumber;
    private String groupName;
    private String beyondFlag;
    /**
     * The four amounts stay null until set, and getters return null rather than zero.
     */
    private BigDecimal adjustCheckBudget;
    private BigDecimal adjustCheckOccupation;
    private BigDecimal execute;
    private BigDecimal adjustCheckBalance;
    /**
     * Defaults to false until set.
     */
    private boolean ebByModel;

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public int getEntitySeq() {
        return entitySeq;
    }

    public void setEntitySeq(int entitySeq) {
        this.entitySeq = entitySeq;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getCustomDimsName() {
        return customDimsName;
    }

    public void setCustomDimsName(String customDimsName) {
        this.customDimsName = customDimsName;
    }

    public String getCustomDimsLongNumber() {
        return customDimsLongNumber;
    }

    public void setCustomDimsLongNumber(String customDimsLongNumber) {
        this.customDimsLongNumber = customDimsLongNumber;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getIcNumber() {
        return icNumber;
    }

    public void setIcNumber(String icNumber) {
        this.icNumber = icNumber;
    }

    public String getIcName() {
        return icName;
    }

    public void setIcName(String icName) {
        this.icName = icName;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getBeyondFlag() {
        return beyondFlag;
    }

    public void setBeyondFlag(String beyondFlag) {
        this.beyondFlag = beyondFlag;
    }

    public BigDecimal getAdjustCheckBudget() {
        return adjustCheckBudget;
    }

    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
        this.adjustCheckBudget = adjustCheckBudget;
    }

    public BigDecimal getAdjustCheckOccupation() {
        return adjustCheckOccupation;
    }

    public void setAdjustCheckOccupation(BigDecimal adjustCheckOccupation) {
        this.adjustCheckOccupation = adjustCheckOccupation;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getAdjustCheckBalance() {
        return adjustCheckBalance;
    }

    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
        // Stores the balance as given, without deriving it from budget, occupation or execute.
        this.adjustCheckBalance = adjustCheckBalance;
    }

    public boolean isEbByModel() {
        return ebByModel;
    }

    public void setEbByModel(boolean ebByModel) {
        this.ebByModel = ebByModel;
    }
}
