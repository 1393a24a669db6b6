/*
 * Plain mutable record of one report's submit outcome: a batch number that ties it to a submit
 * run, a success flag with its message, and the report's id and state, along with the number codes
 * of its bill, template, submitting org, data type, version, period and scheme. Unlike the
 * approve-bill BO and the submit context, it does not implement Serializable. Every field is a
 * string except the boxed report id and the primitive result flag.
 */
package kd.epm.eb.business.reportbill.bo;

/**
 * 报表提交记录
 */
public class ReportSubmitRecordBO {

    /**
     * 批次号
     */
    private String batchNo;
    /**
     * 提交结果
     */
    private boolean submitResult;
    /**
     * 提交信息
     */
    private String submitMessage;

    /**
     * 报表ID
     */
    private Long reportId;

    /**
     * 报表状态
     */
    private String reportState;

    /**
     * 报表编号
     */
    private String billNumber;

    /**
     * 报表模板编号
     */
    private String templateNumber;

    /**
     * 提交组织编号
     */
    private String submitOrgNumber;

    /**
     * 数据类型编号
     */
    private String dateTypeNumber;

    /**
     * 版本编号
     */
    private String versionNumber;

    /**
     * 年度/期间编号
     */
    private String periodNumber;

    /**
     * 提交方案编号
     */
    private String schemeNumber;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * Primitive boolean, so an instance whose flag was never set reports false, exactly like a
     * failed submit.
     */
    public boolean isSubmitResult() {
        return submitResult;
    }

    public void setSubmitResult(boolean submitResult) {
        this.submitResult = submitResult;
    }

    /**
     * Free text; nothing here ties its content to submitResult, so callers set the two separately.
     */
    public String getSubmitMessage() {
        return submitMessage;
    }

    public void setSubmitMessage(String submitMessage) {
        this.submitMessage = submitMessage;
    }

    /**
     * Boxed Long, so it is null until set, unlike submitResult, which defaults to false.
     */
    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportState() {
        return reportState;
    }

    public void setReportState(String reportState) {
        this.reportState = reportState;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getSubmitOrgNumber() {
        return submitOrgNumber;
    }

    public void setSubmitOrgNumber(String submitOrgNumber) {
        this.submitOrgNumber = submitOrgNumber;
    }

    public String getDateTypeNumber() {
        return dateTypeNumber;
    }

    public void setDateTypeNumber(String dateTypeNumber) {
        this.dateTypeNumber = dateTypeNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

}
