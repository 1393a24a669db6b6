/*
 * Exercises prediction targets and their factors against a model whose Entity tree is E0, with
 * children E1 and E2, and E11 under E1. Targets and factors are saved with a member-range JSON.
 * Matching, expansion and hashing all read those ranges through the model cache, so the fixture
 * must be built first. Deleting a target also removes its factors. Factors with equal ranges share
 * one dim hash.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class PredictParamTargetServiceTest extends DataStoreTest {

    /**
     * Every save in this class uses this range JSON: E1 with scope 40 and A1 with scope 10.
     * BudgetPeriod has no entry, and later expands to BudgetPeriodNone.
     */
    private static final String CONF = "{\"Entity\":[{\"number\":\"E1\",\"name\":\"E1\",\"scope\":\"40\"}],"
            + "\"Account\":[{\"number\":\"A1\",\"name\":\"A1\",\"scope\":\"10\"}]}";
    private final PredictParamTargetService targets = PredictParamTargetService.getInstance();
    private final PredictParamFactorService factors = PredictParamFactorService.getInstance();
    private ModelFixture f;
    private long dataset;

    @BeforeEach
    void model() {
        f = new ModelFixture("M");
        // The show number set here is what the factor output reports as modelNumber.
        kd.bos.db.H2Store.update("update t_eb_model set fshownumber = 'M-1' where fid = ?", f.model);
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.dimension("BudgetPeriod", 3);
        f.member("Entity", "E0", null);
        f.member("Entity", "E1", "E0");
        f.member("Entity", "E11", "E1");
        f.member("Entity", "E2", "E0");
        f.member("Account", "A1", null);
        f.member("BudgetPeriod", "P1", null);
        dataset = f.dataset("DS", 0L, "Entity", "Account", "BudgetPeriod");
    }

    @Test
    void targetsMatchRowsThroughTheirMemberRanges() {
        // A null id creates a new target. The returned id is also the one queryMemory finds for
        // this model and dataset.
        long target = targets.save(null, f.model, dataset, CONF, "{\"Entity\":0}", "Revenue");
        assertEquals("Revenue", targets.query(target).getString("name"));
        assertEquals(target, targets.queryMemory(f.model, dataset).getLong("id"));

        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.model);
        List<kd.epm.eb.common.cache.impl.Dimension> dims = cache.getDimensionList(dataset);
        // E11 lies under E1, so the first row falls inside the E1 range. E2 does not.
        Map<String, String> inRange = Map.of("Entity", "E11", "Account", "A1", "BudgetPeriod", "P1");
        Map<String, String> outside = Map.of("Entity", "E2", "Account", "A1", "BudgetPeriod", "P1");
        // One matching row is enough for the target id to be returned. With only the outside row,
        // the result is empty.
        assertEquals(Set.of(target), targets.matchParamTarget(f.model, dataset, cache, dims, List.of(inRange, outside)));
        assertTrue(targets.matchParamTarget(f.model, dataset, cache, dims, List.of(outside)).isEmpty());

        long factor = factors.save(null, target, "Price", f.model, dataset, CONF, "{}");
        JSONObject expanded = targets.queryTargetsWithExpandedMembers(f.model, dataset).get(0);
        List<JSONObject> dimsOut = expanded.getJSONArray("dims").toJavaList(JSONObject.class);
        // With the scope given on E1, the expansion holds E1 and its child E11, and neither E0 nor
        // E2.
        assertEquals(List.of("E1", "E11"), dimsOut.get(0).getJSONArray("members").stream()
                .map(m -> ((JSONObject) m).getString("number")).toList());
        assertEquals("BudgetPeriodNone", dimsOut.get(2).getJSONArray("members").getJSONObject(0).getString("number"));
        JSONObject factorOut = expanded.getJSONArray("factors").getJSONObject(0);
        assertEquals(factor, factorOut.getLong("id"));
        assertEquals("M-1", factorOut.getString("modelNumber"));
        assertEquals("DS", factorOut.getString("datasetNumber"));

        // Delete removes the target, after which query throws, and it removes the target's factors
        // as well.
        targets.delete(target);
        assertThrows(KDBizException.class, () -> targets.query(target));
        assertTrue(factors.queryByTarget(target).isEmpty());
    }

    @Test
    void factorsWithTheSameMembersAreFoundByTheirHash() {
        long target = targets.save(null, f.model, dataset, CONF, "{}", "Revenue");
        long first = factors.save(null, target, "Price", f.model, dataset, CONF, "{}");
        // The hash is computed from the range JSON and equals the dimhash stored with the first
        // factor. Changing E1 to E2 gives a different hash.
        long hash = factors.calcDimHashId(f.model, dataset, CONF);
        assertEquals(hash, QueryServiceHelper.queryOne("eb_predict_param_factor", "dimhash",
                new QFilter("id", "=", first).toArray()).getLong("dimhash"));
        assertNotEquals(hash, factors.calcDimHashId(f.model, dataset, CONF.replace("E1", "E2")));

        // With no id to skip, the saved factor is found as a duplicate by its hash. Passing its
        // own id excludes it, so nothing is found.
        assertEquals(first, factors.checkSameDimHashId(null, target, dataset, hash).getLong("id"));
        assertNull(factors.checkSameDimHashId(first, target, dataset, hash));
        assertEquals("Price", factors.queryFactor(first).getName());
        assertNotNull(factors.queryMemory(f.model, dataset));

        JSONObject expanded = factors.queryFactorsWithExpandedMembers(f.model, dataset).get(0);
        Map<?, ?> combination = (Map<?, ?>) expanded.getJSONArray("factors").get(0);
        // Each combination maps a dimension number to the list of its expanded member numbers.
        assertEquals(List.of("E1", "E11"), combination.get("Entity"));
        assertEquals(List.of("BudgetPeriodNone"), combination.get("BudgetPeriod"));

        factors.delete(List.of(first));
        assertThrows(KDBizException.class, () -> factors.query(first));
    }
}
