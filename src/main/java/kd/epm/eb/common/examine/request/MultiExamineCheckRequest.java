/*
 * Request to check many reports at once: a range request that identifies the reports, and an
 * optional list of rule ids that narrows which rules run.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

/**
 * 多报表审核校验请求：报表的校验范围请求，及要校验的审核规则（为空时为引用各报表模板的全部启用规则）
 */
public class MultiExamineCheckRequest {
    private ReportCheckRangeRequest rangeRequest;
    private List<Long> examineIds;

    public ReportCheckRangeRequest getRangeRequest() {
        return rangeRequest;
    }

    public void setRangeRequest(ReportCheckRangeRequest rangeRequest) {
        this.rangeRequest = rangeRequest;
    }

    public List<Long> getExamineIds() {
        return examineIds;
    }

    public void setExamineIds(List<Long> examineIds) {
        this.examineIds = examineIds;
    }
}
