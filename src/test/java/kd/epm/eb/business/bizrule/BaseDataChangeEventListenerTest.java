/*
 * Checks that posting model events through EbEventBus clears cached rules, member property
 * lookups, examine results and data locks, and only for the posted model. Each test fills the
 * caches, changes the rows underneath them, and asserts that the stale cached answer holds until
 * the matching event is posted. model() builds an Entity dimension with member E1 carrying region
 * north and one enabled rule set, so a fresh reading gives "1/1".
 */
package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.eventbus.EbEventBus;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;
import kd.epm.eb.testing.ReportFixture;

class BaseDataChangeEventListenerTest extends DataStoreTest {

    private ModelFixture model(String number) {
        ModelFixture f = new ModelFixture(number);
        f.dimension("Entity", 1);
        f.member("Entity", "E1", null);
        long property = DB.genGlobalLongId();
        long value = DB.genGlobalLongId();
        // Rows are inserted by position, so the values must follow each table's column order.
        H2Store.update("insert into t_eb_customproperty values (?, ?, ?, 'region', 'Region')", property, f.model, f.ids.get("Entity"));
        H2Store.update("insert into t_eb_custompropertyvalue values (?, ?, ?, 'north', 'North')", value, f.model, property);
        H2Store.update("insert into t_eb_memberpropertyvalue values (?, ?, ?, ?, ?)", DB.genGlobalLongId(), f.model,
                f.ids.get("Entity:E1"), property, value);
        H2Store.update("insert into t_eb_bizruleset (fid, fmodel, fnumber, fstatus) values (?, ?, 'R1', '1')", DB.genGlobalLongId(), f.model);
        return f;
    }

    /** Rules cached and members in the property range, as a fresh per-thread property cache sees them. */
    private static String cached(ModelFixture f) {
        // Removing first makes getOrCreate build a new per-thread cache, so a cache this thread
        // built in an earlier reading cannot answer.
        MemberPropCacheService.remove();
        MemberPropCache props = MemberPropCacheService.getOrCreate(f.model);
        long north = props.getPropertyValue("Entity", "region!north").getId();
        // The result reads rules/members; "1/1" means one enabled rule set and one member with
        // region north.
        return RuleService.getInstance().getEnableRules(f.model).size() + "/"
                + props.getMembersByPropValues(f.ids.get("Entity"), 0L, north).size();
    }

    @Test
    void aPostedEventClearsTheCachesOfItsModelOnly() {
        ModelFixture one = model("M1");
        ModelFixture two = model("M2");
        // Both models are read before the rows are deleted. Without this, a reading after an event
        // could not show which model's caches were cleared.
        cached(one);
        cached(two);
        H2Store.update("delete from t_eb_bizruleset");
        H2Store.update("delete from t_eb_memberpropertyvalue");

        EbEventBus.post(new MemberChangeEvent(one.model));
        // A member event clears the rules but the property range still gives 1, so member
        // properties survive it.
        assertEquals("0/1", cached(one));
        assertEquals("1/1", cached(two));

        EbEventBus.post(new PropValueChangeEvent(one.model, null));
        // A property event with no dimension id still clears the property range, giving 0/0, while
        // model two keeps 1/1.
        assertEquals("0/0", cached(one));
        assertEquals("1/1", cached(two));

        // A property event also clears the rule count. Model two shows this because its rules were
        // never cleared before.
        EbEventBus.post(new PropValueChangeEvent(two.model, two.ids.get("Entity")));
        assertEquals("0/0", cached(two));
    }

    @Test
    void checksAndDataLocksReadNewRowsAfterAnEvent() {
        ReportFixture f = new ReportFixture();
        SingleExamineCheckRequest request = ExamineServiceImpl.getInstance().buildCheckRequest(f.model, f.assign, ProcessTypeEnum.REPORT,
                List.of(f.report("E01"))).get(0);
        // Taken before any change: two rule results and no data lock, recorded as "2/null".
        String before = ExamineServiceImpl.getInstance().singleCheck(request).getRuleResults().size() + "/"
                + BgmdDataLockService.getInstance().getDataLockCache(f.model, f.bizModel);
        // Disabling the sum rule and adding a lock on E01 change only the rows. The next two reads
        // still give the cached 2 results and no lock.
        H2Store.update("update t_eb_examine set fstatus = '0' where fid = ?", f.sumRule);
        H2Store.update("insert into t_eb_bgmddatalock (fid, fmodelid, fbizmodelid, flockscope) values (?, ?, ?, ?)",
                DB.genGlobalLongId(), f.model, f.bizModel, "{\"Entity\":[\"E01\"]}");
        assertEquals("2/null", before);
        assertEquals(2, ExamineServiceImpl.getInstance().singleCheck(request).getRuleResults().size());
        assertNull(BgmdDataLockService.getInstance().getDataLockCache(f.model, f.bizModel));

        // After a member event, both services read their rows again: one rule result remains and
        // E01 is locked.
        EbEventBus.post(new MemberChangeEvent(f.model));
        assertEquals(1, ExamineServiceImpl.getInstance().singleCheck(request).getRuleResults().size());
        assertTrue(BgmdDataLockService.getInstance().getDataLockCache(f.model, f.bizModel).isDataLock(Map.of("Entity", "E01")));
    }
}
