/*
 * Mutable result holder for checking one report: identifying ids, an overall verdict, and a list
 * of per-rule results that callers fill in place. The verdict starts as NoExamine, so a report
 * that no rule was applied to reads that way without further work. The verdict is set on its own
 * and is never computed here from the rule results, so adding a failing rule result does not
 * change it.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * 一张报表的审核结果：报表、模板、总的结果及各规则的结果
 */
public class ExamineCheckReport {
    private Long templateId;
    private Long reportProcessId;
    private Long orgId;
    private ExamineCheckResultEnum examineCheckResultEnum = ExamineCheckResultEnum.NoExamine;
    /**
     * Final, with no setter; callers add rule results to the list returned by the getter, which is
     * this same list.
     */
    private final List<ExamineRuleCheckResult> ruleResults = new ArrayList<>();

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public List<ExamineRuleCheckResult> getRuleResults() {
        return ruleResults;
    }

    @Override
    public String toString() {
        // Prints the process id, template id, verdict and each rule result through that result's
        // own toString.
        return "report " + reportProcessId + " of template " + templateId + ": " + examineCheckResultEnum + " " + ruleResults;
    }
}
