/*
 * Tests the helpers behind budget-task and report-scheme selection. The model has periods FY2024,
 * FY2025 and its child FY2025Q1, and organisations A and B. Selectable periods and the merged list
 * draw on open task lists, their process rows and enabled scheme assignments. What a user sees
 * depends on model administration or on read rights to Entity members. The current user is 7
 * throughout.
 */
package kd.epm.eb.business.preprogress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.H2Store;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class BgTaskSchemeHelperTest extends DataStoreTest {

    private ModelFixture f;
    private long p2024;
    private long p2025;
    private long p2025q;
    private long orgA;
    private long orgB;

    @BeforeEach
    void model() {
        RequestContext.get().setCurrUserId(7L);
        f = new ModelFixture("M");
        f.dimension("BudgetPeriod", 1);
        f.dimension("Entity", 2);
        p2024 = f.member("BudgetPeriod", "FY2024", null, "startdate", Timestamp.valueOf("2024-01-01 00:00:00"));
        p2025 = f.member("BudgetPeriod", "FY2025", null, "startdate", Timestamp.valueOf("2025-01-01 00:00:00"));
        p2025q = f.member("BudgetPeriod", "FY2025Q1", "FY2025", "startdate", Timestamp.valueOf("2025-01-01 00:00:00"));
        orgA = f.member("Entity", "A", null);
        orgB = f.member("Entity", "B", null);
    }

    /**
     * Builds a task list for the period, one task with the given closed flag, and one process row
     * per organisation stamped with the given time. The list id is returned because the helpers
     * report rows by list id.
     */
    private long task(long period, String closed, long modified, long... orgs) {
        long list = save("eb_tasklist", "name", "list" + period + closed, "model", f.model, "year", period, "taskprocessshow", "1")
                .getLong("id");
        long task = save("eb_task", "model", f.model, "tasklist", list, "isclosed", closed).getLong("id");
        for (long org : orgs) {
            save("eb_taskprocess", "task", task, "org", org, "modifydate", new Timestamp(modified));
        }
        return list;
    }

    /**
     * Makes user 7 a model administrator through a permission entry. Without it, the task rows
     * depend on Entity read rights, as the organisation test shows.
     */
    private void admin() {
        save("eb_modelperm", "id", 500L, "model", f.model);
        H2Store.update("insert into t_eb_modelpermentry (fentryid, fid, fusers) values (501, 500, 7)");
    }

    @Test
    void periodsComeFromOpenTasksAndEnabledSchemes() {
        task(p2024, "0", 1000L, orgA);
        task(p2025q, "1", 1000L, orgA);
        long scheme = save("eb_rptscheme", "number", "S", "model", f.model, "status", "1", "applyscope", "1").getLong("id");
        save("eb_schemeassign", "scheme", scheme, "model", f.model, "year", p2025, "assigntime", new Timestamp(2000L));
        long disabled = save("eb_rptscheme", "number", "D", "model", f.model, "status", "2").getLong("id");
        save("eb_schemeassign", "scheme", disabled, "model", f.model, "year", p2025q);

        // FY2024 comes from the open task and FY2025 from the enabled scheme. The closed task and
        // the disabled scheme's assignment add nothing.
        Set<Long> periods = BgTaskSchemeHelper.getCanSelectPeriods(f.model);
        assertEquals(Set.of(p2024, p2025), periods);
        // The returned set accepts additions. With FY2025Q1 included, the members come back as
        // long numbers: FY2025, then its child, then FY2024.
        periods.add(p2025q);
        assertEquals(List.of("FY2025", "FY2025!FY2025Q1", "FY2024"), BgTaskSchemeHelper.getMembers(periods,
                ModelCacheContext.getOrCreate(f.model)).stream().map(m -> m.getLongNumber()).toList());
    }

    @Test
    void taskAndSchemeRowsAreMergedNewestFirst() {
        admin();
        long listA = task(p2024, "0", 5000L, orgA, orgB);
        // This second FY2024 list has no process rows and does not appear in the result.
        task(p2024, "0", 9000L);
        long scheme = save("eb_rptscheme", "number", "S", "name", "Scheme", "model", f.model, "status", "1").getLong("id");
        long assign = save("eb_schemeassign", "scheme", scheme, "model", f.model, "year", p2025,
                "assigntime", new Timestamp(7000L)).getLong("id");

        List<Map<String, Object>> rows = BgTaskSchemeHelper.getTaskSchemeList(f.model, null);
        // The assignment at 7000 sorts before the list whose newest process row is at 5000. The
        // list's modify date is taken from its process rows.
        assertEquals(2, rows.size());
        assertEquals(assign, rows.get(0).get("id"));
        assertEquals("eb_schemeassign", rows.get(0).get("tasktype"));
        assertEquals(listA, rows.get(1).get("id"));
        assertEquals(5000L, rows.get(1).get("modifydate"));
        // Each row's unique_key yields its budget period. Filtering on FY2024 leaves only the task
        // list.
        assertEquals(p2024, BgTaskSchemeHelper.getBudgetPeriod(rows.get(1).get("unique_key")));
        assertEquals(p2025, BgTaskSchemeHelper.getBudgetPeriod(rows.get(0).get("unique_key")));
        assertEquals(1, BgTaskSchemeHelper.getTaskSchemeList(f.model, Set.of(p2024)).size());
    }

    @Test
    void tasksOfOrganisationsTheUserCannotReadAreLeftOut() {
        task(p2024, "0", 5000L, orgB);
        long listA = task(p2025, "0", 6000L, orgA);
        // User 7 is not an administrator here and can read only A, so the list whose only process
        // row is for B is dropped.
        save("eb_dimmembperm", "model", f.model, "dimension", f.ids.get("Entity"), "user", 7L, "member", orgA, "permtype", "read");

        List<Map<String, Object>> rows = BgTaskSchemeHelper.getTaskList(f.model, null);
        assertEquals(List.of(listA), rows.stream().map(r -> r.get("id")).toList());
    }

    @Test
    void manyReportsTurnTheMonitorAsynchronous() {
        // Before the threshold parameter exists, model 0 and this model with 10001 report rows
        // both give false.
        H2Store.update("insert into t_eb_reportprocess (fid, fmodel) select x, ? from system_range(1, 10001)", f.model);
        assertFalse(BgTaskMonitoringReportHelper.needAsyncBoolean(0L));
        assertFalse(BgTaskMonitoringReportHelper.needAsyncBoolean(f.model));
        // With the parameter set to 10, a model with 10001 report rows turns the monitor
        // asynchronous.
        save("eb_bgparam", "number", "EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT", "value", "10");
        long other = f.model + 1;
        H2Store.update("insert into t_eb_reportprocess (fid, fmodel) select x + 20000, ? from system_range(1, 10001)", other);
        assertTrue(BgTaskMonitoringReportHelper.needAsyncBoolean(other));
    }
}
