/*
 * One group within a range request: the process type ordinal, the scheme assignment or task id,
 * its approval bill, and the report process ids to check under it. Every field is a nullable
 * wrapper with no default.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

/**
 * 一个编制方案分配或任务下的一组报表：流程类型（ProcessTypeEnum 的序号）、方案分配或任务ID、报表处理ID与所属审批单
 */
public class SchemeOrTaskReqeust {
    /**
     * Boxed, so null marks an unset type, and unboxing a null would throw.
     */
    private Integer reportProcessType;
    private Long taskProcessId;
    private Long approveBillId;
    /**
     * The name is singular, but the field holds the whole list of report process ids in the group.
     */
    private List<Long> reportProcessId;

    public Integer getReportProcessType() {
        return reportProcessType;
    }

    public void setReportProcessType(Integer reportProcessType) {
        this.reportProcessType = reportProcessType;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public List<Long> getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(List<Long> reportProcessId) {
        this.reportProcessId = reportProcessId;
    }
}
