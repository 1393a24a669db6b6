/*
 * Tests how member export picks up fields from an extension registered through PluginProxyHelper.
 * The helper registers a service under a point name and returns a proxy for it. addExtHeaderList
 * adds the service's fields as headers, addExtFieldData reads the stored values for each row and
 * passes them through the service, and setCellValue writes them into a POI row. A field that the
 * member entity does not have is refused with KDBizException.
 */
package kd.epm.eb.business.sdk.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

import kd.bos.db.H2Store;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.testing.DataStoreTest;
import kd.sdk.epm.eb.ext.IEbMemberExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;
import kd.sdk.epm.eb.pojo.EbSdkHeader;

class EbMemberBusinessSdkHelperTest extends DataStoreTest {

    /**
     * The service offers one field named by the caller and renders each value as the member
     * number, a colon and the stored value; each test uses its own point name.
     */
    private static PluginProxyHelper<IEbMemberExtService> extension(String point, String field) {
        PluginProxyHelper.register(point, new IEbMemberExtService() {
            public List<EbSdkHeader> getExtFieldPairList(Long modelId, String modelNumber, String dimNumber) {
                return List.of(new EbSdkHeader(field, "Ext", null));
            }

            public String dbToCellValue(Long modelId, String modelNumber, String dimNumber, Long viewId, String memberNumber, String fieldKey, Object value) {
                return memberNumber + ":" + value;
            }
        });
        return PluginProxyHelper.init(IEbMemberExtService.class, point);
    }

    @Test
    void aRegisteredExtensionAddsItsColumnAndValuesToTheExportedSheet() throws Exception {
        // The member table gets the extension column and one row, 1001 E01, whose stored value is
        // c1.
        H2Store.update("alter table t_eb_structofent add column if not exists fextcode varchar(50)");
        H2Store.update("insert into t_eb_structofent(fid,fnumber,fextcode) values(1001,'E01','c1')");
        PluginProxyHelper<IEbMemberExtService> proxy = extension("TEST_MEMBER_EXT", "extcode");
        Map<String, Header> headers = new LinkedHashMap<>();
        headers.put("0", new Header("number", "Number", null, false));
        EbMemberBusinessSdkHelper.addExtHeaderList(proxy, 1L, "M", "Entity", "epm_entitymembertree", headers);
        // The new header goes under key "1", after the existing "0".
        assertEquals("extcode", headers.get("1").getNumber());

        // The rows are mutable maps so the helper can add extension data to them; id 9 has no
        // stored row.
        List<Map<String, Object>> rows = new ArrayList<>(List.of(new HashMap<>(Map.of("id", 1001L, "number", "E01")),
                new HashMap<>(Map.of("id", 9L, "number", "gone"))));
        EbMemberBusinessSdkHelper.addExtFieldData(proxy, 1L, "M", "Entity", 0L, rows, false, "epm_entitymembertree");
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            Row row = wb.createSheet().createRow(0);
            // Mapping extcode to column 1 writes "E01:c1" into cell 1, which is the value c1 as
            // rendered by the service.
            EbMemberBusinessSdkHelper.setCellValue(rows.get(0), Map.of("extcode", 1), row);
            assertEquals("E01:c1", row.getCell(1).getStringCellValue());
        }
        // The row without a stored member gets no extension list.
        assertNull(rows.get(1).get(EbMemberBusinessSdkHelper.EXT_FIELD_KEY_LIST));
    }

    @Test
    void anExtensionFieldTheMemberEntityLacksIsRefused() {
        PluginProxyHelper<IEbMemberExtService> proxy = extension("TEST_MEMBER_EXT_BAD", "nosuchfield");
        Map<String, Header> headers = new LinkedHashMap<>(Map.of("0", new Header("number", "Number", null, false)));
        assertThrows(KDBizException.class, () -> EbMemberBusinessSdkHelper.addExtHeaderList(proxy, 1L, "M", "Entity", "epm_entitymembertree", headers));
    }
}
