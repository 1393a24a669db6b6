/*
 * Checks the examine service on reports a ReportFixture sets up: building the check range of one
 * report, and checking reports against examine rules. buildCheckRequest turns report process ids
 * into one request per report, and singleCheck runs each into an ExamineCheckReport. The E02
 * report is the one expected to fail rule X01, and a rule dividing by an item with no data must
 * still be judged.
 */
package kd.epm.eb.business.examinev2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.examinev2.service.ExamineCheckRangeUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckService;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineRuleCheckResult;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ReportFixture;

class ExamineCheckServiceTest extends DataStoreTest {

    @Test
    void theRangeOfAReportHoldsItsOrgAndTheTemplatesMembers() {
        ReportFixture f = new ReportFixture();
        SchemeOrTaskReqeust reports = new SchemeOrTaskReqeust();
        reports.setReportProcessType(ProcessTypeEnum.REPORT.getIndex());
        reports.setTaskProcessId(f.assign);
        // Approve bill id 7 is expected back unchanged on the range.
        reports.setReportProcessId(List.of(f.report("E01")));
        reports.setApproveBillId(7L);
        ReportCheckRangeRequest request = new ReportCheckRangeRequest();
        request.setModel(f.model);
        request.setReportList(List.of(reports));

        List<ReportCheckRange> ranges = ExamineCheckRangeUtils.getReportCheckRange(request);
        assertEquals(1, ranges.size());
        assertEquals(f.template, ranges.get(0).getTemplateId());
        assertEquals(7L, ranges.get(0).getApproveBillId());
        // The range is expected to hold entity E01, period FY2024 and accounts A01 to A03; Account
        // is compared as a set so its order is not checked, the others as lists.
        assertEquals(Map.of("Entity", List.of("E01"), "BudgetPeriod", List.of("FY2024"), "Account", Set.of("A01", "A02", "A03")),
                ranges.get(0).getDimMembers().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                        e -> e.getKey().equals("Account") ? Set.copyOf(e.getValue()) : List.copyOf(e.getValue()))));
    }

    @Test
    void aFailingRuleIsReportedWithItsCells() {
        ReportFixture f = new ReportFixture();
        ExamineCheckService service = ExamineServiceImpl.getInstance();
        List<SingleExamineCheckRequest> requests = service.buildCheckRequest(f.model, f.assign, ProcessTypeEnum.REPORT,
                List.of(f.report("E01"), f.report("E02")));
        assertEquals(2, requests.size());
        // Reports are keyed by report process id so each outcome can be fetched by the entity it
        // was built for.
        Map<Long, ExamineCheckReport> reports = requests.stream().map(service::singleCheck)
                .collect(Collectors.toMap(ExamineCheckReport::getReportProcessId, r -> r));

        assertEquals(ExamineCheckResultEnum.Pass, reports.get(f.report("E01")).getExamineCheckResultEnum());
        ExamineCheckReport failed = reports.get(f.report("E02"));
        assertEquals(ExamineCheckResultEnum.NotPass, failed.getExamineCheckResultEnum());
        Map<String, ExamineRuleCheckResult> byRule = failed.getRuleResults().stream()
                .collect(Collectors.toMap(ExamineRuleCheckResult::getNumber, r -> r));
        assertTrue(byRule.get("X02").isPass());
        ExamineRuleCheckResult sum = byRule.get("X01");
        assertEquals(false, sum.isPass());
        // Fail cells of X01 are keyed by account and are expected to carry 100, 50 and 40, all on
        // entity E02.
        assertEquals(Map.of("A01", 100, "A02", 50, "A03", 40), sum.getFailCells().stream().collect(Collectors.toMap(
                c -> c.getMemberMap().get("Account"), c -> ((Number) c.getValue()).intValue())));
        assertTrue(sum.getFailCells().stream().allMatch(c -> "E02".equals(c.getMemberMap().get("Entity"))));
    }

    /** A rule that divides by an item with no data is judged, not aborted. */
    @Test
    void aRuleDividingByAnEmptyItemIsJudged() {
        ReportFixture f = new ReportFixture();
        // A04 is added without any data.
        f.member("Account", "A04", null);
        // Items are written as a quoted "T01|<template id>#Account|<member>" string; X03 divides
        // A01 by A04 and compares the result with 0.
        String item = "\"T01|" + f.template + "#Account|";
        save("eb_examine", "model", f.model, "number", "X03", "name", "X03", "status", "1",
                "formula", item + "A01\" / " + item + "A04\" = 0");
        ExamineCheckService service = ExamineServiceImpl.getInstance();
        ExamineCheckReport report = service.singleCheck(service.buildCheckRequest(f.model, f.assign, ProcessTypeEnum.REPORT,
                List.of(f.report("E01"))).get(0));

        // The division by an item with no data is expected not to abort: the report passes and all
        // three rules, the new one included, yield a result.
        assertEquals(ExamineCheckResultEnum.Pass, report.getExamineCheckResultEnum());
        assertEquals(3, report.getRuleResults().size());
    }
}
