package kd.epm.eb.business.report.relquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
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

    /** A scheme report opens in the preparation form for a model manager; the workbench needs the view right. */
    @Test
    void aReportOpensFromItsSchemeQuote() {
        RequestContext.get().setCurrUserId(10001L);
        ModelFixture f = new ModelFixture("M1");
        f.dimension("Entity", 1);
        long e1 = f.member("Entity", "E1", null);
        long template = save("eb_templateentity", "model", f.model, "number", "T01").getLong("id");
        long scheme = DB.genGlobalLongId();
        long assign = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_schemeassign (fid, fschemeid, fmodelid) values (?, ?, ?)", assign, scheme, f.model);
        long report = save("eb_reportprocess", "model", f.model, "template", template, "entity", e1).getLong("id");
        save("eb_reportprocessquote", "model", f.model, "reportprocess", report, "processtype", "1", "reportortask", scheme,
                "source", scheme, "source2", assign, "assigntime", new Date());
        long perm = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_modelperm (fid, fmodelid) values (?, ?)", perm, f.model);
        H2Store.update("insert into t_eb_modelpermentry (fentryid, fid, fusers) values (?, ?, 10001)", DB.genGlobalLongId(), perm);
        H2Store.update("insert into t_meta_bizapp (fid, fnumber) values ('APP1', 'bgmd')");
        ReportProcessPojo pojo = new ReportProcessPojo();
        pojo.setReportProcessIdLong(report);
        pojo.setReportProcessTypeString("1");
        pojo.setReportOrTaskIdLong(scheme);

        FormView view = new FormView();
        ReportOpenUtils.openReoprt(view, pojo, Map.of("Entity", "E1"), null, null, null);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bgm_rptpreparation", shown.getFormId());
        assertEquals(scheme, shown.getCustomParam("source"));
        assertEquals(e1, shown.getCustomParam("BILL_ORGID"));
        assertEquals("{\"Entity\":\"E1\"}", shown.getCustomParam("relationGraphMemberMap"));

        assertThrows(KDBizException.class, () -> ReportOpenUtils.getOpenReportOnWorkBenchFormParameter("p1", pojo, null, null));
        H2Store.update("insert into t_perm_userpermdetail (fentryid, fuserid, fdimtype, fdimid, fentitytypeid, fpermitemid, fbizappid)"
                + " values ('1', 10001, 'epm_model', ?, 'bgm_workbench', '47150e89000000ac', 'APP1')", f.model);
        assertEquals(1, ReportOpenUtils.checkHasViewItemPermission(f.model, "bgm_workbench", "47150e89000000ac"));
        assertEquals("bgm_workbench", ReportOpenUtils.getOpenReportOnWorkBenchFormParameter("p1", pojo, null, null).getFormId());
    }
}
