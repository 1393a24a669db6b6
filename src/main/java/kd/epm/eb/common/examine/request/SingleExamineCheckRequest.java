/*
 * Request to check one report: its range plus an optional list of rule ids.
 * ExamineCheckAllChildRequest extends it without adding anything, to widen the check to
 * subordinate orgs.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

/**
 * 单个报表的审核校验请求：报表的校验范围，及要校验的审核规则（为空时校验模型中引用该报表模板的全部启用规则）
 */
public class SingleExamineCheckRequest {
    private ReportCheckRange reportCheckRange;
    private List<Long> examineIds;

    /**
     * Leaves the range null; it must be set before use, since nothing here checks for it.
     */
    public SingleExamineCheckRequest() {
    }

    public SingleExamineCheckRequest(ReportCheckRange reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    public ReportCheckRange getReportCheckRange() {
        return reportCheckRange;
    }

    public void setReportCheckRange(ReportCheckRange reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    public List<Long> getExamineIds() {
        return examineIds;
    }

    public void setExamineIds(List<Long> examineIds) {
        this.examineIds = examineIds;
    }
}
