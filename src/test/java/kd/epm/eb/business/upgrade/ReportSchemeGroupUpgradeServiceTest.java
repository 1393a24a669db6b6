/*
 * Exercises the report-scheme group upgrade through the entity save helper and the group service's
 * query. The first test seeds models of report types 7, 6 and 1, plus a type-7 model that already
 * owns a group, runs the upgrade twice, and checks which models get a default group and which
 * group their schemes end up in. The second holds the upgrade's distributed lock from the test
 * itself to show that a run meeting a held lock changes nothing.
 */
package kd.epm.eb.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeGroupService;
import kd.epm.eb.testing.DataStoreTest;

class ReportSchemeGroupUpgradeServiceTest extends DataStoreTest {

    /**
     * Reads the group id stored on one scheme, found by its id through a single-row query.
     */
    private static long groupOf(long scheme) {
        return QueryServiceHelper.queryOne("eb_rptscheme", "group", new QFilter("id", "=", scheme).toArray()).getLong("group");
    }

    @Test
    void budgetAndExpenseModelsGetADefaultGroupOnceAndTheirSchemesJoinIt() {
        long budget = save("epm_model", "number", "B", "reporttype", "7").getLong("id");
        long expense = save("epm_model", "number", "E", "reporttype", "6").getLong("id");
        long other = save("epm_model", "number", "O", "reporttype", "1").getLong("id");
        // Model G already has its own group, so the upgrade must not add a default one to it.
        long grouped = save("epm_model", "number", "G", "reporttype", "7").getLong("id");
        long ownGroup = save("eb_rptscheme_group", "number", "mine", "model", grouped, "parent", 0L).getLong("id");
        long scheme = save("eb_rptscheme", "number", "S1", "model", budget).getLong("id");
        long groupedScheme = save("eb_rptscheme", "number", "S2", "model", grouped, "group", ownGroup).getLong("id");

        ReportSchemeGroupUpgradeService.getInstance().upgrade();

        assertEquals("default", ReportSchemeGroupService.queryGroups(budget).get(0).getString("number"));
        assertEquals(1, ReportSchemeGroupService.queryGroups(expense).size());
        assertTrue(ReportSchemeGroupService.queryGroups(other).isEmpty());
        // G still has one group, its own, rather than gaining a default as well.
        assertEquals(1, ReportSchemeGroupService.queryGroups(grouped).size());
        assertEquals(ReportSchemeGroupService.queryGroups(budget).get(0).getLong("id"), groupOf(scheme));
        assertEquals(ownGroup, groupOf(groupedScheme));

        // A model created after the first run gets no group from the second run, and B still has
        // exactly one, so the second upgrade does no work on these models.
        long later = save("epm_model", "number", "L", "reporttype", "7").getLong("id");
        ReportSchemeGroupUpgradeService.getInstance().upgrade();
        assertTrue(ReportSchemeGroupService.queryGroups(later).isEmpty());
        assertEquals(1, ReportSchemeGroupService.queryGroups(budget).size());
    }

    @Test
    void anUpgradeRunningElsewhereLeavesTheModelsAlone() {
        long budget = save("epm_model", "number", "B", "reporttype", "7").getLong("id");
        // Takes the lock name the upgrade uses; while it is held the upgrade creates no groups,
        // and once the try block releases it the next upgrade creates B's group.
        try (DLock other = DLock.create("eb/upgradeRptSchemeGroup/")) {
            assertTrue(other.tryLock());
            ReportSchemeGroupUpgradeService.getInstance().upgrade();
        }
        assertTrue(ReportSchemeGroupService.queryGroups(budget).isEmpty());
        ReportSchemeGroupUpgradeService.getInstance().upgrade();
        assertEquals(1, ReportSchemeGroupService.queryGroups(budget).size());
    }
}
