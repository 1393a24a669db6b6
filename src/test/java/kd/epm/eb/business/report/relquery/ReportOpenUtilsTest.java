/*
 * Tests ReportOpenUtils, which turns a report-process quote into the form to open and checks the
 * current user's rights first. Each test seeds the in-memory store: the model and entity members
 * through ModelFixture, entity rows through save, and raw permission and assignment rows through
 * H2Store SQL. The current user id in RequestContext decides every permission check, so it is set
 * before anything is opened and changed where a refusal is expected. A ReportProcessPojo carries
 * the report process id, process type "1" paired with a scheme or "2" paired with a task, and that
 * scheme or task id.
 */
package kd.epm.eb.business.report.relquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class ReportOpenUtilsTest extends DataStoreTest {

    /**
     * A scheme report opens in the preparation form for a model manager; the workbench needs the view right. A task's
     * report opens in the task form for the task's executor only.
     */
    @Test
    void aReportOpensFromItsSchemeOrTaskQuote() {
        // User 10001 is both the model manager, through the modelperm entry below, and later the
        // task executor.
        RequestContext.get().setCurrUserId(10001L);
        ModelFixture f = new ModelFixture("M1");
        f.dimension("Entity", 1);
        long e1 = f.member("Entity", "E1", null);
        long template = save("eb_templateentity", "model", f.model, "number", "T01").getLong("id");
        // The scheme id is generated without a scheme row; only the assignment row linking it to
        // the model is inserted.
        long scheme = DB.genGlobalLongId();
        long assign = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_schemeassign (fid, fschemeid, fmodelid) values (?, ?, ?)", assign, scheme, f.model);
        long report = save("eb_reportprocess", "model", f.model, "template", template, "entity", e1).getLong("id");
        // A type "1" quote ties the report to the scheme as source and to the assignment as
        // source2.
        save("eb_reportprocessquote", "model", f.model, "reportprocess", report, "processtype", "1", "reportortask", scheme,
                "source", scheme, "source2", assign, "assigntime", new Date());
        long perm = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_modelperm (fid, fmodelid) values (?, ?)", perm, f.model);
        H2Store.update("insert into t_eb_modelpermentry (fentryid, fid, fusers) values (?, ?, 10001)", DB.genGlobalLongId(), perm);
        // The app with number bgmd is given id APP1 so that the user permission row inserted later
        // can point at it.
        H2Store.update("insert into t_meta_bizapp (fid, fnumber) values ('APP1', 'bgmd')");
        ReportProcessPojo pojo = new ReportProcessPojo();
        pojo.setReportProcessIdLong(report);
        pojo.setReportProcessTypeString("1");
        pojo.setReportOrTaskIdLong(scheme);

        FormView view = new FormView();
        // Opening through the view records the shown form, and the member map passed in is handed
        // on as JSON under relationGraphMemberMap.
        ReportOpenUtils.openReoprt(view, pojo, Map.of("Entity", "E1"), null, null, null);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bgm_rptpreparation", shown.getFormId());
        assertEquals(scheme, shown.getCustomParam("source"));
        // BILL_ORGID carries the report's entity E1 as a long.
        assertEquals(e1, shown.getCustomParam("BILL_ORGID"));
        assertEquals("{\"Entity\":\"E1\"}", shown.getCustomParam("relationGraphMemberMap"));

        // Without a user permission detail row the workbench parameter is refused, even for the
        // model manager.
        assertThrows(KDBizException.class, () -> ReportOpenUtils.getOpenReportOnWorkBenchFormParameter("p1", pojo, null, null));
        // Granting the permission item on bgm_workbench for this model and app makes the view-item
        // check return 1, and the same call now yields the workbench form.
        H2Store.update("insert into t_perm_userpermdetail (fentryid, fuserid, fdimtype, fdimid, fentitytypeid, fpermitemid, fbizappid)"
                + " values ('1', 10001, 'epm_model', ?, 'bgm_workbench', '47150e89000000ac', 'APP1')", f.model);
        assertEquals(1, ReportOpenUtils.checkHasViewItemPermission(f.model, "bgm_workbench", "47150e89000000ac"));
        assertEquals("bgm_workbench", ReportOpenUtils.getOpenReportOnWorkBenchFormParameter("p1", pojo, null, null).getFormId());

        // from a task: its executor opens the task form with the task list and the task processes of the template
        long taskList = save("eb_tasklist", "model", f.model).getLong("id");
        long task = save("eb_task", "model", f.model, "tasklist", taskList).getLong("id");
        long process = save("eb_taskprocess", "task", task, "org", e1, "template", template).getLong("id");
        // Making 10001 an executor of the task process is what lets the task form open for that
        // user.
        H2Store.update("insert into t_eb_taskproces_executors (fpkid, fid, fbasedataid) values (?, ?, 10001)",
                DB.genGlobalLongId(), process);
        save("eb_reportprocessquote", "model", f.model, "reportprocess", report, "processtype", "2", "reportortask", task,
                "source", taskList, "source2", process, "assigntime", new Date());
        pojo.setReportProcessTypeString("2");
        pojo.setReportOrTaskIdLong(task);
        // The task form gets the template, org and task list ids as strings, and the template's
        // task processes as a bracketed list.
        shown = ReportOpenUtils.getReportOpenFormShowParameter("p1", pojo, null, null, null, null);
        assertEquals("eb_executetask", shown.getFormId());
        assertEquals(String.valueOf(template), shown.getCustomParam("templateId"));
        assertEquals(String.valueOf(e1), shown.getCustomParam("orgid"));
        assertEquals(String.valueOf(taskList), shown.getCustomParam("taskListId"));
        assertEquals("[" + process + "]", shown.getCustomParam("taskProcessIds"));
        // User 10002 is not an executor of the process, so the same request is refused.
        RequestContext.get().setCurrUserId(10002L);
        assertThrows(KDBizException.class, () -> ReportOpenUtils.getReportOpenFormShowParameter("p1", pojo, null, null, null, null));
    }

    /**
     * An ordinary user needs the template right, by its range less what an exclude row takes out, and the org's read
     * right in the business model of the template's dataset.
     */
    @Test
    void anOrdinaryUserOpensByTemplateRangeAndOrgRight() {
        // User 20001 is neither model manager nor task executor, so only template and org rights
        // count here.
        RequestContext.get().setCurrUserId(20001L);
        ModelFixture f = new ModelFixture("M1");
        long dim = f.dimension("Entity", 1);
        long hq = f.member("Entity", "HQ", null);
        long biz = f.businessModel("BM1");
        // The template is bound to a dataset of BM1, the business model whose org rights are read.
        long template = save("eb_templateentity", "model", f.model, "number", "T01", "dataset", f.dataset("DS1", biz)).getLong("id");
        long scheme = DB.genGlobalLongId();
        long assign = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_schemeassign (fid, fschemeid, fmodelid) values (?, ?, ?)", assign, scheme, f.model);
        // One template right covers HQ with a range value; BR1 to BR3 are created under HQ in the
        // loop.
        save("eb_templateperm", "model", f.model, "user", 20001L, "template", template, "entity", hq, "entity_range", 40);
        Map<String, ReportProcessPojo> pojos = new HashMap<>();
        for (String org : new String[]{"BR1", "BR2", "BR3"}) {
            long e = f.member("Entity", org, "HQ");
            long report = save("eb_reportprocess", "model", f.model, "template", template, "entity", e).getLong("id");
            save("eb_reportprocessquote", "model", f.model, "reportprocess", report, "processtype", "1", "reportortask", scheme,
                    "source", scheme, "source2", assign, "assigntime", new Date());
            // BR3 gets no read right, so it passes the template check and fails on the org.
            if (!"BR3".equals(org)) {
                save("eb_dimmembperm", "model", f.model, "dimension", dim, "user", 20001L, "bizmodel", biz, "member", e,
                        "permtype", "read");
            }
            ReportProcessPojo pojo = new ReportProcessPojo();
            pojo.setReportProcessIdLong(report);
            pojo.setReportProcessTypeString("1");
            pojo.setReportOrTaskIdLong(scheme);
            pojos.put(org, pojo);
        }
        // An exclude row for BR2 takes it out of the template range, even though BR2 has the org
        // read right.
        save("eb_templateperm", "model", f.model, "user", 20001L, "template", template, "entity", f.ids.get("Entity:BR2"),
                "isexclude", "1");

        // BR1 is in range and readable, so it opens. The two refusals are told apart by their
        // messages: the template one for BR2 and the org one for BR3.
        assertEquals("bgm_rptpreparation",
                ReportOpenUtils.getReportOpenFormShowParameter("p1", pojos.get("BR1"), null, null, null, null).getFormId());
        assertEquals("用户没有对应预算模板的操作权限。", assertThrows(KDBizException.class,
                () -> ReportOpenUtils.getReportOpenFormShowParameter("p1", pojos.get("BR2"), null, null, null, null)).getMessage());
        assertEquals("用户没有报表编制组织的权限。", assertThrows(KDBizException.class,
                () -> ReportOpenUtils.getReportOpenFormShowParameter("p1", pojos.get("BR3"), null, null, null, null)).getMessage());
    }
}
