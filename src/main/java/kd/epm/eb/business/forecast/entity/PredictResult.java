/*
 * Mutable bean for one forecast output row. It points to its record by recordId and identifies its
 * dimension combination by dimHash and members. It keeps the prediction, fit, sample and
 * confidence series and the correlation as serialized text, alongside status, reason and the
 * modifier audit fields.
 */
package kd.epm.eb.business.forecast.entity;

import java.util.Date;

/**
 * 预测结果：一个维度组合的预测数据与状态
 */
public class PredictResult {
    /**
     * The id is a boxed Long, so a row without an id holds null, while the primitive recordId and
     * dimHash default to 0.
     */
    private Long id;
    private long recordId;
    /**
     * PredictHelper.genDimMemHash returns a long hash of this kind from all members except the
     * budget period, paired with the comma-joined member text that fits members.
     */
    private long dimHash;
    private String name;
    private String entity;
    private String account;
    private String members;
    /**
     * PredictHelper.getViewMap turns JSON text of dimension number to view id into a map.
     */
    private String dimView;
    /**
     * Text such as "10000", which PredictHelper.getDataUnit turns into a divisor; empty text
     * counts as 1.
     */
    private String dataUnit;
    /**
     * The period type is boxed here but a primitive int in PredModel, so unboxing a null while
     * copying across throws NullPointerException.
     */
    private Long periodType;
    private String metric;
    /**
     * The series are single strings here, whereas PredModel holds the same data as typed lists, so
     * moving data between the two needs serializing and parsing.
     */
    private String predIndex;
    private String predData;
    private String fitData;
    private String sampleIndex;
    private String sampleData;
    private String confidenceMin;
    private String confidenceMax;
    private String corr;
    /**
     * Holds a ForecastConstants.Status code, which the setter does not validate.
     */
    private String status;
    private String reason;
    private String requestId;
    /**
     * autoWrite is a string rather than a boolean, so readers must agree on its text values.
     */
    private String autoWrite;
    private String factorName;
    private String resultTag;
    private long modifierId;
    private Date modifyDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public long getDimHash() {
        return dimHash;
    }

    public void setDimHash(long dimHash) {
        this.dimHash = dimHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public Long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Long periodType) {
        this.periodType = periodType;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getPredIndex() {
        return predIndex;
    }

    public void setPredIndex(String predIndex) {
        this.predIndex = predIndex;
    }

    public String getPredData() {
        return predData;
    }

    public void setPredData(String predData) {
        this.predData = predData;
    }

    public String getFitData() {
        return fitData;
    }

    public void setFitData(String fitData) {
        this.fitData = fitData;
    }

    public String getSampleIndex() {
        return sampleIndex;
    }

    public void setSampleIndex(String sampleIndex) {
        this.sampleIndex = sampleIndex;
    }

    public String getSampleData() {
        return sampleData;
    }

    public void setSampleData(String sampleData) {
        this.sampleData = sampleData;
    }

    public String getConfidenceMin() {
        return confidenceMin;
    }

    public void setConfidenceMin(String confidenceMin) {
        this.confidenceMin = confidenceMin;
    }

    public String getConfidenceMax() {
        return confidenceMax;
    }

    public void setConfidenceMax(String confidenceMax) {
        this.confidenceMax = confidenceMax;
    }

    public String getCorr() {
        return corr;
    }

    public void setCorr(String corr) {
        this.corr = corr;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getAutoWrite() {
        return autoWrite;
    }

    public void setAutoWrite(String autoWrite) {
        this.autoWrite = autoWrite;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getResultTag() {
        return resultTag;
    }

    public void setResultTag(String resultTag) {
        this.resultTag = resultTag;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
