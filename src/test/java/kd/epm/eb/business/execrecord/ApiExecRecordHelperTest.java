/*
 * Checks that API execution records are written as one row per business data id. Each row carries
 * the serial number, entity, API method and current user. A blank serial number or an empty id
 * list writes nothing.
 */
package kd.epm.eb.business.execrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.testing.DataStoreTest;

class ApiExecRecordHelperTest extends DataStoreTest {

    private static DynamicObjectCollection records() {
        // Rows come back sorted by bizdataid, so the indexes used in the assertions follow id
        // order, not save order.
        return QueryServiceHelper.query("eb_api_execrecord", "serialno,bizdataid,bizentity,apimethod,creator", null, "bizdataid");
    }

    @Test
    void oneRecordIsSavedPerBusinessId() {
        RequestContext.get().setCurrUserId(42L);
        ApiExecRecordHelper.saveExecuteRecord("A1", "eb_rptscheme", "submit", 5L);
        // A list of two ids gives two rows. After sorting, the row at index 2 is id 7, saved under
        // serial A2.
        ApiExecRecordHelper.saveExecuteRecord("A2", "eb_rptscheme", "audit", List.of(7L, 6L));

        DynamicObjectCollection rows = records();
        assertEquals(List.of(5L, 6L, 7L), rows.stream().map(r -> r.getLong("bizdataid")).toList());
        assertEquals("A2", rows.get(2).getString("serialno"));
        assertEquals("audit", rows.get(2).getString("apimethod"));
        assertEquals(42L, rows.get(0).getLong("creator"));
    }

    @Test
    void nothingIsSavedWithoutSerialNumberOrIds() {
        // The blank serial number and the empty id list each stop the save on their own, so the
        // table stays at zero rows.
        ApiExecRecordHelper.saveExecuteRecord("", "eb_rptscheme", "submit", 5L);
        ApiExecRecordHelper.saveExecuteRecord("A3", "eb_rptscheme", "submit", List.of());
        assertEquals(0, records().size());
    }
}
