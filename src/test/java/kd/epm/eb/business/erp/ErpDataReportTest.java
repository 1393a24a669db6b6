/*
 * Builds the sending side of the ERP report: the config derived from mapping relations, the
 * ordering of dimension views, and the snapshot table of mapped cells. Both models get five
 * dimensions, including a custom Product dimension with short number PR, field dim1 and a PRNone
 * member. Setup maps the datasets, all dimensions, E1, E2, A1, A2 and Money, and leaves E3 and A3
 * unmapped. The snapshot test saves child cells, then runs EbErpMcDataReportSnapService twice with
 * the same compressed config to show that a run replaces the last snapshot, and finally deletes
 * it.
 */
package kd.epm.eb.business.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.erp.datareport.ErpDataReportMemberHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportServiceHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportSqlHelper;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.spi.EbErpMcDataReportSnapService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;

/** A sending (child) model whose members map to a receiving (main) model's members. */
class ErpDataReportTest extends DataStoreTest {

    /**
     * This order is asserted as the config's dimension order.
     */
    private static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Metric", "Product"};
    private ModelFixture child;
    private ModelFixture main;
    private long childBizModel;
    private long childDataset;

    /**
     * Product is given short number PR and field dim1 before PRNone is added; the snapshot column
     * fmaindim1 then carries that member.
     */
    private static ModelFixture model(String prefix) {
        ModelFixture f = new ModelFixture(prefix + "MODEL");
        for (int i = 0; i < DIMS.length; i++) {
            f.dimension(DIMS[i], i);
        }
        H2Store.update("update t_eb_dimension set fshortnumber = 'PR', ffieldmapped = 'dim1' where fid = ?", f.ids.get("Product"));
        f.member("Product", "PRNone", null);
        return f;
    }

    private void map(String entity, long originId, String originNumber, long targetId, String targetNumber) {
        H2Store.update("insert into t_eb_erp_mappingrelation (fid, fmodel, fentity, foriginbizid, foriginbiznumber, ftargetbizid,"
                + " ftargetnumber) values (?, ?, ?, ?, ?, ?, ?)", DB.genGlobalLongId(), child.model, entity, originId, originNumber, targetId, targetNumber);
    }

    /**
     * Both models are built before map is called, since map reads child.model.
     */
    @BeforeEach
    void models() {
        main = model("M");
        child = model("C");
        childBizModel = child.businessModel("CBM");
        childDataset = child.dataset("CDS", childBizModel, DIMS);
        long mainDataset = main.dataset("MDS", main.businessModel("MBM"), DIMS);
        main.exchangeMembers("M_", mainDataset);
        child.exchangeMembers("C_", childDataset);
        map("eb_dataset", mainDataset, "MDS", childDataset, "CDS");
        for (String dim : DIMS) {
            map("epm_dimension", main.ids.get(dim), dim, child.ids.get(dim), dim);
        }
        // E3 and A3 have no mapping
        for (String n : new String[]{"1", "2"}) {
            map("epm_entitymembertree_Entity", main.ids.get("Entity:M_E" + n), "M_E" + n, child.ids.get("Entity:C_E" + n), "C_E" + n);
            map("epm_accountmembertree_Account", main.ids.get("Account:M_A" + n), "M_A" + n, child.ids.get("Account:C_A" + n), "C_A" + n);
        }
        map("epm_metricmembertree_Metric", main.ids.get("Metric:Money"), "Money", child.ids.get("Metric:Money"), "Money");
    }

    private static ErpMemberMap selected(String number) {
        ErpMemberMap member = new ErpMemberMap();
        member.setNumber(number);
        member.setScope(40);
        return member;
    }

    /**
     * Selects Entity "C_E" and Metric "Metric"; the other dimensions come only from the mapping
     * relations.
     */
    private ErpDataReportConfig config() {
        ErpDataReportConfig config = new ErpDataReportConfig();
        config.setChildModelId(child.model);
        config.setChildBizModelId(childBizModel);
        config.setMainModelId(main.model);
        config.getSelectedMembers().put("Entity", new ArrayList<>(List.of(selected("C_E"))));
        config.getSelectedMembers().put("Metric", new ArrayList<>(List.of(selected("Metric"))));
        ErpDataReportMemberHelper.parseDimensions(config);
        ErpDataReportMemberHelper.parseMembers(config);
        return config;
    }

    /**
     * Takes entity, account and value triples with fixed BudgetPeriod, Metric and Product members;
     * a length that is not a multiple of 3 throws ArrayIndexOutOfBoundsException.
     */
    private void saveCells(String... entityAccountValue) {
        List<BGCell> cells = new ArrayList<>();
        for (int i = 0; i < entityAccountValue.length; i += 3) {
            BGCell cell = new BGCell(new HashMap<>(Map.of("Entity", entityAccountValue[i], "Account", entityAccountValue[i + 1],
                    "BudgetPeriod", "M01", "Metric", "Money", "Product", "PRNone")));
            cell.setValue(Double.valueOf(entityAccountValue[i + 2]));
            cells.add(cell);
        }
        OlapManager.getInstance().saveList(new SaveRequest(child.model, childDataset, cells), new OlapWriteOption());
    }

    @Test
    void configFromMappingRelations() {
        ErpDataReportConfig config = config();
        assertEquals(Set.of(childDataset), config.getDatasets().keySet());
        // Comparing with List.of(DIMS) requires getDimensions() to keep insertion order.
        assertEquals(List.of(DIMS), new ArrayList<>(config.getDimensions().keySet()));
        assertEquals(Map.of("C_E1", "M_E1", "C_E2", "M_E2"), config.getMemberNumberMap().get("Entity"));
        assertEquals(Map.of("Money", "Money"), config.getMemberNumberMap().get("Metric"));
        // Accounts are mapped per child dataset and not under getMemberNumberMap like Entity and
        // Metric.
        assertEquals(Map.of(childDataset, Map.of("C_A1", "M_A1", "C_A2", "M_A2")), config.getAccountMap());
        McRptSchemeBean scheme = new McRptSchemeBean(1L, child.model, childBizModel);
        Map<String, Set<String>> leaves = ErpDataReportMemberHelper.parseLeafMembers(scheme, config);
        // BudgetPeriod's leaves are M01 alone, and the accounts are the two mapped child numbers.
        assertEquals(Set.of("M01"), leaves.get("BudgetPeriod"));
        assertEquals(Set.of("C_A1", "C_A2"), leaves.get("Account"));
        // Entity 2 x Metric 1 x BudgetPeriod 2 (FY2024, M01)
        assertEquals(4, ErpDataReportMemberHelper.calcTotalCount(config.getMemberNumberMap()));
        assertEquals("C_E_C_E name(" + kd.epm.eb.common.enums.RangeEnum.ALL.getName() + ")",
                ErpCommonHelper.parseMemberShow(config, "Entity", false, true));
    }

    @Test
    void noDatasetMappingIsRefused() {
        // Removing only the dataset relation is enough for config() to throw.
        H2Store.update("delete from t_eb_erp_mappingrelation where fentity = 'eb_dataset'");
        assertThrows(KDBizException.class, this::config);
    }

    @Test
    void viewsOfTheBusinessModelsViewGroup() {
        // G1 is a sub-group of G, so V2 sits one level below the group linked to Entity.
        long group = save("eb_dimensionview_group", "model", child.model, "number", "G", "dimension", child.ids.get("Entity")).getLong("id");
        long subGroup = save("eb_dimensionview_group", "model", child.model, "number", "G1", "parent", group).getLong("id");
        long first = child.view("Entity", "V1");
        long second = child.view("Entity", "V2");
        H2Store.update("update t_eb_dimensionview set fviewgroupid = ?, fdseq = 2 where fid = ?", group, first);
        H2Store.update("update t_eb_dimensionview set fviewgroupid = ?, fdseq = 1 where fid = ?", subGroup, second);
        long bizModel = child.businessModel("VBM", "Entity", "V1");
        // Both views come back, including the one from the sub-group, ordered by fdseq: V2 (1)
        // before V1 (2).
        assertEquals(List.of(second, first), new ArrayList<>(ErpCommonHelper.getViews(bizModel, "Entity",
                ModelCacheContext.getOrCreate(child.model))));
    }

    @Test
    void snapshotHoldsTheMappedCellsAndReplacesTheLastOne() {
        // E3/A1 fails on its entity and E1/A3 on its account, leaving two snapshot rows.
        saveCells("C_E1", "C_A1", "100", "C_E2", "C_A2", "250.5", "C_E3", "C_A1", "7", "C_E1", "C_A3", "9");
        String preData = ErpDataReportServiceHelper.compressConfig(config());
        McRptSchemeBean scheme = new McRptSchemeBean(1L, child.model, childBizModel);
        McRptSchemeExecuteRecordBean record = new McRptSchemeExecuteRecordBean(DB.genGlobalLongId());
        scheme.setDetail(record);
        EbErpMcDataReportSnapService service = new EbErpMcDataReportSnapService();

        assertEquals(2, service.execute(scheme, preData).getData());
        assertEquals(preData, scheme.getConfig());
        assertEquals(preData, record.getConfig());
        // The snapshot table is named from the record id and not from the scheme id.
        String table = ErpDataReportSqlHelper.getTableName(record.getId());
        // the custom dimension's None member (short number + "None") is kept through the config's JSON
        String rows = "select fvalue, fchildentity, fmainentity, fchildaccount, fmainaccount, fmaindim1 from " + table + " order by fvalue";
        // Ordering by the text fvalue puts "100" before "250.5".
        assertEquals(List.of(Map.of("fvalue", "100", "fchildentity", "C_E1", "fmainentity", "M_E1", "fchildaccount", "C_A1", "fmainaccount", "M_A1", "fmaindim1", "PRNone"),
                Map.of("fvalue", "250.5", "fchildentity", "C_E2", "fmainentity", "M_E2", "fchildaccount", "C_A2", "fmainaccount", "M_A2", "fmaindim1", "PRNone")),
                H2Store.query(rows));

        saveCells("C_E2", "C_A2", "300");
        // The second run still yields two rows, and E2/A2 now holds 300, so the earlier snapshot
        // was replaced and not appended to.
        assertEquals(2, service.execute(scheme, preData).getData());
        assertEquals("300", H2Store.query(rows).get(1).get("fvalue"));

        ErpDataReportSqlHelper.deleteSnapshotRecord(scheme);
        // Deleting the snapshot record drops the table itself.
        assertFalse(DB.exitsTable(BgBaseConstant.epm, table));
    }
}
