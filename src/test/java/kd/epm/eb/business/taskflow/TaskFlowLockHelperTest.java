/*
 * Tests the edit lock that TaskFlowLockHelper keys by a flow id and a second id (9 here),
 * switching the current user between calls. The first user to lock a flow holds it. For any other
 * user, lock and unlock return false. For that user, checkIsLock throws a message naming the flow
 * number and the holder, and checkIsLockInPage disables saving, hides the toolbar, caches "false"
 * and adds a tip. The holder's page stays editable, and the holder's unlock clears the lock info.
 */
package kd.epm.eb.business.taskflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.epm.eb.testing.DataStoreTest;

class TaskFlowLockHelperTest extends DataStoreTest {

    /**
     * Every helper call reads the current user from the request context, so each step below must
     * follow the matching call here.
     */
    private static void as(long user) {
        RequestContext.get().setCurrUserId(user);
    }

    @Test
    void onlyTheHolderEditsAndUnlocks() {
        long flow = save("eb_bgmtaskflow", "number", "FLOW-1").getLong("id");
        save("bos_user", "id", 31L, "number", "u31", "name", "Alice");
        as(31L);
        assertTrue(TaskFlowLockHelper.lock(flow, 9L));

        as(32L);
        assertFalse(TaskFlowLockHelper.lock(flow, 9L));
        // getLockInfo reports the holder's id as a string, not as a long.
        assertEquals("31", TaskFlowLockHelper.getLockInfo(flow, 9L).get("userid"));
        KDBizException tip = assertThrows(KDBizException.class, () -> TaskFlowLockHelper.checkIsLock(flow, 9L));
        assertTrue(tip.getMessage().contains("FLOW-1") && tip.getMessage().contains("Alice"), tip.getMessage());

        FormView page = new FormView();
        TaskFlowLockHelper.checkIsLockInPage(flow, 9L, page);
        assertFalse(page.isEnabled("btn_save"));
        assertFalse(page.isVisible("advcontoolbarap"));
        assertEquals("false", page.getPageCache().get("checkIsLockInPage"));
        assertTrue(page.getTips().get(0).contains("Alice"));
        // The non-holder's unlock is refused and leaves the lock in place; the holder's page check
        // below depends on the lock still being there.
        assertFalse(TaskFlowLockHelper.unlock(flow, 9L));

        as(31L);
        FormView own = new FormView();
        TaskFlowLockHelper.checkIsLockInPage(flow, 9L, own);
        assertTrue(own.isEnabled("btn_save"));
        assertTrue(TaskFlowLockHelper.unlock(flow, 9L));
        assertTrue(TaskFlowLockHelper.getLockInfo(flow, 9L).isEmpty());
        // With the lock cleared, checkIsLock returns normally.
        TaskFlowLockHelper.checkIsLock(flow, 9L);
    }

    @Test
    void anUnknownUserIsNamedByItsId() {
        as(33L);
        // Flow 77 has no saved flow row and user 33 has no bos_user row.
        assertTrue(TaskFlowLockHelper.lock(77L, 9L));
        as(34L);
        FormView page = new FormView();
        TaskFlowLockHelper.checkIsLockInPage(77L, 9L, page);
        // With no user row to take a name from, the tip names the holder by its id.
        assertTrue(page.getTips().get(0).contains("33"));
        as(33L);
        assertTrue(TaskFlowLockHelper.unlock(77L, 9L));
    }
}
