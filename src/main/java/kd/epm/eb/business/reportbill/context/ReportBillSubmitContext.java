/*
 * Serializable bundle of everything one report submit run needs: ids and number codes for the
 * model, business model, scheme, submitting org and its view, data type, version and period, plus
 * the templates being submitted. ReportBillServiceHelper reads only ids from it. The model,
 * period, version, data type and org ids filter the existing approval bills. The org, org view and
 * submitTemplateIds select the approve-type assignments, and schemeId becomes each new bill's
 * source id. The batch number, schemeAssignId, the number-code fields and templateNumbers are not
 * read by that helper.
 */
package kd.epm.eb.business.reportbill.context;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 报表提交上下文
 */
public class ReportBillSubmitContext implements Serializable {
    /**
     * Explicit serial version id; Java serialization compares it on deserialization, so change it
     * only when older serialized forms must be rejected.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 提交任务批次
     */
    private String batchNo;

    /**
     * 模型ID
     */
    private Long modelId;

    /**
     * 业务模型ID
     */
    private Long bizModelId;

    /**
     * 方案ID
     */
    private Long schemeId;

    /**
     * 方案编码
     */
    private String schemeNumber;

    /**
     * 方案ID（填报任务）
     */
    private Long schemeAssignId;

    /**
     * 提交组织
     */
    private Long submitOrgId;

    /**
     * 提交组织
     */
    private String submitOrgNumber;

    /**
     * 提交组织视图
     */
    private Long submitOrgViewId;

    /**
     * 数据类型
     */
    private Long datatypeId;

    /**
     * 数据类型编码
     */
    private String dataTypeNumber;

    /**
     * 版本
     */
    private Long versionId;

    /**
     * 版本编码
     */
    private String versionNumber;

    /**
     * 期间
     */
    private Long periodId;

    /**
     * 期间编码
     */
    private String periodNumber;

    /**
     * 模板编码集合
     */
    private List<String> templateNumbers;

    /**
     * 模板ID集合
     */
    private Set<Long> submitTemplateIds;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * Copied into each new BO's sourceId by splitApproveBills; schemeAssignId is a separate id the
     * helper does not read.
     */
    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    /**
     * The helper uses this id three ways: as the eborgid filter for open bills, as the org whose
     * approve-type assignments are fetched, and as the key tested against each assignment's entity
     * range.
     */
    public Long getSubmitOrgId() {
        return submitOrgId;
    }

    public void setSubmitOrgId(Long submitOrgId) {
        this.submitOrgId = submitOrgId;
    }

    public String getSubmitOrgNumber() {
        return submitOrgNumber;
    }

    public void setSubmitOrgNumber(String submitOrgNumber) {
        this.submitOrgNumber = submitOrgNumber;
    }

    /**
     * Passed together with the org id to the assignment lookup; the helper does not use it to
     * filter existing bills.
     */
    public Long getSubmitOrgViewId() {
        return submitOrgViewId;
    }

    public void setSubmitOrgViewId(Long submitOrgViewId) {
        this.submitOrgViewId = submitOrgViewId;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    /**
     * A List, so unlike submitTemplateIds it keeps order and may hold duplicates; nothing here
     * keeps it aligned with the id set.
     */
    public List<String> getTemplateNumbers() {
        return templateNumbers;
    }

    public void setTemplateNumbers(List<String> templateNumbers) {
        this.templateNumbers = templateNumbers;
    }

    /**
     * Must be non-null whenever some assignment matches, because getApproveTypeTemplateMap then
     * calls contains on it and copies it with new HashSet(...), both of which fail on null. That
     * method can also store this very set as a map value, so later changes to it show up in the
     * built BOs.
     */
    public Set<Long> getSubmitTemplateIds() {
        return submitTemplateIds;
    }

    public void setSubmitTemplateIds(Set<Long> submitTemplateIds) {
        this.submitTemplateIds = submitTemplateIds;
    }
}
