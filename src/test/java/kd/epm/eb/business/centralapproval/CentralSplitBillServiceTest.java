/*
 * Checks that splitting a central approval bill gives one child bill per central scheme. Each
 * child holds the templates whose account that scheme routes to its central organisation, and a
 * child cannot be split again. The fixture builds model M1 with four dimensions and stores two
 * cells of 10 for ORG1. It adds templates T1 and T2, two schemes with their relations, and an
 * approval type with centralsplit on. It saves bill B001 last, so the bill refers to ids already
 * stored.
 */
package kd.epm.eb.business.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class CentralSplitBillServiceTest extends DataStoreTest {

    private DynamicObject bill;

    /** ORG1 reports T1 (account A1) and T2 (account A2); scheme S1 sends A1 to central org C1, scheme S2 sends A2 to C2. */
    @BeforeEach
    void aBillOverTwoCentralSchemes() {
        ModelFixture f = new ModelFixture("M1");
        String[] dims = {"Entity", "Account", "Version", "DataType"};
        for (int i = 0; i < dims.length; i++) {
            // The dimensions get sequences 0 to 3 in array order.
            f.dimension(dims[i], i);
        }
        f.member("Entity", "G", null);
        for (String org : new String[]{"ORG1", "C1", "C2"}) {
            // ORG1, C1 and C2 all sit under parent G, which both schemes use as their budget
            // organisation.
            f.member("Entity", org, "G");
        }
        f.member("Account", "A1", null);
        f.member("Account", "A2", null);
        f.member("Version", "V1", null);
        f.member("DataType", "D1", null);
        long ds = f.dataset("DS1", f.businessModel("BM1"), dims);
        List<BGCell> cells = new ArrayList<>();
        for (String account : new String[]{"A1", "A2"}) {
            BGCell cell = new BGCell(new HashMap<>(Map.of("Entity", "ORG1", "Account", account, "Version", "V1", "DataType", "D1")));
            cell.setValue(BigDecimal.TEN);
            cells.add(cell);
        }
        // Two cells, one for A1 and one for A2, each under ORG1, V1 and D1 with value 10, using
        // the same members the templates pick below.
        OlapManager.getInstance().saveList(new SaveRequest(f.model, ds, cells), new OlapWriteOption());
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
        type.set("centralsplit", "1");
        bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        for (int i = 1; i <= 2; i++) {
            // Template i fixes Entity ORG1, Version V1 and DataType D1 as page members and puts
            // account Ai alone on the rows, with no columns. So T1 covers only A1 and T2 only A2.
            String data = "{\"templateBaseInfo\":{\"modelID\":" + f.model + ",\"datasetID\":" + ds + "},\"pagemembentry\":["
                    + "{\"dimension\":{\"number\":\"Entity\"},\"members\":[{\"number\":\"ORG1\"}]},{\"dimension\":{\"number\":\"Version\"},"
                    + "\"members\":[{\"number\":\"V1\"}]},{\"dimension\":{\"number\":\"DataType\"},\"members\":[{\"number\":\"D1\"}]}],"
                    + "\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
                    + "\"members\":[{\"number\":\"A" + i + "\"}]}]}],\"colPartition\":[]}}";
            long template = save("eb_templateentity", "model", f.model, "number", "T" + i, "dataset", ds, "templatetype", "1", "data", data).getLong("id");
            bill.getDynamicObjectCollection("entryentity").addNew().set("tempid", template);
            // Both schemes use G as budget organisation and view 0; they differ only in the
            // relation saved below.
            long schema = save("eb_centralschema", "number", "S" + i, "budgetorg", f.ids.get("Entity:G"), "budgetorgview", 0L).getLong("id");
            type.getDynamicObjectCollection("centralschemaentry").addNew().set("centralschema", schema);
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("eb_centralrelation");
            relation.set("schema", schema);
            relation.set("centralorg", f.ids.get("Entity:C" + i));
            // The relation routes account Ai to central org Ci, which is what pairs T1 with C1 and
            // T2 with C2 after the split.
            DynamicObject dim = relation.getDynamicObjectCollection("dimentry").addNew();
            dim.set("dimnumber", "Account");
            dim.set("number", "A" + i);
            SaveServiceHelper.save(new DynamicObject[]{relation});
        }
        // The type is saved after the loop, so it holds both scheme entries.
        SaveServiceHelper.save(new DynamicObject[]{type});
        // Head fields are listed as name, value pairs and set two at a time by the loop below;
        // centralbilltype starts at "0".
        Object[] head = {"billno", "B001", "modelid", f.model, "eborgid", f.ids.get("Entity:ORG1"), "orgviewid", 0L, "dim_version",
                f.ids.get("Version:V1"), "dim_datatype", f.ids.get("DataType:D1"), "rptprocesstype", "2", "approvetype", type.getLong("id"),
                "centralbilltype", "0", "auditnode", "N1"};
        for (int i = 0; i < head.length; i += 2) {
            bill.set((String) head[i], head[i + 1]);
        }
        // The bill is saved last, so its entries and approval type point at templates and a type
        // that are already stored.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static DynamicObject load(String billNo) {
        return BusinessDataServiceHelper.loadSingle("eb_approvebill", new QFilter("billno", "=", billNo).toArray());
    }

    @Test
    void aSplitGivesOneChildPerSchemeHoldingItsOrganisationsTemplates() {
        CentralSplitBillService.getInstance().splitBill(load("B001"), null, false);

        Map<String, String> templatesByCentralOrg = new TreeMap<>();
        // Child bill numbers are the parent number plus a three-digit suffix starting at 001.
        for (String billNo : new String[]{"B001-001", "B001-002"}) {
            DynamicObject child = load(billNo);
            assertEquals("2", child.getString("centralbilltype"));
            assertEquals(bill.getPkValue(), child.get("parentbillid"));
            assertEquals(1, child.getDynamicObjectCollection("entryentity_centralschema").size());
            // Each child is keyed by its central org number and mapped to its only template
            // number, so the map pairs C1 with T1 and C2 with T2.
            templatesByCentralOrg.put(BusinessDataServiceHelper.loadSingle(child.get("centralorg"), "epm_entitymembertree").getString("number"),
                    child.getDynamicObjectCollection("entryentity").get(0).getString("tempid.number"));
        }
        assertEquals(Map.of("C1", "T1", "C2", "T2"), templatesByCentralOrg);
        // Exactly three bills exist afterwards, the parent and two children, and the parent's type
        // has moved from "0" to "1".
        assertEquals(3, BusinessDataServiceHelper.load("eb_approvebill", "id", new QFilter[0]).length);
        assertEquals("1", load("B001").getString("centralbilltype"));
    }

    @Test
    void aChildIsNotSplitAgainUnlessMultipleSplitsAreAllowed() {
        CentralSplitBillService.getInstance().splitBill(load("B001"), null, false);

        // Splitting child B001-001 with the last argument false is refused with this message, so
        // repeated splits are not allowed in this call.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> CentralSplitBillService.getInstance().splitBill(load("B001-001"), null, false));
        assertEquals("已拆分过的子单不能再次拆分，请检查主单的工作流启动条件配置。", refused.getMessage());
    }
}
