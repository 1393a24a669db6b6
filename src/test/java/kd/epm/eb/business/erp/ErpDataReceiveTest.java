/*
 * Receives a sending (child) model's snapshot into a receiving (main) model and drills from a
 * received cell back to the sending report. Setup gives both models the same four dimensions and
 * exchange members, with M_ and C_ prefixes on entities and accounts and Money and M01 unprefixed.
 * Mapping relations link the two datasets, the dimensions, E1 to E3, A1 to A3, Money and M01. It
 * saves child cells of 100, 200 and 300, builds a config that selects Entity "C_E", compresses it
 * into a receiving scheme, and runs the snapshot service with the pre-data from syncPreData. Each
 * test therefore starts with a filled snapshot table, which service.execute then receives.
 */
package kd.epm.eb.business.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.epm.eb.business.erp.datarelquery.ErpRelQueryReportHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportMemberHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportServiceHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportSqlHelper;
import kd.epm.eb.business.erp.dto.datarelquery.EbCstyTenantInfo;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.business.spi.EbErpMcDataReceiveService;
import kd.epm.eb.business.spi.EbErpMcDataReportSnapService;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;

/** A sending (child) model's snapshot received into a receiving (main) model, and the drill back. */
class ErpDataReceiveTest extends DataStoreTest {

    /**
     * Array position is used as each dimension's sequence in both models.
     */
    private static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Metric"};
    private ModelFixture main;
    private ModelFixture child;
    private long mainDataset;
    private McRecSchemeBean scheme;
    /**
     * One instance serves both setup (syncPreData) and the tests (execute, delete).
     */
    private final EbErpMcDataReceiveService service = new EbErpMcDataReceiveService();

    /**
     * Origin is the main side and target the child side, and every row is tied to child.model, so
     * child must already be built.
     */
    private void map(String entity, long originId, String originNumber, long targetId, String targetNumber) {
        H2Store.update("insert into t_eb_erp_mappingrelation (fid, fmodel, fentity, foriginbizid, foriginbiznumber, ftargetbizid,"
                + " ftargetnumber) values (?, ?, ?, ?, ?, ?, ?)", DB.genGlobalLongId(), child.model, entity, originId, originNumber, targetId, targetNumber);
    }

    /**
     * Ids come from the fixtures' "dim:number" keys; a number missing from either fixture gives
     * null, and unboxing it into map's long throws NullPointerException.
     */
    private void mapMember(String dim, String entity, String main, String child) {
        // this.main is needed because the parameter named main hides the field.
        map(entity, this.main.ids.get(dim + ":" + main), main, this.child.ids.get(dim + ":" + child), child);
    }

    /** The sending model's cells E1/A1, E2/A2 and E3/A3 are snapshot and handed on to the receiving scheme. */
    @BeforeEach
    void snapshotHandedOn() {
        main = new ModelFixture("MMODEL");
        child = new ModelFixture("CMODEL");
        long childBizModel = child.businessModel("CBM");
        long mainBizModel = main.businessModel("MBM");
        // Both models get the same dimensions in the same order, so every dimension mapping below
        // pairs like with like.
        for (ModelFixture f : new ModelFixture[]{main, child}) {
            for (int i = 0; i < DIMS.length; i++) {
                f.dimension(DIMS[i], i);
            }
        }
        mainDataset = main.dataset("MDS", mainBizModel, DIMS);
        long childDataset = child.dataset("CDS", childBizModel, DIMS);
        main.exchangeMembers("M_", mainDataset);
        child.exchangeMembers("C_", childDataset);
        map("eb_dataset", mainDataset, "MDS", childDataset, "CDS");
        for (String dim : DIMS) {
            map("epm_dimension", main.ids.get(dim), dim, child.ids.get(dim), dim);
        }
        // All three entities and accounts are mapped here; the first test removes E3 from the main
        // model only afterwards.
        for (String n : new String[]{"1", "2", "3"}) {
            mapMember("Entity", "epm_entitymembertree_Entity", "M_E" + n, "C_E" + n);
            mapMember("Account", "epm_accountmembertree_Account", "M_A" + n, "C_A" + n);
        }
        mapMember("Metric", "epm_metricmembertree_Metric", "Money", "Money");
        mapMember("BudgetPeriod", "epm_periodmembertree_BudgetPeriod", "M01", "M01");
        List<BGCell> cells = new ArrayList<>();
        for (String n : new String[]{"1", "2", "3"}) {
            BGCell cell = new BGCell(new HashMap<>(Map.of("Entity", "C_E" + n, "Account", "C_A" + n, "BudgetPeriod", "M01", "Metric", "Money")));
            // The values are 100, 200 and 300, one on each diagonal pair E1/A1, E2/A2 and E3/A3.
            cell.setValue(Double.valueOf(n + "00"));
            cells.add(cell);
        }
        OlapManager.getInstance().saveList(new SaveRequest(child.model, childDataset, cells), new OlapWriteOption());

        ErpDataReportConfig config = new ErpDataReportConfig();
        config.setChildModelId(child.model);
        config.setChildBizModelId(childBizModel);
        config.setMainModelId(main.model);
        ErpMemberMap entity = new ErpMemberMap();
        entity.setNumber("C_E");
        entity.setScope(40);
        // The same selected-member shape (number and scope 40) is used in ErpDataReportTest.
        config.getSelectedMembers().put("Entity", new ArrayList<>(List.of(entity)));
        ErpDataReportMemberHelper.parseDimensions(config);
        ErpDataReportMemberHelper.parseMembers(config);
        scheme = new McRecSchemeBean(DB.genGlobalLongId(), main.model, mainBizModel);
        // The receiving scheme carries the config in compressed form, as compressConfig produces
        // it.
        scheme.setConfig(ErpDataReportServiceHelper.compressConfig(config));
        scheme.setIscData(true);
        scheme.setSrcBizModelId(childBizModel);
        EbCstyTenantInfo sender = new EbCstyTenantInfo();
        // The sender is the current tenant and account, marked as self.
        sender.setTenantCode(RequestContext.get().getTenantCode());
        sender.setAccountId(RequestContext.get().getAccountId());
        sender.setSelf(true);
        scheme.setTenantBean(sender);
        McRptSchemeBean rptScheme = new McRptSchemeBean(DB.genGlobalLongId(), child.model, childBizModel);
        rptScheme.setDetail(new McRptSchemeExecuteRecordBean(DB.genGlobalLongId()));
        // Linking the report scheme to the receiving scheme's id lets table() find the snapshot by
        // scheme.getId().
        rptScheme.setRecSchemeId(scheme.getId());
        // The pre-data returned by syncPreData is passed to the snapshot run, so the snapshot
        // table is filled before any test starts.
        new EbErpMcDataReportSnapService().execute(rptScheme, service.syncPreData(scheme).getData());
    }

    private String table() {
        return ErpDataReportSqlHelper.getTableName(scheme.getId());
    }

    /** A row whose mapped member is missing from the receiving model fails alone; the others reach the cube. */
    @Test
    void rowsAreCheckedAndTheGoodOnesSaved() {
        // Only the main model loses M_E3; its mapping relation still points to the removed id, so
        // that row must fail while the other two go through.
        H2Store.update("delete from t_eb_structofent where fid = ?", main.ids.get("Entity:M_E3"));
        assertEquals(McRecSchemeStatusEnum.PORTION_RECEIVE, service.execute(scheme).getData());
        assertEquals(3, scheme.getTotalCount());
        assertEquals(1, scheme.getFailCount());
        // Rows that were received carry a single space as their description, and the failed row
        // carries a JSON message with M_E3 as its parameter.
        assertEquals(List.of(Map.of("fmainentity", "M_E1", "fstatus", "1", "fdescription", " "),
                Map.of("fmainentity", "M_E2", "fstatus", "1", "fdescription", " "),
                Map.of("fmainentity", "M_E3", "fstatus", "2", "fdescription",
                        "{\"key\":\"ErpDescription_2\",\"message\":\"编码为: %1 的维度成员不存在。\",\"params\":[\"M_E3\"]}")),
                H2Store.query("select fmainentity, fstatus, fdescription from " + table() + " order by fmainentity"));
        Map<String, Object> values = new HashMap<>();
        // Map.of() reads the whole receiving dataset with no filter.
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(new QueryRequest(main.model, mainDataset, Map.of()))) {
            while (reader.hasNext()) {
                BGCell cell = reader.next();
                values.put(cell.getMemberMap().get("Entity") + "/" + cell.getMemberMap().get("Account"), cell.getValue().toString());
            }
        }
        // E3/A3's 300 is absent, and the doubles saved as 100.0 and 200.0 read back as "100" and
        // "200".
        assertEquals(Map.of("M_E1/M_A1", "100", "M_E2/M_A2", "200"), values);

        service.delete(scheme);
        // The count query still succeeds after delete, so the table remains while its rows are
        // gone.
        assertEquals(0L, H2Store.query("select count(*) n from " + table()).get(0).get("n"));
    }

    /** From a received cell the drill opens the sending model's report on the sending members. */
    @Test
    void drillOpensTheSourceReport() {
        // Receives first so the main cube holds E1/A1 and E2/A2.
        service.execute(scheme);
        // The permission rows below grant access to this same user id, 10001.
        RequestContext.get().setCurrUserId(10001L);
        long mainTemplate = save("eb_templateentity", "model", main.model, "number", "MT").getLong("id");
        long childTemplate = save("eb_templateentity", "model", child.model, "number", "CT").getLong("id");
        // The template mapping lets the drill move from the main template MT to the child template
        // CT.
        map("eb_templateentity", mainTemplate, "MT", childTemplate, "CT");
        long mainReport = save("eb_reportprocess", "model", main.model, "template", mainTemplate, "entity", main.ids.get("Entity:M_E1"),
                "period", main.ids.get("BudgetPeriod:M01")).getLong("id");
        long childReport = save("eb_reportprocess", "model", child.model, "template", childTemplate, "entity", child.ids.get("Entity:C_E1"),
                "period", child.ids.get("BudgetPeriod:M01")).getLong("id");
        // One id serves as the scheme assignment, its scheme id, the quote's task and source
        // fields and the model permission, which ties these rows to each other.
        long assign = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_schemeassign (fid, fschemeid, fmodelid) values (?, ?, ?)", assign, assign, child.model);
        save("eb_reportprocessquote", "model", child.model, "reportprocess", childReport, "processtype", "1", "reportortask", assign,
                "source", assign, "source2", assign, "assigntime", new Date());
        H2Store.update("insert into t_eb_modelperm (fid, fmodelid) values (?, ?)", assign, child.model);
        H2Store.update("insert into t_eb_modelpermentry (fentryid, fid, fusers) values (?, ?, 10001)", DB.genGlobalLongId(), assign);
        H2Store.update("insert into t_meta_bizapp (fid, fnumber) values ('APP1', 'bgmd')");
        // Grants user 10001 the bgm_workbench permission on the child model under the app with
        // number bgmd.
        H2Store.update("insert into t_perm_userpermdetail (fentryid, fuserid, fdimtype, fdimid, fentitytypeid, fpermitemid, fbizappid)"
                + " values ('1', 10001, 'epm_model', ?, 'bgm_workbench', '47150e89000000ac', 'APP1')", child.model);

        FormView view = new FormView();
        view.setFormShowParameter(new FormShowParameter());
        // The template names the main model and dataset and fixes BudgetPeriod M01 and Metric
        // Money as viewpoint members.
        view.getPageCache().put("templateModel", "{\"templateBaseInfo\":{\"modelID\":" + main.model + ",\"datasetID\":" + mainDataset + "},"
                + "\"viewpointmembentry\":[{\"dimension\":{\"number\":\"BudgetPeriod\"},\"member\":{\"number\":\"M01\"}},"
                + "{\"dimension\":{\"number\":\"Metric\"},\"member\":{\"number\":\"Money\"}}]}");
        // Entity M_E1 is the row header at row 1, col 0, and Accounts M_A1 and M_A2 are column
        // headers at cols 1 and 2 of row 0.
        view.getPageCache().put("sheet", "{\"cells\":[" + header(1, 0, "Entity", "M_E1") + "," + header(0, 1, "Account", "M_A1") + ","
                + header(0, 2, "Account", "M_A2") + "]}");
        // B2 is column index 1 and row index 1, so it meets M_E1 and M_A1.
        view.getPageCache().put("spreadSelector", "B2");
        ErpRelQueryReportHelper.erpRelQueryReport(view, mainReport, "1");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bgm_workbench", shown.getFormId());
        assertEquals(childReport, ((Number) shown.getCustomParam("report_processid")).longValue());
        // Every member of the drilled cell is translated to the child numbers through the mapping
        // relations.
        assertEquals(Map.of("Account", "C_A1", "Entity", "C_E1", "Metric", "Money", "BudgetPeriod", "M01"),
                JSON.parseObject((String) shown.getCustomParam("relationGraphMemberMap"), Map.class));

        // E1/A2 holds no received data
        view.getPageCache().put("spreadSelector", "C2");
        assertThrows(KDBizException.class, () -> ErpRelQueryReportHelper.erpRelQueryReport(view, mainReport, "1"));
    }

    /**
     * Builds one sheet-cell JSON by concatenation with no escaping, so dim and number must contain
     * no quotes.
     */
    private static String header(int row, int col, String dim, String number) {
        return "{\"row\":" + row + ",\"col\":" + col + ",\"userObjects\":{\"dimnumber\":\"" + dim + "\",\"number\":\"" + number + "\"}}";
    }
}
