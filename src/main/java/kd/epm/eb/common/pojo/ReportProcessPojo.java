package kd.epm.eb.common.pojo;

/**
 * 报表处理：流程ID、任务列表或方案、组织、期间、数据类型、版本成员
 */
public class ReportProcessPojo {
    private Long reportProcessIdLong;
    private String taskListOrScheme;
    private String entMem;
    private String bpMem;
    private String dtMem;
    private String verMem;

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
}
