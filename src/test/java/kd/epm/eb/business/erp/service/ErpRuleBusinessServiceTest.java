/*
 * Tests ErpRuleBusinessService on rules a distribution reaches: which rule numbers a mapping marks
 * as controlled and when modifying or deleting them is refused, and how rules are filtered and
 * checked against the members a scheme sends. Rules are inserted straight into t_eb_bizruleset
 * with an Entity use scope. Member selections are maps of dimension to view id to members, read
 * from a model cache that is rebuilt after the model changes.
 */
package kd.epm.eb.business.erp.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.erp.dto.ErpRuleConsumerPojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class ErpRuleBusinessServiceTest extends DataStoreTest {

    private final ErpRuleBusinessService service = ErpRuleBusinessService.getInstance();

    /**
     * Inserts a rule in the given model whose use scope is a single Entity member with range "10",
     * and returns its fresh id.
     */
    private static long rule(long model, String number, String scopeMember) {
        long id = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_bizruleset (fid, fmodel, fnumber, fusescope) values (?, ?, ?, ?)", id, model, number,
                "[{\"dimensionNumber\":\"Entity\",\"memberList\":[{\"number\":\"" + scopeMember + "\",\"range\":\"10\"}]}]");
        return id;
    }

    @Test
    void onlyRulesADistributionStrategyControlsAreProtected() {
        long model = 700L;
        // Three mapping rows: R1 controlled, R2 with fcontrol '0', R3 controlled but for
        // templates; only R1 is expected back.
        H2Store.update("insert into t_eb_erp_mappingrelation (fid, fmodel, fentity, ftargetnumber, fcontrol) values (1, ?, 'eb_bizruleset', 'R1', '1'),"
                + " (2, ?, 'eb_bizruleset', 'R2', '0'), (3, ?, 'eb_templateentity', 'R3', '1')", model, model, model);
        assertEquals(Set.of("R1"), service.getControlRuleNumberStringSet(model, List.of("R1", "R2", "R3")));

        // The refusal is expected to name R1 alone, since R2 is not controlled.
        KDBizException refused = assertThrows(KDBizException.class, () -> service.checkModifyControlRule(model, List.of("R1", "R2")));
        assertTrue(refused.getMessage().contains("R1") && !refused.getMessage().contains("R2"), refused.getMessage());
        // A 'bizrule' strategy row with fmodify '1' lifts the modify check, while the delete check
        // is still expected to refuse R1.
        H2Store.update("insert into t_epbs_mcstrategy (fid, fmodelid, fnumber, fmodify) values (1, ?, 'bizrule', '1')", model);
        assertDoesNotThrow(() -> service.checkModifyControlRule(model, List.of("R1", "R2")));
        assertThrows(KDBizException.class, () -> service.checkDeleteControlRule(model, List.of("R1")));
        assertDoesNotThrow(() -> service.checkDeleteControlRule(model, List.of("R2")));
    }

    @Test
    void theTemplateBoundFilterKeepsTheRulesWhoseScopeMeetsTheSelectedMembers() {
        ModelFixture f = new ModelFixture("M");
        f.dimension("Entity", 1);
        f.member("Entity", "E01", null);
        f.member("Entity", "E02", null);
        // R1's scope is E01 and R2's is E02, so with E01 selected only R1 is expected to be kept.
        long r1 = rule(f.model, "R1", "E01");
        long r2 = rule(f.model, "R2", "E02");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.model);
        Member e01 = cache.getMember("Entity", 0L, "E01");
        Map<String, Map<Long, Set<Member>>> selected = new HashMap<>();
        selected.put("Entity", Collections.singletonMap(0L, Set.of(e01)));

        Set<Long> kept = service.getFilterTemplateBindRuleIdLongSetFunction(cache, selected, null, new HashMap<>(), new HashMap<>(), null)
                .apply(Set.of(r1, r2));
        assertEquals(Set.of(r1), kept);

        // The model grows: E00, an Account tree, and view V1 placing E01 and E02 under E00.
        f.member("Entity", "E00", null);
        f.dimension("Account", 2);
        f.member("Account", "A", null);
        f.member("Account", "A1", "A");
        f.member("Account", "A2", "A");
        f.view("Entity", "V1");
        f.viewMember("Entity", "V1", "E00", null);
        f.viewMember("Entity", "V1", "E01", "E00");
        f.viewMember("Entity", "V1", "E02", "E00");
        // The cache is dropped and rebuilt so the additions are read; the earlier e01 is still
        // used for its id.
        ModelCacheContext.remove(f.model);
        cache = ModelCacheContext.getOrCreate(f.model);
        long v1 = f.ids.get("Entity@V1");
        selected.put("Entity", Collections.singletonMap(v1, Set.of(cache.getMember("Entity", v1, "E01"))));
        // Account is matched under view 0, the dimension's own tree
        selected.put("Account", Collections.singletonMap(0L, Set.of(cache.getMember("Account", 0L, "A1"))));
        // The formula row names rule r2 by its id string; the consumer records, keyed by that
        // rule, the members the formula uses that the selection lacks.
        ErpRuleConsumerPojo formula = new ErpRuleConsumerPojo();
        RuleManageRowPojo row = new RuleManageRowPojo();
        row.setIdString(String.valueOf(r2));
        formula.setRuleManageRowPojo(row);
        Long e02 = cache.getMember("Entity", 0L, "E02").getId();
        Long e00 = cache.getMember("Entity", 0L, "E00").getId();
        Long a2 = cache.getMember("Account", 0L, "A2").getId();
        // Selected are E01 under V1 and A1; the formula uses E00, E01 and E02 under V1 and A1 and
        // A2, and only E02 and A2 are expected absent, so E00, the parent of E01 in V1, is not
        // reported.
        formula.setFormulaMemberMap(Map.of("Entity", Map.of(v1, Set.of(e00, e01.getId(), e02)),
                "Account", Map.of(0L, Set.of(cache.getMember("Account", 0L, "A1").getId(), a2))));
        Map<Long, Map<String, Map<Long, Set<Long>>>> absent = new HashMap<>();
        service.getFormulaMemberCheckConsumer(cache, selected, absent).accept(formula);
        assertEquals(Map.of(r2, Map.of("Entity", Map.of(v1, Set.of(e02)), "Account", Map.of(0L, Set.of(a2)))), absent);
    }

    private static MemberCondition condition(String number, boolean remove) {
        // A condition on one number with an empty range string, the given remove flag and view 0.
        MemberCondition condition = new MemberCondition();
        condition.setNumber(number);
        condition.setRange("");
        condition.setRemoveBoolean(remove);
        condition.setViewIdLong(0L);
        return condition;
    }

    @Test
    void aConditionWithABlankRangeTakesItsMemberOnly() {
        ModelFixture f = new ModelFixture("M");
        f.dimension("Entity", 1);
        f.member("Entity", "E00", null);
        f.member("Entity", "E01", "E00");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.model);
        MemberCondition removed = condition("E01", true);
        Map<String, Map<Long, Set<Long>>> removeMap = service.getRemoveMemberMap(cache, Map.of("Entity", List.of(removed)));
        // With a blank range only E01 itself is expected in the remove map.
        assertEquals(Map.of("Entity", Map.of(0L, Set.of(f.ids.get("Entity:E01")))), removeMap);
        // Including E00 while removing E01 is still expected to meet a selection of E00; an empty
        // EbBizruleset is passed.
        assertTrue(service.hasIntersection(new EbBizruleset(), cache, Map.of("Entity", List.of(condition("E00", false), removed)), removeMap,
                Map.of("Entity", Map.of(0L, Set.of(cache.getMember("Entity", 0L, "E00"))))));
    }
}
