/*
 * Follows prediction runs from creation to results on a model with E1, E2, A1 and two FY2024
 * months. A record holds one result per target, keyed by a hash of the target's members. The
 * record's status follows its results: it becomes SUCCESS only when every result succeeds, and
 * FAIL once all are finished with any failure. Results also feed cube comparisons, earlier-run
 * lookups and paging. Deleting a scheme's records removes their results.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.forecast.ForecastConstants.Status;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class PredictRecordServiceTest extends DataStoreTest {

    private final PredictRecordService records = PredictRecordService.getInstance();
    private final PredictResultService results = PredictResultService.getInstance();
    private ModelFixture f;
    private long dataset;

    @BeforeEach
    void model() {
        RequestContext.get().setCurrUserId(5L);
        f = new ModelFixture("M");
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.dimension("BudgetPeriod", 3);
        f.member("Entity", "E1", null);
        f.member("Entity", "E2", null);
        f.member("Account", "A1", null);
        f.member("BudgetPeriod", "FY2024", null);
        f.member("BudgetPeriod", "FY2024.M_M01", "FY2024");
        f.member("BudgetPeriod", "FY2024.M_M02", "FY2024");
        dataset = f.dataset("DS", 0L, "Entity", "Account", "BudgetPeriod");
    }

    /**
     * The target number is the JSON of its member map. As the comparison test shows, dataUnit
     * divides the cube values.
     */
    private static PredTarget target(String entity, String dataUnit) {
        PredTarget target = new PredTarget();
        target.setNumber(JSON.toJSONString(Map.of("Entity", entity, "Account", "A1")));
        target.setName(entity);
        target.setDimView("{\"Entity\":0}");
        target.setDataUnit(dataUnit);
        return target;
    }

    /**
     * Every record covers FY2024.M_M01 to FY2024.M_M02 by month with the arima model. Only the
     * scheme id and the targets vary between calls.
     */
    private long create(long scheme, PredTarget... targets) {
        return records.create(f.model, dataset, scheme, null, null, null, "", "target", "factor", "arima",
                "FY2024.M_M01", "FY2024.M_M02", 12, Arrays.asList(targets), false, "none", PredictHelper.PERIOD_MONTH);
    }

    /**
     * Results are addressed by the left part of this hash. It is computed from the dataset's
     * dimensions and the same Entity and Account map that the target number holds.
     */
    private long hash(String entity) {
        return PredictHelper.genDimMemHash(ModelCacheContext.getOrCreate(f.model).getDimensionList(dataset),
                Map.of("Entity", entity, "Account", "A1")).getLeft();
    }

    /**
     * Clearing the calendar first drops the current time of day, so the value is midnight on the
     * first of the month in the default time zone.
     */
    private static long month(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, month - 1, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * The index list holds the two months as epoch milliseconds, which the service maps back to
     * period numbers.
     */
    private static PredModel prediction(Double... data) {
        PredModel model = new PredModel();
        model.setPredIndexList(List.of(month(1), month(2)));
        model.setPredDataList(Arrays.asList(data));
        model.setMae("1");
        model.setMse("2");
        model.setRmse("3");
        model.setR2("0.9");
        return model;
    }

    @Test
    void aRunMovesThroughItsStatesAndEndsWithItsResults() {
        long record = create(9L, target("E1", "1"), target("E2", "1"));
        // Creation writes one result row per target, two here, while the record stays INIT.
        // Nothing is running yet, so hasPredicting gives 0.
        assertEquals(Status.INIT.getValue(), records.load(record).getStatus());
        assertEquals(2, results.queryAllCount(record));
        assertEquals(0L, records.hasPredicting(f.model, 9L, null, null));

        // updatePredict succeeds only on a DOING record, and only once. hasPredicting finds the
        // record for its creator, user 5, and gives 0 for user 6. updateDoing below likewise
        // claims a result only once.
        assertFalse(records.updatePredict(record));
        records.updateStatus(record, Status.DOING);
        assertEquals(record, records.hasPredicting(f.model, 9L, null, null));
        RequestContext.get().setCurrUserId(6L);
        assertEquals(0L, records.hasPredicting(f.model, 9L, null, null));
        RequestContext.get().setCurrUserId(5L);
        assertTrue(records.updatePredict(record));
        assertFalse(records.updatePredict(record));
        assertTrue(records.isPredict(record));

        assertTrue(results.updateDoing(record, hash("E1"), null));
        assertFalse(results.updateDoing(record, hash("E1"), null));
        results.update(record, hash("E1"), prediction(200d, 100d), Status.SUCCESS, null);
        // With one success and one pending result, the record is not complete. The failure of E2
        // finishes it and sets it to FAIL.
        assertFalse(records.isComplete(record));
        assertTrue(results.updateStatus(record, hash("E2"), "req-2", Status.FAIL, "no sample"));
        assertTrue(records.isComplete(record));
        assertEquals(Status.FAIL.getValue(), records.load(record).getStatus());

        PredModel done = results.queryByDimHash(f.model, record, hash("E1"));
        // The epoch months map back to period numbers and the fixture's names, and the members
        // come back as E1 then A1.
        assertEquals(List.of("FY2024.M_M01", "FY2024.M_M02"), done.getPredIndexNumberList());
        assertEquals(List.of("FY2024.M_M01 name", "FY2024.M_M02 name"), done.getPredIndexNameList());
        assertEquals(List.of("E1", "A1"), done.getMembers());
        // Only E1 succeeded, so one success result is returned.
        assertEquals(1, results.querySuccessResult(record).size());
    }

    @Test
    void aRecordSucceedsOnlyWhenAllItsResultsHave() {
        long record = create(9L, target("E1", "1"), target("E2", "1"));
        results.update(record, hash("E1"), prediction(1d, 2d), Status.SUCCESS, null);
        // After the first of two successes the record is still INIT. The second success makes it
        // SUCCESS.
        assertEquals(Status.INIT.getValue(), records.load(record).getStatus());
        results.update(record, hash("E2"), prediction(1d, 2d), Status.SUCCESS, null);
        assertEquals(Status.SUCCESS.getValue(), records.load(record).getStatus());

        long cancelled = create(9L, target("E1", "1"));
        // A cancelled record counts as complete, and queryPredict finds nothing awaiting
        // prediction for either record.
        records.cancel(cancelled);
        assertTrue(records.isComplete(cancelled));
        assertTrue(results.queryPredict(List.of(record, cancelled)).isEmpty());
    }

    @Test
    void thePredictedSeriesIsComparedWithTheCube() {
        BGCell jan = new BGCell(Map.of("Entity", "E1", "Account", "A1", "BudgetPeriod", "FY2024.M_M01"));
        jan.setValue(new BigDecimal("15000"));
        BGCell other = new BGCell(Map.of("Entity", "E2", "Account", "A1", "BudgetPeriod", "FY2024.M_M02"));
        other.setValue(new BigDecimal("99"));
        // The cube holds 15000 for E1 in M01 and 99 for E2 in M02. E1 has no M02 value.
        OlapManager.getInstance().saveList(new SaveRequest(f.model, dataset, List.of(jan, other)), new OlapWriteOption());

        long record = create(9L, target("E1", "100"));
        results.update(record, hash("E1"), prediction(200d, 100d), Status.SUCCESS, null);
        // With dataUnit 100, M01 shows 15000 / 100 = 150, and the difference 0.2500 matches (200 -
        // 150) / 200. M02 has no E1 cell, so both values are null there, and the 99 belonging to
        // E2 is never read.
        JSONObject diff = records.queryCurrDataAndDiff(record, hash("E1"));
        assertEquals(Arrays.asList("150", null), diff.getJSONArray("currData").toJavaList(String.class));
        assertEquals(Arrays.asList("0.2500", null), diff.getJSONArray("diffData").toJavaList(String.class));
        assertEquals(List.of("200.0", "100.0"), diff.getJSONArray("predData").toJavaList(String.class));
    }

    @Test
    void earlierResultsPagesAndCleanups() {
        long first = create(9L, target("E1", "1"));
        results.update(first, hash("E1"), prediction(1d, 2d), Status.SUCCESS, null);
        // queryPrevData finds nothing while the only run is the current one. After a second run it
        // returns the first run's series, 1 and 2.
        assertNull(records.queryPrevData(f.model, hash("E1"), 9L, null, null));
        long second = create(9L, target("E1", "1"));
        results.update(second, hash("E1"), prediction(3d, 4d), Status.SUCCESS, null);
        assertEquals(List.of(1d, 2d), records.queryPrevData(f.model, hash("E1"), 9L, null, null).getPredDataList());

        List<PredTarget> many = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            many.add(target("E" + i, "1"));
        }
        // 51 targets give two pages: 50 results, then 1.
        long big = create(9L, many.toArray(new PredTarget[0]));
        assertEquals(2, results.getTotalPage(big));
        assertTrue(results.hasNextPage(big, 1));
        assertEquals(50, results.queryRecordResult(f.model, big, 1).size());
        assertEquals(1, results.queryRecordResult(f.model, big, 2).size());

        long otherScheme = create(8L, target("E1", "1"));
        // Deleting scheme 9's records removes the first record and the results of the 51-target
        // record. The scheme 8 record keeps its result.
        records.deleteSchemeRecord(f.model, 9L);
        assertNull(records.load(first));
        assertEquals(0, results.queryAllCount(big));
        assertEquals(1, results.queryAllCount(otherScheme));
    }
}
