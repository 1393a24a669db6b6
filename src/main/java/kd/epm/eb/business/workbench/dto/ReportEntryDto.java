/*
 * Serializable holder for one report opened in the planning workbench. It keeps the report's
 * process instance, template, organization, model and status, the names of its period, version and
 * data type, and the task or scheme it came from. It only stores values; no accessor validates or
 * converts them.
 */
package kd.epm.eb.business.workbench.dto;

import java.io.Serializable;

import kd.epm.eb.common.enums.ProcessTypeEnum;

/**
 * 编制工作台打开的报表：实例、模板、组织、体系、状态、期间版本类别，及其来源（任务或编制方案）
 */
public class ReportEntryDto implements Serializable {
    /**
     * Fixed at 1L. Java serialization accepts a stream from another build only while this value
     * matches, so change it only when a field change must break compatibility.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All ids use nullable wrapper types, so an unset id stays null rather than 0.
     */
    private Long reportProcessId;
    private Long templateId;
    private String templateNumber;
    private String templateName;
    private String templateType;
    private Long templateCategory;
    private String entityName;
    private String entityNumber;
    private Long modelId;
    private String modelNumber;
    private String modelName;
    /**
     * The three status fields are kept separately. This class never derives one from another, so
     * each needs its own setter call.
     */
    private String status;
    private String actualStatus;
    private String statusName;
    private String periodName;
    private String versionName;
    private String datatypeName;
    /**
     * Stored as the enum itself, which Java serialization writes as the constant's name.
     */
    private ProcessTypeEnum processType;
    private Long taskPkgId;
    private Long taskId;
    private Long taskProcessId;
    private Long schemeId;
    private Long assignSchemeId;

    /**
     * Accessors are one-liners. Several fields, such as templateNumber, modelId and the task ids,
     * have setters but no getters in this class.
     */
    public Long getReportProcessId() { return reportProcessId; }
    public void setReportProcessId(Long reportProcessId) { this.reportProcessId = reportProcessId; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }
    public String getTemplateName() { return templateName; }
    public void setTemplateName(String templateName) { this.templateName = templateName; }
    public void setTemplateType(String templateType) { this.templateType = templateType; }
    public void setTemplateCategory(Long templateCategory) { this.templateCategory = templateCategory; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public void setModelNumber(String modelNumber) { this.modelNumber = modelNumber; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public void setActualStatus(String actualStatus) { this.actualStatus = actualStatus; }
    public void setStatusName(String statusName) { this.statusName = statusName; }
    public void setPeriodName(String periodName) { this.periodName = periodName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public void setDatatypeName(String datatypeName) { this.datatypeName = datatypeName; }
    public ProcessTypeEnum getProcessType() { return processType; }
    public void setProcessType(ProcessTypeEnum processType) { this.processType = processType; }
    public void setTaskPkgId(Long taskPkgId) { this.taskPkgId = taskPkgId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }
    public void setTaskProcessId(Long taskProcessId) { this.taskProcessId = taskProcessId; }
    public Long getSchemeId() { return schemeId; }
    public void setSchemeId(Long schemeId) { this.schemeId = schemeId; }
    public void setAssignSchemeId(Long assignSchemeId) { this.assignSchemeId = assignSchemeId; }
}
