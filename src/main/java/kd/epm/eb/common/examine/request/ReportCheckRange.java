/*
 * Carries what is needed to locate one report's data for a rule check: the model, template and
 * dataset it lives in, the process ids that place it in its scheme or task, the org view and org,
 * the period and the approval bill. It also carries the member numbers and variable values taken
 * from the report, keyed by dimension number. It is a plain mutable bean: nothing is validated or
 * copied, so the maps are shared with whoever set them.
 */
package kd.epm.eb.common.examine.request;

import java.util.Collection;
import java.util.Map;

/**
 * 一张报表的审核校验范围：报表所在的模板、数据集、组织与期间，及各维度在报表中的成员编码
 */
public class ReportCheckRange {
    private Long modelId;
    private Long templateId;
    private Long datasetId;
    /**
     * Held here as a string, while SchemeOrTaskReqeust holds the process type as an Integer;
     * nothing in this class converts between the two.
     */
    private String processType;
    private Long taskProcessId;
    private Long reportProcessId;
    /**
     * The org view in which orgId sits; ExamineCheckAllChildRequest uses this view to reach the
     * subordinate orgs.
     */
    private Long orgViewId;
    private Long orgId;
    private Long periodId;
    private Long approveBillId;
    /** 维度编码 -> 报表中的成员编码 */
    private Map<String, Collection<String>> dimMembers;
    /** 报表的变量取值：维度编码 -> {变量 -> 成员编码} */
    private Map<String, Map<String, String>> varValues;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Map<String, Collection<String>> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, Collection<String>> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }

    public void setVarValues(Map<String, Map<String, String>> varValues) {
        this.varValues = varValues;
    }
}
