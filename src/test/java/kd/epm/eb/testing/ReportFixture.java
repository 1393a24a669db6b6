/*
 * Builds a full report scenario on top of ModelFixture in a fixed order. First come the
 * dimensions, members and ORG view, then the business model and dataset, then two templates
 * sharing one layout JSON. After those come the scheme with its assignment, three report rows and
 * the cube values saved through OlapManager. The two rules come last, because their formulas embed
 * T01's id. Each step reads ids kept by earlier ones, so the steps cannot be reordered freely.
 */
package kd.epm.eb.testing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * A model with an org view, a template T01 over three accounts, a scheme assignment and reports of two orgs, their cells
 * in the cube (E01 adds up, E02 does not) and two examine rules on T01: X01 "A01 = A02 + A03", X02 "A01 >= A02"; a
 * second template T02 on the same data, with a report of E02 and no rules.
 */
public class ReportFixture extends ModelFixture {
    public final long dataset;
    public final long template;
    public final long template2;
    public final long bizModel;
    public final long scheme;
    public final long assign;
    /**
     * Id of rule X01; X02 is saved too, but its id is not kept.
     */
    public final long sumRule;
    public final long orgView;

    public ReportFixture() {
        super("M1");
        dimension("Entity", 1);
        dimension("Account", 2);
        dimension("BudgetPeriod", 3);
        // E00 is the root of the Entity tree and of the ORG view, with E01 and E02 under it in
        // both.
        member("Entity", "E00", null);
        member("Entity", "E01", "E00");
        member("Entity", "E02", "E00");
        for (String account : List.of("A01", "A02", "A03")) {
            member("Account", account, null);
        }
        member("BudgetPeriod", "FY2024", null);
        orgView = view("Entity", "ORG");
        viewMember("Entity", "ORG", "E00", null);
        viewMember("Entity", "ORG", "E01", "E00");
        viewMember("Entity", "ORG", "E02", "E00");
        bizModel = businessModel("BM");
        dataset = dataset("DS", bizModel, "Entity", "Account", "BudgetPeriod");
        // Template layout JSON: Entity uses the ORG view, whose id is spliced in, and the page
        // holds E00 with scope 40 and FY2024. The rows list A01 to A03.
        String data = "{\"dimemsionViews\":{\"Entity\":" + orgView + "},\"pagemembentry\":[{\"dimension\":{\"number\":\"Entity\"},"
                + "\"members\":[{\"number\":\"E00\",\"scope\":40}]},{\"dimension\":{\"number\":\"BudgetPeriod\"},\"members\":"
                + "[{\"number\":\"FY2024\"}]}],\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":"
                + "{\"number\":\"Account\"},\"members\":[{\"number\":\"A01\"},{\"number\":\"A02\"},{\"number\":\"A03\"}]}]}]}}";
        template = DataStoreTest.save("eb_templateentity", "model", model, "number", "T01", "data", data, "dataset", dataset,
                "bizmodel", bizModel).getLong("id");
        // T02 has the same layout, dataset and business model as T01; only the number differs.
        template2 = DataStoreTest.save("eb_templateentity", "model", model, "number", "T02", "data", data, "dataset", dataset,
                "bizmodel", bizModel).getLong("id");
        scheme = DataStoreTest.save("eb_rptscheme", "model", model, "number", "S01", "name", "S01", "orgview", orgView).getLong("id");
        assign = DataStoreTest.save("eb_schemeassign", "model", model, "scheme", scheme).getLong("id");
        // Reports of T01 for E01 and E02 on FY2024, kept as "report:E01" and "report:E02"; E02
        // also gets a report of T02, kept as "report:T02".
        for (String org : List.of("E01", "E02")) {
            ids.put("report:" + org, DataStoreTest.save("eb_reportprocess", "model", model, "template", template, "entity",
                    ids.get("Entity:" + org), "period", ids.get("BudgetPeriod:FY2024"), "status", "0").getLong("id"));
        }
        ids.put("report:T02", DataStoreTest.save("eb_reportprocess", "model", model, "template", template2, "entity",
                ids.get("Entity:E02"), "period", ids.get("BudgetPeriod:FY2024"), "status", "0").getLong("id"));
        List<BGCell> cells = new ArrayList<>();
        // Values for A01, A02, A03 per org. E01 has 100 = 60 + 40, so X01 holds; E02 has 100
        // against 50 + 40 = 90, so it fails. Both pass X02, as 100 >= 60 and 100 >= 50.
        int[][] values = {{100, 60, 40}, {100, 50, 40}};
        for (int o = 0; o < 2; o++) {
            for (int a = 0; a < 3; a++) {
                // Cells are addressed by member numbers: o gives E01 and E02 and a gives A01 to
                // A03. The coordinates are copied from Map.of into a mutable HashMap.
                BGCell cell = new BGCell(new HashMap<>(Map.of("Entity", "E0" + (o + 1), "Account", "A0" + (a + 1), "BudgetPeriod", "FY2024")));
                cell.setValue(values[o][a]);
                cells.add(cell);
            }
        }
        // All six cells go to the cube in one save request for this model and dataset, with
        // default write options.
        OlapManager.getInstance().saveList(new SaveRequest(model, dataset, cells), new OlapWriteOption());
        sumRule = rule("X01", item("A01") + " = " + item("A02") + " + " + item("A03"));
        rule("X02", item("A01") + " >= " + item("A02"));
    }

    private String item(String account) {
        // Builds a quoted item reference; for a template id of 42 and account A01 it returns
        // "T01|42#Account|A01", quotes included.
        return "\"T01|" + template + "#Account|" + account + "\"";
    }

    private long rule(String number, String formula) {
        return DataStoreTest.save("eb_examine", "model", model, "number", number, "name", number, "status", "1", "formula", formula)
                .getLong("id");
    }

    /**
     * The return type is long, so an org with no kept report, e.g. "E00", unboxes null and throws
     * NullPointerException.
     */
    public long report(String org) {
        return ids.get("report:" + org);
    }
}
