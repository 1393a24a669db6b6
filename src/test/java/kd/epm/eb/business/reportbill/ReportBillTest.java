/*
 * Tests the report bill flow. Submitting reports records a result per template and creates approve
 * bills, templates are split into bills by approve type, and bills are reused or replaced
 * depending on their status. context() must run first in each test: it builds a ReportFixture and
 * a default approve type and returns a submit context for org E02 in period FY2024.
 * ReportBillServiceHelper is called stage by stage (split, save, query related) so each stage can
 * be checked on its own. Bill status is changed either through the Normal op service or directly
 * in SQL.
 */
package kd.epm.eb.business.reportbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportbill.bo.ApproveBillSubmitBO;
import kd.epm.eb.business.reportbill.context.ReportBillSubmitContext;
import kd.epm.eb.business.reportbill.factory.ReportBillServiceFactory;
import kd.epm.eb.business.reportbill.helper.ReportBillServiceHelper;
import kd.epm.eb.business.reportbill.operate.IApproveBillOpService;
import kd.epm.eb.business.reportbill.operate.NormalApproveBillOpService;
import kd.epm.eb.business.reportbill.service.ReportBillApiService;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ReportFixture;

class ReportBillTest extends DataStoreTest {

    private ReportFixture f;
    /**
     * Id of the approval type flagged as default, which takes every template not allotted to
     * another type.
     */
    private long defaultType;

    private ReportBillSubmitContext context() {
        f = new ReportFixture();
        defaultType = save("eb_approvaltypeentity", "model", f.model, "number", "AT01", "name", "AT01", "isdefault", "1").getLong("id");
        ReportBillSubmitContext context = new ReportBillSubmitContext();
        context.setBatchNo("B001");
        context.setModelId(f.model);
        context.setBizModelId(f.bizModel);
        context.setSchemeId(f.scheme);
        context.setSchemeAssignId(f.assign);
        context.setSubmitOrgId(f.ids.get("Entity:E02"));
        context.setSubmitOrgViewId(f.orgView);
        context.setPeriodId(f.ids.get("BudgetPeriod:FY2024"));
        // Data type and version are left at 0.
        context.setDatatypeId(0L);
        context.setVersionId(0L);
        return context;
    }

    @Test
    void submittedReportsGetABillAndAFailingReportIsRecordedAsFailed() {
        ReportBillSubmitContext context = context();
        context.setTemplateNumbers(List.of("T01", "T02"));
        // Submitting by template number writes one submit record per number, which is read back
        // into a map keyed by that number.
        ReportBillApiService.getInstance().submitReports(context);

        Map<String, DynamicObject> records = QueryServiceHelper.query("eb_rptsubmitrecord",
                "templatenumber,submitresult,reportid,billnumber", null).stream()
                .collect(Collectors.toMap(r -> r.getString("templatenumber"), r -> r));
        assertEquals(Set.of("T01", "T02"), records.keySet());
        // T01 is recorded with result "0" and the report of E02, while T02 is recorded with result
        // "1" and a bill number.
        assertEquals("0", records.get("T01").getString("submitresult"));
        assertEquals(f.report("E02"), records.get("T01").getLong("reportid"));
        assertEquals("1", records.get("T02").getString("submitresult"));
        // The single bill found holds template2 in its entry and has status B, and its number
        // matches T02's record.
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "billno,billstatus,entryentity.tempid", null);
        assertEquals(bill.getString("billno"), records.get("T02").getString("billnumber"));
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(f.template2, bill.getLong("entryentity.tempid"));
    }

    @Test
    void billsAreSplitByApproveTypeAndASubmittedBillIsNotReused() {
        ReportBillSubmitContext context = context();
        // Both templates are submitted by id this time, not by number.
        context.setSubmitTemplateIds(new HashSet<>(Set.of(f.template, f.template2)));
        long typeOfT02 = save("eb_approvaltypeentity", "model", f.model, "number", "AT02", "name", "AT02").getLong("id");
        // Allotting template2 to the second type for this model and business model moves it out of
        // the default type's bill.
        H2Store.update("insert into t_eb_approvetypeallot (fid, fmodelid, fbizmodelid) values (1, ?, ?)", f.model, f.bizModel);
        H2Store.update("insert into t_eb_approvetypeallotentry (fentryid, fid, fapprovetypeid, ftemplateid) values (2, 1, ?, ?)",
                typeOfT02, f.template2);

        Map<Long, Set<Long>> split = ReportBillServiceHelper.splitApproveBills(context).stream()
                .collect(Collectors.toMap(ApproveBillSubmitBO::getApproveTypeId, ApproveBillSubmitBO::getTemplateIds));
        // The split gives one entry per type: the default type keeps template and the allotted
        // type takes template2.
        assertEquals(Map.of(defaultType, Set.of(f.template), typeOfT02, Set.of(f.template2)), split);

        List<DynamicObject> bills = ReportBillServiceHelper.saveApproveBills(context);
        Set<Long> ids = bills.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());
        // The saved bills are the ones found as related, and saving again returns the same ids
        // rather than new bills.
        assertEquals(ids, ReportBillServiceHelper.queryRelatedApproveBills(context).keySet());
        assertEquals(ids, ReportBillServiceHelper.saveApproveBills(context).stream().map(b -> b.getLong("id")).collect(Collectors.toSet()));

        // The Normal bill type resolves to NormalApproveBillOpService.
        IApproveBillOpService service = ReportBillServiceFactory.getInstance(CentralBillType.Normal.getNumber());
        assertInstanceOf(NormalApproveBillOpService.class, service);
        long submitted = bills.get(0).getLong("id");
        long rejected = bills.get(1).getLong("id");
        // One bill is submitted through the service, which sets status B, and the other is set to
        // D in SQL.
        service.submitBills(Set.of(submitted));
        H2Store.update("update t_eb_approvebill set fbillstatus = 'D' where fid = ?", rejected);
        assertEquals("B", QueryServiceHelper.queryOne("eb_approvebill", "billstatus",
                new kd.bos.orm.query.QFilter("id", "=", submitted).toArray()).getString("billstatus"));
        // Only the D bill is still related, so a third save reuses it and makes a new bill in
        // place of the submitted one, keeping two in all.
        assertEquals(Set.of(rejected), ReportBillServiceHelper.queryRelatedApproveBills(context).keySet());
        Set<Long> third = ReportBillServiceHelper.saveApproveBills(context).stream().map(b -> b.getLong("id")).collect(Collectors.toSet());
        assertEquals(2, third.size());
        assertEquals(true, third.contains(rejected) && !third.contains(submitted));
    }

    /** A template allotted to the default approve type stays in the default type's bill beside the unallotted ones. */
    @Test
    void aTemplateAllottedToTheDefaultTypeJoinsTheUnallottedOnes() {
        ReportBillSubmitContext context = context();
        context.setSubmitTemplateIds(new HashSet<>(Set.of(f.template, f.template2)));
        // The allotment names the default type itself, so the split keeps a single entry holding
        // both templates instead of a second bill.
        H2Store.update("insert into t_eb_approvetypeallot (fid, fmodelid, fbizmodelid) values (1, ?, ?)", f.model, f.bizModel);
        H2Store.update("insert into t_eb_approvetypeallotentry (fentryid, fid, fapprovetypeid, ftemplateid) values (2, 1, ?, ?)",
                defaultType, f.template2);

        assertEquals(Map.of(defaultType, Set.of(f.template, f.template2)), ReportBillServiceHelper.splitApproveBills(context).stream()
                .collect(Collectors.toMap(ApproveBillSubmitBO::getApproveTypeId, ApproveBillSubmitBO::getTemplateIds)));
    }
}
