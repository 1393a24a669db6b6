/*
 * Runs data integration against the in-memory store and checks what lands in the target cube and
 * in the integration log tables. Before each test a fresh "TGT" model is built, with Entity,
 * Account and Metric dimensions and one dataset over them. Schemes and their entry rows are
 * written straight into the tables by scheme(), entry() and memberMap(). A run starts either from
 * DataIntegrationStart with an ExecuteCondition or from the callback entry of
 * DataIntegrationDataService. Results are read back through cube(), log() and details(). Rule
 * cases are captured by registering a RuleCases instance under the rule-case dispatch name, and
 * the regular service is put back in a finally block.
 */
package kd.epm.eb.business.dataintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.bos.exception.KDBizException;
import kd.bos.isc.IscTriggerService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationRuleCase;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.business.dataintegration.service.handler.MemberIndex;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;
import kd.epm.epbs.mservice.RuleExecCaseService;

class DataIntegrationTest extends DataStoreTest {

    /**
     * Rebuilt before every test, so scheme, member and cube data never carry over from one test to
     * the next.
     */
    private ModelFixture target;
    /**
     * Every scheme made by scheme() writes into this dataset.
     */
    private long dataset;
    /**
     * The first test builds its Entity range filter from this id, then expects each captured rule
     * case to carry the same id.
     */
    private long e1Id;

    /** Takes the rule cases in place of the rule-case service. */
    public static class RuleCases {
        /**
         * The list only grows: cases from every call and every scheme collect here, so the first
         * test can see that only the direct scheme's two cases arrived.
         */
        public final List<IntegrationRuleCase> taken = new ArrayList<>();

        /**
         * Records the cases and runs none, so the test can inspect rule-case ids, log ids and
         * filters after the run.
         */
        public void exeIntegrationRuleCase(List<IntegrationRuleCase> ruleCases) {
            taken.addAll(ruleCases);
        }
    }

    @BeforeEach
    void targetModel() {
        target = new ModelFixture("TGT");
        target.dimension("Entity", 1);
        target.dimension("Account", 2);
        target.dimension("Metric", 3);
        e1Id = target.member("Entity", "E1", null);
        target.member("Entity", "E2", null);
        target.member("Account", "A1", null);
        // The Metric datatype attributes drive metricValuesAreConvertedByTheMetricsDataType: a Day
        // value is converted, Note keeps its text and Amount is parsed as a decimal.
        target.member("Metric", "Amount", null, "datatype", "1");
        target.member("Metric", "Qty", null, "datatype", "2");
        target.member("Metric", "Day", null, "datatype", "4");
        target.member("Metric", "Note", null, "datatype", "3");
        // The second argument takes a business model id, as in the ERP tests; here it is 0L.
        dataset = target.dataset("TDS", 0L, "Entity", "Account", "Metric");
    }

    /**
     * Builds an enabled eb_integration record targeting this model and dataset, with the given
     * scheme type, and appends the pairs from more after the base pairs; the disabled-scheme test
     * relies on a later "status", false taking effect over the base value.
     */
    private long scheme(String number, String type, Object... more) {
        Object[] base = {"number", number, "name", number, "status", true, "integrationtype", "1", "scheme", type,
                "model", target.model, "dataset", dataset};
        // copyOf pads the array with nulls up to the full length, and arraycopy then fills the
        // tail; for example 14 base entries plus 2 extra give 16.
        Object[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return save("eb_integration", all).getLong("id");
    }

    /**
     * Inserts one entry row whose fid is the scheme id; columns must name exactly values.length
     * columns, in the same order as values.
     */
    private static void entry(String table, long scheme, String columns, Object... values) {
        Object[] params = new Object[values.length + 2];
        params[0] = DB.genGlobalLongId();
        params[1] = scheme;
        System.arraycopy(values, 0, params, 2, values.length);
        // With 2 values the placeholder list is "?, ?" followed by ", ?, ?", so there are four
        // parameters: entry id, scheme id and the two values.
        H2Store.update("insert into " + table + " (fentryid, fid, " + columns + ") values (?, ?" + ", ?".repeat(values.length) + ")", params);
    }

    /**
     * Pairs are read as source then target and grouped under mapId, which dimmap rows refer to
     * through fmembermapid; an odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private static void memberMap(long mapId, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            save("eb_integration_membmap", "mapid", mapId, "source", pairs[i], "target", pairs[i + 1]);
        }
    }

    /**
     * Always writes to Metric Amount; the value goes through new BigDecimal, so non-numeric text
     * throws before anything is saved.
     */
    private static void cell(long model, long dataset, String value, String entity, String account) {
        BGCell cell = new BGCell(new HashMap<>(Map.of("Entity", entity, "Account", account, "Metric", "Amount")));
        cell.setValue(new BigDecimal(value));
        OlapManager.getInstance().saveList(new SaveRequest(model, dataset, List.of(cell)), new OlapWriteOption());
    }

    /**
     * Reads every cell of the target dataset (the filter map is empty) and keys it
     * "entity,account,metric"; the reader is closed by try-with-resources.
     */
    private Map<String, String> cube() {
        Map<String, String> cells = new TreeMap<>();
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(new QueryRequest(target.model, dataset, new HashMap<>()))) {
            while (reader.hasNext()) {
                BGCell cell = reader.next();
                Map<String, String> m = cell.getMemberMap();
                // The value is compared as text, so a saved 12.5 must come back as "12.5".
                cells.put(m.get("Entity") + "," + m.get("Account") + "," + m.get("Metric"), String.valueOf(cell.getValue()));
            }
        }
        return cells;
    }

    /**
     * Returns status, success count, fail count and message from the scheme's first log row, in
     * select order, which relies on the row map keeping column order; with no log row it returns
     * an empty list, as asserted for the disabled scheme.
     */
    private static List<Object> log(long scheme) {
        List<Map<String, Object>> rows = H2Store.query("select fstatus, fsuccesscount, ffailcount, fmessage from t_eb_integrationlog where fintegrationid = ?", scheme);
        return rows.isEmpty() ? List.of() : new ArrayList<>(rows.get(0).values());
    }

    /**
     * Counts detail rows; the tests expect this to equal the fail count.
     */
    private static int details(long scheme) {
        return H2Store.query("select fid from t_eb_integration_logdet where fintegrationid = ?", scheme).size();
    }

    /**
     * Each call draws a new action id; filters start empty and a test adds its own.
     */
    private ExecuteCondition condition(Long... schemes) {
        ExecuteCondition condition = new ExecuteCondition();
        condition.setModelId(target.model);
        condition.setActionId(DB.genGlobalLongId());
        condition.setTargetSchemeIds(List.of(schemes));
        return condition;
    }

    @Test
    void directAndCallbackSchemesFillTheTargetCubeAndCountTheirRows() {
        ModelFixture source = new ModelFixture("SRC");
        source.dimension("Entity", 1);
        source.dimension("Account", 2);
        source.dimension("Metric", 3);
        long sourceSet = source.dataset("SDS", 0L, "Entity", "Account", "Metric");
        // SE9 gets no member mapping below, so it is the row that fails.
        cell(source.model, sourceSet, "100", "SE1", "SA1");
        cell(source.model, sourceSet, "200", "SE2", "SA1");
        cell(source.model, sourceSet, "300", "SE9", "SA1");
        // Scheme type "2" reads from the source model's dataset; with exeruletype "2" it is the
        // scheme whose rule cases the test expects to be handed on.
        long direct = scheme("DIRECT", "2", "srcmodelid", source.model, "srcdatasetid", sourceSet, "exeruletype", "2");
        // Metric gets no dimmap row, yet the cube still shows Amount, so the source metric number
        // reaches the target as it is.
        memberMap(11L, "SE1", "E1", "SE2", "E2");
        memberMap(12L, "SA1", "A1");
        entry("t_eb_integration_dimmap", direct, "fsource, ftarget, fmembermapid", "Entity", "Entity", 11L);
        entry("t_eb_integration_dimmap", direct, "fsource, ftarget, fmembermapid", "Account", "Account", 12L);
        // The range row puts this scheme's Entity under the condition's filter; SE2 maps to E2,
        // which lies outside it.
        entry("t_eb_integration_range", direct, "fdimnumber", "Entity");
        entry("t_eb_integration_rulecase", direct, "frulecaseid, fcaserangeid, frangeconditionjson", 501L, 601L, "{}");
        // The second case leaves frangeconditionjson unset.
        entry("t_eb_integration_rulecase", direct, "frulecaseid, fcaserangeid", 502L, 602L);
        // Scheme type "1" takes its rows from trigger 900; with srcmetrictype "2", each metmap row
        // turns one source field into one metric cell, so a single row yields Amount 50 and Qty 7.
        long custom = scheme("CUSTOM", "1", "triggerid", 900L, "srcmetrictype", "2");
        // fmembermapid 0L means no member map, so the source text "E2" is used as the target
        // number; the field "org" is read from the row key "forg".
        entry("t_eb_integration_dimmap", custom, "fsource, ftarget, fmembermapid", "org", "Entity", 0L);
        entry("t_eb_integration_dimmap", custom, "fsource, ftarget, fmembermapid", "acct", "Account", 0L);
        entry("t_eb_integration_metmap", custom, "fmetricsource, fmetrictarget", "amount", "Amount");
        entry("t_eb_integration_metmap", custom, "fmetricsource, fmetrictarget", "qty", "Qty");
        IscTriggerService.putSourceRows(900L, List.of(Map.of("forg", "E2", "facct", "A1", "famount", "50", "fqty", "7")));
        ExecuteCondition condition = condition(direct, custom);
        DataIntegrationQuery range = new DataIntegrationQuery();
        range.setDimNumber("Entity");
        DataIntegrationMemberPojo e1 = new DataIntegrationMemberPojo();
        e1.setMemberNumberString("E1");
        e1.setMemberIdLong(e1Id);
        range.getDataIntegrationMemberPojoList().add(e1);
        // The custom scheme has no range row, so this filter does not stop its E2 cells from
        // reaching the cube.
        condition.getFilters().add(range);
        RuleCases ruleCases = new RuleCases();
        DispatchServiceHelper.register("epm", "eb", "RuleExecCaseService", ruleCases);

        try {
            DataIntegrationStart.getInstance(condition).run(false);
        } finally {
            DispatchServiceHelper.register("epm", "eb", "RuleExecCaseService", new RuleExecCaseService());
        }

        // SE2 maps to E2, outside the range: skipped, not failed; SE9 has no mapping: failed and logged
        assertEquals(Map.of("E1,A1,Amount", "100", "E2,A1,Amount", "50", "E2,A1,Qty", "7"), cube());
        assertEquals(List.of("2", 1, 1), log(direct).subList(0, 3));
        assertEquals(1, details(direct));
        // One source row counts as one success even though it wrote two cells.
        assertEquals(List.of("2", 1, 0), log(custom).subList(0, 3));
        // only the direct scheme runs rules: its two cases, each with its log id and the Entity filter
        long logId = (Long) H2Store.query("select fid from t_eb_integrationlog where fintegrationid = ?", direct).get(0).get("fid");
        // Sorted because the order in which cases are captured is not asserted.
        assertEquals(List.of(501L, 502L), ruleCases.taken.stream().map(IntegrationRuleCase::getRuleCaseId).sorted().toList());
        for (IntegrationRuleCase ruleCase : ruleCases.taken) {
            assertEquals(logId, ruleCase.getMainLogId());
            assertEquals(e1Id, ruleCase.getFilterCondition().get("Entity").get(0).getId());
        }
    }

    @Test
    void callbackRowsAreWrittenThroughTheSchemesMetricMapping() {
        // srcmetrictype "1" with srcsinglemetric "amount": the value comes from "famount", and the
        // target metric comes from the "met" column through the Metric dimmap.
        long single = scheme("SINGLE", "1", "triggerid", 901L, "srcmetrictype", "1", "srcsinglemetric", "amount");
        entry("t_eb_integration_dimmap", single, "fsource, ftarget, fmembermapid", "org", "Entity", 0L);
        entry("t_eb_integration_dimmap", single, "fsource, ftarget, fmembermapid", "acct", "Account", 0L);
        entry("t_eb_integration_dimmap", single, "fsource, ftarget, fmembermapid", "met", "Metric", 0L);
        Map<String, Object> callback = new HashMap<>();
        callback.put("triggerId", 901L);
        // The first row's "FORG" key still maps to E1, so source keys match without regard to
        // case; the second row's A9 is no Account member and becomes the failure.
        callback.put("data", List.of(Map.of("FORG", "E1", "facct", "A1", "fmet", "Qty", "famount", "12.5"),
                Map.of("forg", "E2", "facct", "A9", "fmet", "Amount", "famount", "3")));

        // triggerId picks scheme 901 as the one that receives these rows.
        DataIntegrationDataService.getInstance().handleInputData(callback);

        // The famount value 12.5 lands on Qty because the row's fmet names Qty.
        assertEquals(Map.of("E1,A1,Qty", "12.5"), cube());
        assertEquals(List.of("2", 1, 1), log(single).subList(0, 3));
        assertEquals(1, details(single));
    }

    @Test
    void metricValuesAreConvertedByTheMetricsDataType() {
        DataIntegrationDataService service = DataIntegrationDataService.getInstance();
        kd.epm.eb.common.cache.impl.Dimension metric = ModelCacheContext.getOrCreate(target.model).getDimension("Metric");
        List<IKDCell> cells = new ArrayList<>();
        // The argument 2 is the position of the metric number in each member array.
        service.metricSingleMapper(cells, "2024-01-02", new String[]{"E1", "A1", "Day"}, 2, metric, false);
        service.metricSingleMapper(cells, "7", new String[]{"E1", "A1", "Note"}, 2, metric, false);
        service.metricSingleMapper(cells, "1.50", new String[]{"E1", "A1", "Amount"}, 2, metric, false);
        // true marks a non-leaf member, and Amount then adds no cell, leaving three.
        service.metricSingleMapper(cells, "9", new String[]{"E1", "A1", "Amount"}, 2, metric, true);

        assertEquals(3, cells.size(), "a metric without non-leaf storage takes no value for a non-leaf member");
        // The Day text comes back as the Double 45293.0 and not as the original string.
        assertEquals(45293.0, cells.get(0).getValue().getValue());
        assertEquals("7", cells.get(1).getValue().getValue());
        // BigDecimal equality counts scale, so the stored value must keep "1.50"; 1.5 would not
        // match.
        assertEquals(new BigDecimal("1.50"), cells.get(2).getValue().getValue());
        assertThrows(KDBizException.class, () -> service.metricSingleMapper(cells, "x", new String[]{"E1", "A1", "Amount"}, 2, metric, false));
        // A date written with slashes is rejected just as non-numeric text is.
        assertThrows(KDBizException.class, () -> service.metricSingleMapper(cells, "2024/01/02", new String[]{"E1", "A1", "Day"}, 2, metric, false));
    }

    @Test
    void aFailingSchemeIsLoggedAndTheOthersStillRunWhileADisabledOneGetsNoLog() {
        // Scheme type "9" makes the run fail; the test expects status "3" and a message naming
        // BROKEN.
        long broken = scheme("BROKEN", "9");
        // Trigger 902 has no source rows, so the scheme is logged with zero successes and zero
        // failures.
        long empty = scheme("EMPTY", "1", "triggerid", 902L, "srcmetrictype", "2");
        long disabled = scheme("OFF", "1", "status", false, "triggerid", 903L);

        // All three schemes are in one condition, so the later assertions show the run goes on
        // after BROKEN fails.
        DataIntegrationStart.getInstance(condition(broken, empty, disabled)).run(false);

        assertEquals("3", log(broken).get(0));
        assertTrue(String.valueOf(log(broken).get(3)).contains("BROKEN"));
        assertEquals(List.of("2", 0, 0), log(empty).subList(0, 3));
        assertEquals(List.of(), log(disabled));
        // The disabled scheme's trigger is refused, and so is a trigger id that matches no scheme.
        assertThrows(KDBizException.class, () -> DataIntegrationDataService.getInstance().getDataIntegrationId(903L));
        assertThrows(KDBizException.class, () -> DataIntegrationDataService.getInstance().getDataIntegrationId(0L));
    }

    @Test
    void memberIndexKnowsTheAddedKeysAndTheirPrefixes() {
        MemberIndex index = new MemberIndex();
        // checkAndAdd reports whether the key was already present and adds it: false the first
        // time, true the second.
        assertFalse(index.checkAndAdd(new String[]{"E1", "A1", "Amount"}));
        assertTrue(index.checkAndAdd(new String[]{"E1", "A1", "Amount"}));
        // check compares only the first n parts: "E1","A1" matches the added key, while all three
        // parts with Qty do not, and "E2" alone does not.
        assertTrue(index.check(new String[]{"E1", "A1", "Qty"}, 2));
        assertFalse(index.check(new String[]{"E1", "A1", "Qty"}, 3));
        assertFalse(index.check(new String[]{"E2", "A1", "Amount"}, 1));
    }
}
