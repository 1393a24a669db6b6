/*
 * Drives the member-permission import through an uploaded sheet and checks the rights it stores
 * for u1 and u2 on an Entity tree E with children E01 and E02. The task reads the model, business
 * model and dimension codes from the first three rows, the titles from the fifth row, and data
 * from the sixth row on. Errors come back keyed by one-based sheet row. Setup makes the importing
 * user, 10, a model administrator.
 */
package kd.epm.eb.business.memberperm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.H2Store;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;
import kd.epm.eb.testing.UploadedSheet;

class MemberPermImportTaskTest extends DataStoreTest {

    /**
     * The last three columns carry the read, write and grant flags, each given as Y, N or blank.
     */
    private static final String[] TITLE = {"用户类型", "用户编码", "用户名称", "维度编码", "维度名称", "成员编码", "成员名称", "数据权限继承", "读取", "写入", "授予"};
    private ModelFixture fixture;
    private long bizModel;

    @BeforeEach
    void model() {
        fixture = new ModelFixture("M1");
        H2Store.update("update t_eb_model set fshownumber = 'M1' where fid = ?", fixture.model);
        fixture.dimension("Entity", 1);
        H2Store.update("update t_eb_dimension set fshortnumber = 'EN' where fid = ?", fixture.ids.get("Entity"));
        fixture.member("Entity", "E", null);
        fixture.member("Entity", "E01", "E");
        fixture.member("Entity", "E02", "E");
        bizModel = fixture.businessModel("BM1");
        H2Store.update("insert into t_sec_user(fid,fnumber) values(10,'admin'),(501,'u1'),(502,'u2')");
        H2Store.update("insert into t_eb_modelperm(fid,fmodelid) values(1,?)", fixture.model);
        H2Store.update("insert into t_eb_modelpermentry(fentryid,fid,fusers) values(11,1,10)");
        // The cached model is dropped after the direct table updates, so later reads see the short
        // number and the permission rows.
        ModelCacheContext.remove(fixture.model);
        RequestContext.get().setCurrUserId(10L);
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, List<String>> importRows(String[]... data) throws Exception {
        // Five fixed rows come before the data, so data row n sits at index 4 + n and is reported
        // as row 5 + n.
        String[][] rows = new String[5 + data.length][];
        rows[0] = new String[]{"体系编码", "M1"};
        rows[1] = new String[]{"业务模型编码", "BM1"};
        rows[2] = new String[]{"授权维度编码", "Entity"};
        rows[3] = new String[0];
        rows[4] = TITLE;
        System.arraycopy(data, 0, rows, 5, data.length);
        MemberPermImportTask task = new MemberPermImportTask();
        task.execute(RequestContext.get(), Map.of("url", UploadedSheet.upload(rows), "modelId", fixture.model, "bizModelId", bizModel,
                "dimNumbers", "Entity", "opType", "DATAPERMIMPORT"));
        return (Map<Integer, List<String>>) task.getCustomData().get("errors");
    }

    /**
     * The current user is switched only for the lookup and set back to 10, so later imports run as
     * the administrator again.
     */
    private Set<Long> readable(long user, boolean includeWritable) {
        RequestContext.get().setCurrUserId(user);
        Set<Long> ids = DimMembPermHelper.getReadPermMembIds("Entity", fixture.model, bizModel, 0L, includeWritable);
        RequestContext.get().setCurrUserId(10L);
        return ids;
    }

    @Test
    void rightsAreSavedAndARowWithoutMemberIsReportedAlone() throws Exception {
        Map<Integer, List<String>> errors = importRows(
                new String[]{"用户", "u1", "", "Entity", "", "E01", "", "", "Y", "Y", ""},
                new String[]{"用户", "u1", "", "Entity", "", "E02", "", "", "Y", "N", ""},
                new String[]{"用户", "u2", "", "Entity", "", "E01", "", "", "Y", "", ""},
                new String[]{"用户", "u2", "", "Entity", "", "", "", "", "Y", "Y", ""});

        // Only the fourth data row, which has no member code, is reported, as row 9. The other
        // three rows are still saved.
        assertEquals(Set.of(9), errors.keySet());
        assertEquals(Set.of(fixture.ids.get("Entity:E01"), fixture.ids.get("Entity:E02")), readable(501, false));
        assertEquals(Set.of(fixture.ids.get("Entity:E01")), readable(502, false));
        // u1 holds two read rows, one per member, even though E01 also carries write.
        assertEquals(2L, ((Number) H2Store.query("select count(*) c from t_eb_dimmembperm where fpermtype = 'read' and fuserid = 501").get(0).get("c")).longValue());
    }

    @Test
    void aSecondImportChangesTheStoredRightInPlace() throws Exception {
        importRows(new String[]{"用户", "u1", "", "Entity", "", "E01", "", "", "Y", "Y", ""});
        // Re-importing the same user and member with read blank and write N keeps a single detail
        // row and leaves u1 with only the read right.
        Map<Integer, List<String>> errors = importRows(new String[]{"用户", "u1", "", "Entity", "", "E01", "", "", "", "N", ""});

        assertEquals(Map.of(), errors);
        assertEquals(1L, ((Number) H2Store.query("select count(*) c from t_eb_membpermdetail").get(0).get("c")).longValue());
        assertEquals(List.of(Map.of("fpermtype", "read")), H2Store.query("select fpermtype from t_eb_dimmembperm where fuserid = 501"));
    }

    @Test
    void aParentsGiveStandsBesideAChildRowThatLeavesGiveBlank() throws Exception {
        Map<Integer, List<String>> errors = importRows(
                new String[]{"用户", "u1", "", "Entity", "", "E", "", "", "Y", "", "Y"},
                new String[]{"用户", "u1", "", "Entity", "", "E01", "", "", "Y", "", ""});

        assertEquals(Map.of(), errors);
        // The parent row's grant is not cleared by the child row's blank grant: E keeps its own
        // stored detail value.
        assertEquals(List.of(Map.of("fpermval", 5)), H2Store.query("select fpermval from t_eb_membpermdetail where fmemberid = ?", fixture.ids.get("Entity:E")));
    }

    @Test
    void writeWithoutReadIsRefused() throws Exception {
        Map<Integer, List<String>> errors = importRows(new String[]{"用户", "u1", "", "Entity", "", "E01", "", "", "N", "Y", ""});

        // Write Y with read N is rejected at row 6, and u1 ends with no readable member even when
        // writable ones are counted.
        assertEquals(Set.of(6), errors.keySet());
        assertEquals(Set.of(), readable(501, true));
    }
}
