/*
 * Checks that prediction settings are kept as one row per model. A second save for the same model
 * returns the same id and overwrites the stored values. A model that was never saved has no
 * settings and is not shown.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.testing.DataStoreTest;

class PredictParamServiceTest extends DataStoreTest {

    @Test
    void aSecondSaveForTheModelUpdatesItsSettings() {
        PredictParamService service = PredictParamService.getInstance();
        // As the later assertions show, the arguments are model, datatype id, version id, sample
        // length, model name, a period string and the show flag.
        Long id = service.save(1L, 11L, 21L, 12, "arima", "month", true);
        assertTrue(service.isShow(1L));

        Long again = service.save(1L, 12L, 22L, 24, "prophet", "year", false);
        assertEquals(id, again);
        // Only one settings row exists after both saves, so the second save updated the first row
        // in place.
        assertEquals(1, QueryServiceHelper.query("eb_predict_param", "id", null).size());
        DynamicObject param = service.query(1L);
        assertEquals(24, param.getInt("samplelen"));
        assertEquals("prophet", param.getString("usemodel"));
        assertEquals(22L, param.getLong("version.id"));
        assertEquals(12L, service.loadSingle(1L).getLong("datatype.id"));
        assertFalse(service.isShow(1L));
    }

    @Test
    void aModelWithoutSettingsIsNotShown() {
        assertNull(PredictParamService.getInstance().query(2L));
        assertFalse(PredictParamService.getInstance().isShow(2L));
    }
}
