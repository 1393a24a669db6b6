/*
 * Tests fixed-template scope and float-relation lookup, plus the template dimension check. Each
 * test builds a fresh model M1 with ModelFixture, saves cells through OlapManager where data
 * matters, and parses a template from JSON. The float tests then call setDimensionViews,
 * getMemberByTemplateScope and addFloatRelationList on one FixReportUtils, in that order, and
 * inspect the maps these return or fill.
 */
package kd.epm.eb.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class FixReportUtilsTest extends DataStoreTest {

    /**
     * A fixed template on entity E1 whose area floats account A's leaves under the columns V1 and V2: the float rows are the
     * accounts with data in those columns for E1, and each becomes a relation of the area.
     */
    @Test
    void floatingRowsGiveTheMembersInScopeAndTheAreaRelations() {
        ModelFixture f = new ModelFixture("M1");
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.dimension("Version", 3);
        f.member("Entity", "E1", null);
        f.member("Entity", "E2", null);
        f.member("Account", "A", null);
        // A1 to A3 sit under A; B1 is a separate root, so it lies outside the float on A.
        for (String number : new String[]{"A1", "A2", "A3"}) {
            f.member("Account", number, "A");
        }
        f.member("Account", "B1", null);
        for (String number : new String[]{"V1", "V2", "V3"}) {
            f.member("Version", number, null);
        }
        long ds = f.dataset("DS1", f.businessModel("BM1"), "Entity", "Account", "Version");
        List<BGCell> cells = new ArrayList<>();
        // Each row is entity, account and version, with value one. Only E1 rows under V1 or V2
        // should float in: A1 (V1) and A2 (V2). A3 has E1 data only under V3 and its V1 data
        // belongs to E2, and B1 is not under A.
        for (String[] d : new String[][]{{"E1", "A1", "V1"}, {"E1", "A2", "V2"}, {"E1", "A3", "V3"}, {"E2", "A3", "V1"}, {"E1", "B1", "V1"}}) {
            BGCell cell = new BGCell(new HashMap<>(Map.of("Entity", d[0], "Account", d[1], "Version", d[2])));
            cell.setValue(BigDecimal.ONE);
            cells.add(cell);
        }
        OlapManager.getInstance().saveList(new SaveRequest(f.model, ds, cells), new OlapWriteOption());
        // The template fixes Entity to E1 as viewpoint and has one area, A1:C5, with Account on
        // rows and Version on columns, floating at 0 over A with scope 40. Its sheet's header
        // cells at row 0, columns 1 and 2, carry Version V1 and V2, which set the column members.
        FixTemplateModel template = (FixTemplateModel) TemplateModelJSONUtil.parseITemplateModel("{\"templateBaseInfo\":{\"id\":9,\"number\":\"T1\","
                + "\"modelID\":" + f.model + ",\"datasetID\":" + ds + "},\"viewpointmembentry\":[{\"dimension\":{\"number\":\"Entity\"},"
                + "\"member\":{\"number\":\"E1\"}}],\"areaRanges\":[{\"areaRange\":\"A1:C5\",\"rowdims\":[\"Account\"],\"coldims\":[\"Version\"],"
                + "\"floatOnWhere\":0,\"floatInfos\":[{\"partition\":{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
                + "\"members\":[{\"number\":\"A\",\"scope\":40}]}]}}],\"areaSheet\":{\"cells\":["
                + "{\"row\":0,\"col\":1,\"userObjects\":{\"dimnumber\":\"Version\",\"number\":\"V1\"}},"
                + "{\"row\":0,\"col\":2,\"userObjects\":{\"dimnumber\":\"Version\",\"number\":\"V2\"}}]}}]}");
        FixReportUtils utils = new FixReportUtils();
        utils.setDimensionViews(template.getDimemsionViews());

        Map<String, Set<String>> members = utils.getMemberByTemplateScope(template, MemberPropCacheService.getOrCreate(f.model),
                new HashMap<>(), new HashMap<>());
        Map<String, List<ReportRelation>> relations = new HashMap<>();
        // Relations are gathered with E1 as the entity set, matching the viewpoint.
        utils.addFloatRelationList(template, relations, Set.of("E1"));

        // Scope gives each dimension its members: Account from the data in scope, Version from the
        // two header cells, and Entity from the viewpoint.
        assertEquals(Map.of("Account", Set.of("A1", "A2"), "Version", Set.of("V1", "V2"), "Entity", Set.of("E1")), members);
        // Relations are keyed by the area's range text.
        ReportRelation relation = relations.get("A1:C5").get(0);
        assertEquals(List.of("Account"), Arrays.asList(relation.getDimNumbers()));
        // Each float row is one member array over the relation's dimensions, in order: [A1] then
        // [A2].
        assertEquals(List.of("[A1]", "[A2]"), relation.getMemberRelations().stream().map(Arrays::toString).toList());
    }

    /** A float area starting at A1 keeps its rows apart from an area listed before it that starts at A10. */
    @Test
    void floatingRowsGoToTheAreaThatStartsWhereTheyFloat() {
        ModelFixture f = new ModelFixture("M1");
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.dimension("Version", 3);
        f.member("Entity", "E1", null);
        f.member("Account", "A", null);
        f.member("Account", "A1", "A");
        f.member("Version", "V1", null);
        long ds = f.dataset("DS1", f.businessModel("BM1"), "Entity", "Account", "Version");
        BGCell cell = new BGCell(new HashMap<>(Map.of("Entity", "E1", "Account", "A1", "Version", "V1")));
        cell.setValue(BigDecimal.ONE);
        OlapManager.getInstance().saveList(new SaveRequest(f.model, ds, List.of(cell)), new OlapWriteOption());
        // The first area, A10:C12, has floatOnWhere -1 and no dimensions; the second starts at A1
        // and floats at 0, so only the second may take float rows even though the first is listed
        // earlier.
        FixTemplateModel template = (FixTemplateModel) TemplateModelJSONUtil.parseITemplateModel("{\"templateBaseInfo\":{\"id\":9,\"number\":\"T1\","
                + "\"modelID\":" + f.model + ",\"datasetID\":" + ds + "},\"viewpointmembentry\":[{\"dimension\":{\"number\":\"Entity\"},"
                + "\"member\":{\"number\":\"E1\"}}],\"areaRanges\":[{\"areaRange\":\"A10:C12\",\"floatOnWhere\":-1},"
                + "{\"areaRange\":\"A1:C5\",\"rowdims\":[\"Account\"],\"coldims\":[\"Version\"],"
                + "\"floatOnWhere\":0,\"floatInfos\":[{\"partition\":{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
                + "\"members\":[{\"number\":\"A\",\"scope\":40}]}]}}],\"areaSheet\":{\"cells\":["
                + "{\"row\":0,\"col\":1,\"userObjects\":{\"dimnumber\":\"Version\",\"number\":\"V1\"}}]}}]}");
        FixReportUtils utils = new FixReportUtils();
        utils.setDimensionViews(template.getDimemsionViews());
        utils.getMemberByTemplateScope(template, MemberPropCacheService.getOrCreate(f.model), new HashMap<>(), new HashMap<>());
        Map<String, List<ReportRelation>> relations = new HashMap<>();
        utils.addFloatRelationList(template, relations, Set.of("E1"));

        // A relation under A10:C12 would mean the rows had been given to the earlier area.
        assertEquals(Set.of("A1:C5"), relations.keySet());
    }

    /** A dynamic template whose row and column dimensions stand in its partitions uses every dimension of its dataset. */
    @Test
    void aDynamicTemplatesPartitionDimensionsCountAsUsed() {
        ModelFixture f = new ModelFixture("M1");
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.dimension("Version", 3);
        long ds = f.dataset("DS1", f.businessModel("BM1"), "Entity", "Account", "Version");
        // There is no assertion: the test passes when the check does not throw. Entity appears
        // only in the page entries, Account only in the row partition and Version only in the
        // column partition, which covers the three dataset dimensions. Members E1, A1 and V1 are
        // never created, since the check compares dimension numbers alone.
        AbstractReportPlugin.checkDimensionisAll(TemplateModelJSONUtil.parseITemplateModel("{\"templateBaseInfo\":{\"modelID\":" + f.model
                + ",\"datasetID\":" + ds + "},\"viewpointmembentry\":[],\"pagemembentry\":[{\"dimension\":{\"number\":\"Entity\"},"
                + "\"members\":[{\"number\":\"E1\"}]}],\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":"
                + "[{\"dimension\":{\"number\":\"Account\"},\"members\":[{\"number\":\"A1\"}]}]}],\"colPartition\":[{\"rowColDimensionEntries\":"
                + "[{\"dimension\":{\"number\":\"Version\"},\"members\":[{\"number\":\"V1\"}]}]}]}}"));
    }
}
