/*
 * Top-level range request: one model id and a list of scheme-or-task groups, each naming the
 * report processes to check.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

/**
 * 报表审核校验范围请求：模型及其各方案分配或任务下的报表
 */
public class ReportCheckRangeRequest {
    private Long model;
    private List<SchemeOrTaskReqeust> reportList;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public List<SchemeOrTaskReqeust> getReportList() {
        return reportList;
    }

    public void setReportList(List<SchemeOrTaskReqeust> reportList) {
        this.reportList = reportList;
    }
}
