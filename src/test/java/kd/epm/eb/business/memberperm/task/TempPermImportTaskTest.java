/*
 * Drives the template-permission import from an uploaded sheet against model M1, which has one
 * Entity member E01, one view group VG1 and template T01. Rows after the title row are checked and
 * saved as template rights. Errors are keyed by one-based sheet row, and only a model
 * administrator may import.
 */
package kd.epm.eb.business.memberperm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.H2Store;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.UploadedSheet;

class TempPermImportTaskTest extends DataStoreTest {

    /**
     * Data sits at sheet rows 4 to 8: a full u1 row, a u2 row with no organisation, a repeat of
     * the u1 row, a row for u3 (who has no user record), and a row for the absent template T99.
     */
    private static final String[][] SHEET = {
            {"体系编码", "M1"}, {},
            {"用户类型", "用户编码", "模板类型", "模板编码", "视图组编码", "组织类型", "组织编码", "组织范围", "是否排除"},
            {"用户", "u1", "预算模板", "T01", "VG1", "成员", "E01", "仅自身", "N"},
            {"用户", "u2", "预算模板", "T01", "", "", "", "自身及所有下级", ""},
            {"用户", "u1", "预算模板", "T01", "VG1", "成员", "E01", "仅自身", ""},
            {"用户", "u3", "预算模板", "T01", "", "", "", "", ""},
            {"用户", "u2", "预算模板", "T99", "", "", "", "", ""}};

    @SuppressWarnings("unchecked")
    private static Map<Integer, List<String>> importSheet(long user, String[][] sheet) throws Exception {
        RequestContext.get().setCurrUserId(user);
        TempPermImportTask task = new TempPermImportTask();
        task.execute(RequestContext.get(), Map.of("url", UploadedSheet.upload(sheet), "modelId", 100L, "opType", "TEMPPERMIMPORT"));
        return (Map<Integer, List<String>>) task.getCustomData().get("errors");
    }

    @BeforeEach
    void model() {
        // User 10 is the only model administrator. Users 501 and 502 exist as u1 and u2 but have
        // no administrator entry.
        H2Store.update("insert into t_sec_user(fid,fnumber) values(10,'admin'),(501,'u1'),(502,'u2')");
        H2Store.update("insert into t_eb_model(fid,fnumber,fshownumber,freporttype) values(100,'M1','M1','7')");
        H2Store.update("insert into t_eb_modelperm(fid,fmodelid) values(1,100)");
        H2Store.update("insert into t_eb_modelpermentry(fentryid,fid,fusers) values(11,1,10)");
        H2Store.update("insert into t_eb_dimension(fid,fmodelid,fnumber,fname) values(200,100,'Entity','Entity')");
        H2Store.update("insert into t_eb_structofent(fid,fmodelid,fdimensionid,fnumber) values(301,100,200,'E01')");
        H2Store.update("insert into t_eb_dimensionview_group(fid,fmodelid,fnumber,fdefaultview) values(600,100,'VG1',601)");
        H2Store.update("insert into t_eb_dimensionview(fid,fmodelid,fdimensionid,fnumber,fviewgroupid) values(601,100,200,'V1',600)");
        H2Store.update("insert into t_eb_viewmember(fid,fmodelid,fdimensionid,fviewid,fmemberid,fnumber) values(701,100,200,601,301,'E01')");
        H2Store.update("insert into t_eb_template(fid,fmodelid,fnumber) values(800,100,'T01')");
    }

    @Test
    void templateRightsAreSavedOnceAndBadRowsAndNonAdminsAreReported() throws Exception {
        // Rows 6, 7 and 8 (the repeat, u3 and T99) are reported, and only the first two data rows
        // are saved.
        assertEquals(List.of(6, 7, 8), List.copyOf(importSheet(10L, SHEET).keySet()));
        List<Map<String, Object>> rows = H2Store.query("select fuserid, fentityid, fviewid, fentity_range, fsign_key from t_eb_templateperm order by fuserid");
        assertEquals(2, rows.size());
        // The sign key joins template 800, user 501, member 301 and view group 600 with '!'. A row
        // without an organisation or view group puts 0 in both of those places.
        assertEquals(Map.of("fuserid", 501L, "fentityid", 301L, "fviewid", 601L, "fentity_range", 10, "fsign_key", "800!501!301!600"), rows.get(0));
        assertEquals("800!502!0!0", rows.get(1).get("fsign_key"));

        // Run as u1, who is not an administrator, the import reports only row 1, the model code
        // row.
        assertEquals(List.of(1), List.copyOf(importSheet(501L, SHEET).keySet()));
    }

    @Test
    void anOrganisationWithoutViewGroupIsReportedAndGrantsNoTemplateRight() throws Exception {
        Map<Integer, List<String>> errors = importSheet(10L, new String[][]{SHEET[0], SHEET[1], SHEET[2],
                {"用户", "u1", "预算模板", "T01", "", "成员", "E01", "仅自身", "N"}});

        // Naming an organisation without a view group is an error at row 4, and no template right
        // is saved.
        assertEquals(List.of(4), List.copyOf(errors.keySet()));
        assertEquals(List.of(), H2Store.query("select fid from t_eb_templateperm"));
    }
}
