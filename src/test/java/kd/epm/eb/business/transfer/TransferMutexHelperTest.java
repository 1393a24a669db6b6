/*
 * Tests the save lock kept per model and business type. While a save holds it, the import check
 * for the same pair throws a message naming the holder, and other types still pass. The lock is
 * freed either by releaseSaveLock or when executeWithSaveLock finishes. If another user holds the
 * import page's mutex for the pair, executeWithSaveLock throws and never runs its action.
 */
package kd.epm.eb.business.transfer;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.transfer.core.TransferMutexHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MutexServiceHelper;
import kd.epm.eb.testing.DataStoreTest;

class TransferMutexHelperTest extends DataStoreTest {

    @Test
    void aSaveAndAnImportOfOneModelAndTypeExcludeEachOther() {
        save("bos_user", "id", 41L, "number", "u41", "name", "Saver");
        RequestContext.get().setCurrUserId(41L);
        assertTrue(TransferMutexHelper.acquireSaveLock(501L, "TEMPLATE"));
        KDBizException refused = assertThrows(KDBizException.class, () -> TransferMutexHelper.checkSaveLockBeforeImport(501L, "TEMPLATE"));
        assertTrue(refused.getMessage().contains("Saver"), refused.getMessage());
        // The lock is scoped to the type, so RULE on the same model is unaffected.
        assertDoesNotThrow(() -> TransferMutexHelper.checkSaveLockBeforeImport(501L, "RULE"));
        TransferMutexHelper.releaseSaveLock(501L, "TEMPLATE");
        assertDoesNotThrow(() -> TransferMutexHelper.checkSaveLockBeforeImport(501L, "TEMPLATE"));

        AtomicBoolean saved = new AtomicBoolean();
        // Holds the lock only while the action runs; the check after it shows the lock was
        // released.
        TransferMutexHelper.executeWithSaveLock(501L, "TEMPLATE", () -> saved.set(true));
        assertTrue(saved.get());
        assertDoesNotThrow(() -> TransferMutexHelper.checkSaveLockBeforeImport(501L, "TEMPLATE"));

        RequestContext.get().setCurrUserId(42L);
        // Another user takes the import page's mutex directly, under the key <model>_<type>, here
        // "501_TEMPLATE".
        assertTrue(MutexServiceHelper.request("501_TEMPLATE", "eb_bizimportpage", "mutex"));
        RequestContext.get().setCurrUserId(41L);
        saved.set(false);
        assertThrows(KDBizException.class, () -> TransferMutexHelper.executeWithSaveLock(501L, "TEMPLATE", () -> saved.set(true)));
        // The action was skipped because the lock could not be taken.
        assertFalse(saved.get());
        // Released here so the mutex does not outlive the test.
        MutexServiceHelper.release("501_TEMPLATE", "eb_bizimportpage", "mutex");
    }
}
