/*
 * Checks checkPerm against one stored permission detail. User 501 holds item Q1 for app A1 on
 * eb_templateentity, scoped to model 100. The check passes only for that user and model; another
 * model or another user gets a KDBizException.
 */
package kd.epm.eb.business.permission;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.H2Store;
import kd.bos.exception.KDBizException;
import kd.epm.eb.testing.DataStoreTest;

class EpmPermissionHelperTest extends DataStoreTest {

    @Test
    void aUserHoldingTheRightPassesAndOneWithoutItIsRefused() {
        H2Store.update("insert into t_perm_permitem(fid,fnumber) values('PI1','Q1')");
        H2Store.update("insert into t_perm_userpermdetail(fentryid,fid,fpermitemid,fentitytypeid,fbizappid,fuserid,fdimtype,fdimid)"
                + " values('D1','UP1','PI1','eb_templateentity','A1',501,'epm_model',100)");
        RequestContext.get().setCurrUserId(501L);
        assertDoesNotThrow(() -> EpmPermissionHelper.checkPerm("A1", 100L, "eb_templateentity", "Q1"));
        // Only the model id differs from the granted row here, and that alone is enough to refuse.
        assertThrows(KDBizException.class, () -> EpmPermissionHelper.checkPerm("A1", 200L, "eb_templateentity", "Q1"));
        RequestContext.get().setCurrUserId(502L);
        assertThrows(KDBizException.class, () -> EpmPermissionHelper.checkPerm("A1", 100L, "eb_templateentity", "Q1"));
    }
}
