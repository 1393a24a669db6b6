/*
 * Mutable description of one report instance; every field stays null until set. The type string
 * decides whether reportOrTaskIdLong names a scheme or a task. The instance also carries its
 * TemplatePojo and a MemberPojo list of dimension members. Four plain-string members cover entity,
 * period, data type and version.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

/**
 * 报表实例：实例ID、来源类型（ProcessTypeEnum 编码）、编制方案或任务ID、模板及维度成员；任务列表或方案、组织、期间、数据类型、版本成员
 */
public class ReportProcessPojo {
    private Long reportProcessIdLong;
    /**
     * Holds the task list or the scheme as a plain string.
     */
    private String taskListOrScheme;
    /**
     * Entity, period, data type and version members are kept as plain strings, unlike the
     * MemberPojo objects in memberPojoList.
     */
    private String entMem;
    private String bpMem;
    private String dtMem;
    private String verMem;
    /**
     * Holds the same pairing as ReportProcessQuote's processTypeEnum and reportOrTaskIdLong, but
     * as the type's number string rather than the enum.
     */
    private String reportProcessTypeString;
    /**
     * Meaningful only together with reportProcessTypeString, which says whether this is a scheme
     * id or a task id.
     */
    private Long reportOrTaskIdLong;
    private TemplatePojo templatePojo;
    /**
     * The setter stores the list as given, not a copy; null until set.
     */
    private List<MemberPojo> memberPojoList;

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }

    public String getTaskListOrScheme() {
        return taskListOrScheme;
    }

    public void setTaskListOrScheme(String taskListOrScheme) {
        this.taskListOrScheme = taskListOrScheme;
    }

    public String getEntMem() {
        return entMem;
    }

    public void setEntMem(String entMem) {
        this.entMem = entMem;
    }

    public String getBpMem() {
        return bpMem;
    }

    public void setBpMem(String bpMem) {
        this.bpMem = bpMem;
    }

    public String getDtMem() {
        return dtMem;
    }

    public void setDtMem(String dtMem) {
        this.dtMem = dtMem;
    }

    public String getVerMem() {
        return verMem;
    }

    public void setVerMem(String verMem) {
        this.verMem = verMem;
    }

    public String getReportProcessTypeString() {
        return reportProcessTypeString;
    }

    public void setReportProcessTypeString(String reportProcessTypeString) {
        this.reportProcessTypeString = reportProcessTypeString;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    public TemplatePojo getTemplatePojo() {
        return templatePojo;
    }

    public void setTemplatePojo(TemplatePojo templatePojo) {
        this.templatePojo = templatePojo;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }
}
