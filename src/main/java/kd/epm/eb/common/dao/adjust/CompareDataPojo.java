/*
 * Plain serializable holder for one row of adjustment-check data. It carries the model and
 * business model IDs, the bill number, one member number per fixed dimension, the custom dimension
 * members in a map, and two BigDecimal amounts. Callers fill it through setters and read it back
 * through getters. Nothing is derived or validated here, so every field except adjustTotalFlag
 * stays null until it is set.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 调整检查的一行数据：体系、业务模型、单据、各维度成员与调整值、提交值
 */
public class CompareDataPojo implements Serializable {
    /**
     * Keeping this at 1L lets instances that were serialized before a compatible field change
     * still deserialize.
     */
    private static final long serialVersionUID = 1L;
    private Long model;
    private Long bizmodel;
    private String billNumber;
    private String orgnumber;
    private String accountNumber;
    private String currencyNumber;
    private String metricNumber;
    private String internalCompanyNumber;
    private String datatypeNumber;
    private String yearNumber;
    private String preiod;
    /**
     * The setter stores the caller's map as given, so later changes the caller makes to that map
     * show through getCustomdimMemberMap.
     */
    private Map<String, String> customdimMemberMap;
    /**
     * BigDecimal keeps the exact decimal amount. The value is null until set, so any comparison
     * with submitValue must handle null first.
     */
    private BigDecimal adjustdata;
    private BigDecimal submitValue;
    /**
     * Defaults to true, so a row counts toward the total unless setAdjustTotalFlag(false) is
     * called. Because it is a primitive, it can never be null.
     */
    private boolean adjustTotalFlag = true;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBizmodel() {
        return bizmodel;
    }

    public void setBizmodel(Long bizmodel) {
        this.bizmodel = bizmodel;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getInternalCompanyNumber() {
        return internalCompanyNumber;
    }

    public void setInternalCompanyNumber(String internalCompanyNumber) {
        this.internalCompanyNumber = internalCompanyNumber;
    }

    public String getDatatypeNumber() {
        return datatypeNumber;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    /** 期间编码 */
    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    /** 自定义维度编码 -> 成员编码 */
    public Map<String, String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }

    public BigDecimal getAdjustdata() {
        return adjustdata;
    }

    public void setAdjustdata(BigDecimal adjustdata) {
        this.adjustdata = adjustdata;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    /** 是否计入合计 */
    public boolean getAdjustTotalFlag() {
        return adjustTotalFlag;
    }

    public void setAdjustTotalFlag(boolean adjustTotalFlag) {
        this.adjustTotalFlag = adjustTotalFlag;
    }
}
