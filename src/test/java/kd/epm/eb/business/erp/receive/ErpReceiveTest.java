/*
 * Runs a distribution end to end. Setup builds a source model with an Account tree, a data type, a
 * dataset and template T1 in a catalog, and snapshots them with the two scheme services. It then
 * creates a sparse target model and stages batch rows in t_eb_receive_data as the receiving side
 * sees them. Tests build a ReceiveSchemeContext for batch 1 and tenant "A", validate and create
 * the received data, and read the target tables back; the last test drives the template-receive
 * grid helpers and saving.
 */
package kd.epm.eb.business.erp.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.business.erp.dis.SchemeDisMemberCreateSnapshotService;
import kd.epm.eb.business.erp.dis.SchemeDisTemplateCreateSnapshotService;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.TemplateTipEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.helper.ErpTemplateHelper;
import kd.epm.eb.business.erp.receive.end.ErpReceiveHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;
import kd.epm.epbs.business.erp.bean.McDisSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

/** A distribution batch received into another model, and the template-receive grid. */
class ErpReceiveTest extends DataStoreTest {

    private ModelFixture src;
    private ModelFixture tgt;
    /**
     * Running fseq for staged batch rows; JUnit builds a new instance per test, so it starts at 0
     * each time and gives the rows their insertion order.
     */
    private int seq;

    @BeforeEach
    void batch() {
        src = new ModelFixture("SRC");
        for (String dim : new String[]{"Account", "DataType", "BudgetPeriod"}) {
            src.dimension(dim, src.ids.size());
        }
        src.member("Account", "Account", null);
        src.member("Account", "A1", "Account");
        // A2 sits under A1 here, so the received tree is expected to be three levels deep.
        src.member("Account", "A2", "A1");
        src.view("Account", "V0");
        // The view id is forced to 0, as the selections below key the view by 0L, and the ids map
        // is kept in step with the table.
        H2Store.update("update t_eb_dimensionview set fid = 0 where fid = ?", src.ids.get("Account@V0"));
        src.ids.put("Account@V0", 0L);
        src.viewMember("Account", "V0", "Account", null);
        src.viewMember("Account", "V0", "A1", "Account");
        src.viewMember("Account", "V0", "A2", "A1");
        src.member("DataType", "DataType", null);
        src.member("DataType", "Budget", "DataType");
        src.member("BudgetPeriod", "BudgetPeriod", null);
        H2Store.update("insert into t_epbs_mcstrategy (fid, fmodelid, fnumber) values (1, ?, 'member')", src.model);
        // Catalog 80 is the source root; template 90 is placed in it and the template snapshot
        // selects both by id.
        H2Store.update("insert into t_eb_templatecatalog (fid, fmodelid, fnumber, fparentid, flongnumber, flevel) values (80, ?, 'root', 0, 'root', 1)", src.model);
        long srcDataset = src.dataset("DS1", 0L);
        // T1's single Account range names A1, the one member sent, so the received template is
        // expected to keep a reference to A1.
        H2Store.update("insert into t_eb_template (fid, fmodelid, fnumber, fdata, ftemplatecatalogid, ftemplatestatus, fdatasetid) values (90, ?, 'T1', ?, 80, 'B', ?)",
                src.model, "{\"templateBaseInfo\":{},\"dimemsionViews\":{},\"viewpointmembentry\":[],\"pagemembentry\":[],\"partitionSetting\":{\"rowPartition\":"
                        + "[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},\"members\":[{\"number\":\"A1\",\"scope\":10}]}],\"metricDimMmebers\":[]}],"
                        + "\"colPartition\":[]}}", srcDataset);
        // One scheme context drives both services: member snapshot first, then template snapshot
        // once the view selection and template and catalog ids are added.
        DisSchemeContext ctx = new DisSchemeContext(new McDisSchemeBean(7L, src.model));
        // Only A1 and Budget are selected; A2 is not, yet the first test expects it in the target
        // as well.
        ctx.setSelectedMemberIds(Map.of("Account", Map.of(0L, List.of(src.ids.get("Account:A1"))),
                "DataType", Map.of(0L, List.of(src.ids.get("DataType:Budget")))));
        new SchemeDisMemberCreateSnapshotService(ctx, new McSnapshotDynamicBuilder(1L), new ArrayList<>()).createBizSnapshot();
        ctx.setSelectedViewMemberMap(Map.of("Account", Map.of(0L, Set.of(ModelCacheContext.getOrCreate(src.model).getMember("Account", 0L, "A1")))));
        ctx.setSelectedTemplateIds(Set.of(90L));
        ctx.setSelectedTemplateCataLogIds(Set.of(80L));
        new SchemeDisTemplateCreateSnapshotService(ctx, new McSnapshotDynamicBuilder(1L), new ArrayList<>()).createBizSnapshot();

        // Target holds only dimension roots, DS1 and its own root catalog 81, so the tests can see
        // members and the template created there.
        tgt = new ModelFixture("TGT");
        for (String dim : new String[]{"Account", "DataType", "BudgetPeriod"}) {
            tgt.dimension(dim, tgt.ids.size());
        }
        tgt.member("Account", "Account", null);
        tgt.member("DataType", "DataType", null);
        tgt.dataset("DS1", 0L);
        H2Store.update("insert into t_eb_templatecatalog (fid, fmodelid, fnumber, fparentid, flongnumber, flevel) values (81, ?, 'root', 0, 'root', 1)", tgt.model);
        // Dimension rows are staged first, then the Account member tree, dataset, catalog and
        // template, and seq keeps that order.
        for (String dim : new String[]{"Account", "DataType"}) {
            receiveData("epm_dimension", src.ids.get(dim), dim);
        }
        // No DataType member tree row is staged here; the first test adds it and the second relies
        // on its absence.
        receiveData("epm_accountmembertree", src.ids.get("Account:Account"), "Account");
        receiveData("eb_dataset", srcDataset, "DS1");
        receiveData("eb_templatecatalog", 80L, "root");
        receiveData("eb_templateentity", 90L, "T1");
    }

    /** A row of the batch as the exchange hands it to the receiving tenant. */
    private void receiveData(String entity, Long originId, String number) {
        // Every row lands in batch 1 for tenant 'A' with fstatus '0', a fresh global id, and a
        // name formed as the number plus " name".
        H2Store.update("insert into t_eb_receive_data (fid, fbatchid, ftenantinfo, fentitynumber, foriginbizid, forigindatanumber,"
                + " forigindataname, fstatus, fseq) values (?, 1, 'A', ?, ?, ?, ?, '0', ?)", DB.genGlobalLongId(), entity, originId, number, number + " name", seq++);
    }

    private ReceiveSchemeContext context() {
        // The notice bean carries 7L, the scheme id used on the sending side, batch 1 and tenant
        // "A" to match the staged rows, and the target model.
        ReceiveSchemeContext context = new ReceiveSchemeContext(new McSchemeNoticeBean(7L, 1L, "A", tgt.model, 0L));
        // Each call builds a new context and runs initOldMapping on it, so the test that receives
        // twice gets a fresh context for each pass.
        ErpCommonHelper.initOldMapping(context);
        return context;
    }

    private List<String> rows(String sql) {
        // Binds the target model as the only parameter and renders each row's values as a list
        // string such as "[A1, Account!A1, 2]"; every query passed in must therefore have exactly
        // one placeholder.
        List<String> rows = new ArrayList<>();
        H2Store.query(sql, tgt.model).forEach(r -> rows.add(String.valueOf(r.values())));
        return rows;
    }

    @Test
    void membersAndTheTemplateAreCreatedInTheReceivingModel() {
        // The DataType tree row completes the batch, so validation is expected to return no
        // message.
        receiveData("epm_datatypemembertree", src.ids.get("DataType:DataType"), "DataType");
        ReceiveSchemeContext context = context();
        assertEquals(List.of(), ErpReceiveHelper.validateReceiveData(context));
        ErpReceiveHelper.createReceiveData(context);
        // Long numbers join numbers from the root with "!"; A2 is expected at level 3 under A1.
        assertEquals(List.of("[A1, Account!A1, 2]", "[A2, Account!A1!A2, 3]"),
                rows("select fnumber, flongnumber, flevel from t_eb_structofaccount where fmodelid = ? and flevel > 1 order by flongnumber"));
        assertEquals(List.of("[Budget, DataType!Budget]"), rows("select fnumber, flongnumber from t_eb_structofdatetype where fmodelid = ? and flevel > 1"));
        // The received template is expected in a catalog numbered "group", not the staged "root".
        assertEquals(List.of("[T1, group]"), rows("select t.fnumber, c.fnumber as fcat from t_eb_template t join t_eb_templatecatalog c on c.fid = t.ftemplatecatalogid where t.fmodelid = ?"));
        // A member-quote row is expected to link A1 to T1, from the template's Account range.
        assertEquals(List.of("[A1, T1]"), rows("select m.fnumber, t.fnumber as ft from t_eb_memberquote q join t_eb_memberquoteentry e on e.fquoteid = q.fid"
                + " join t_eb_template t on t.fid = e.fsourceid join t_eb_structofaccount m on m.fid = q.fmemberid where q.fmodelid = ?"));
    }

    @Test
    void aMemberWhoseParentIsMissingIsRefused() {
        // Without the DataType tree row, one validation message naming Budget is expected, and
        // createReceiveData then leaves Budget out of the target.
        ReceiveSchemeContext context = context();
        List<String> msgs = ErpReceiveHelper.validateReceiveData(context);
        assertEquals(1, msgs.size());
        assertTrue(msgs.get(0).contains("Budget"), msgs.get(0));
        ErpReceiveHelper.createReceiveData(context);
        assertEquals(List.of(), rows("select fnumber from t_eb_structofdatetype where fmodelid = ? and fnumber = 'Budget'"));
    }

    @Test
    void aBatchReceivedTwiceIntoAModelWithViewsUpdatesTheFirstCopy() {
        // The target Account dimension gets view TV holding only its root before the batch is
        // received twice.
        tgt.view("Account", "TV");
        tgt.viewMember("Account", "TV", "Account", null);
        ErpReceiveHelper.createReceiveData(context());
        List<String> first = rows("select fid from t_eb_template where fmodelid = ?");
        ErpReceiveHelper.createReceiveData(context());
        // The second pass is expected to reuse the template's fid rather than insert another.
        assertEquals(first, rows("select fid from t_eb_template where fmodelid = ?"));
        // Counting by number shows the second pass added no duplicate members.
        assertEquals(List.of("[A1, 1]", "[A2, 1]"), rows("select fnumber, count(*) from t_eb_structofaccount where fmodelid = ? and flevel > 1 group by fnumber order by fnumber"));
    }

    @Test
    void theGridShowsReceivedTemplatesAndKeepsTheBatchRows() {
        // The target already holds T1 (id 95) with a zh_CN local name, so the grid row is expected
        // to show that name and tip NEED_MODIFY.
        H2Store.update("insert into t_eb_template (fid, fmodelid, fnumber, ftemplatestatus) values (95, ?, 'T1', 'B')", tgt.model);
        H2Store.update("insert into t_eb_template_l (fpkid, fid, flocaleid, fname) values (96, 95, 'zh_CN', 'local T1')");
        DataModel dataModel = new DataModel(new DynamicObject("eb_templatereceive"));
        // One entry row is prepared for the single staged template row.
        dataModel.batchCreateNewEntryRow("entryentity", 1);
        EntryGrid grid = new EntryGrid();
        // Reads the staged eb_templateentity rows for batch 1 and tenant "A" and fills the grid
        // entry from them against the target model.
        ErpTemplateHelper.fillEntryData(tgt.model, EbReceiveDataService.getInstance().queryEbReceiveDataList(1L, "A", "eb_templateentity", null), dataModel, grid);
        DynamicObject row = dataModel.getEntryRowEntity("entryentity", 0);
        assertEquals(List.of("T1", "local T1", TemplateTipEnum.NEED_MODIFY.getCode()),
                List.of(row.get("origintempnumber"), row.get("localtempname"), row.get("tip")));

        ErpTemplateHelper.changeStyle(grid, TemplateTipEnum.MODIFIED.getCode(), 0);
        // Marking row 0 as MODIFIED is expected to add five cell styles to the grid.
        assertEquals(5, grid.getCellStyles().size());
        row.set("tip", TemplateTipEnum.MODIFIED.getCode());
        // After the tip is set to MODIFIED, saving writes the target number, the tip code and a
        // new status back to the staged batch row.
        ErpTemplateHelper.saveTemplateReceiveDatas(1L, dataModel.getEntryEntity("entryentity"));
        // "? > 0" only consumes the model parameter that rows() always binds; this table is
        // filtered by entity number instead.
        assertEquals(List.of("[T1, 3, 1]"), rows("select ftargetbiznumber, ftips, fstatus from t_eb_receive_data where fentitynumber = 'eb_templateentity' and ? > 0"));
    }
}
