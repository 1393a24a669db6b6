/*
 * Tests moving budget templates between models. Each test starts with source SRC holding accounts
 * A01 and A02, target TAR holding only A01, and two source templates: T01 on A01 and T02 on A02.
 * Each template has its own catalog, a zh_CN name row and one part. The archive is matched into
 * TAR, where T02 fails on A02, and then imported. Other tests restore an overwritten template from
 * its backup and cascade-delete an imported one. They also check that an unknown business type,
 * and an archive of another type, are refused.
 */
package kd.epm.eb.business.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.transfer.core.ImportHandler;
import kd.epm.eb.business.transfer.core.TransImportContext;
import kd.epm.eb.business.transfer.core.TransferExportService;
import kd.epm.eb.business.transfer.core.TransferImportService;
import kd.epm.eb.business.transfer.rule.RuleImportHandler;
import kd.epm.eb.business.transfer.template.TemplateExportHandler;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class TemplateTransferTest extends DataStoreTest {

    private ModelFixture src;
    private ModelFixture tar;
    private long srcDataset;
    private long t1;
    private long t2;

    /**
     * withCost true adds A02; the target is built without it, so T02 cannot match.
     */
    private static ModelFixture model(String number, boolean withCost) {
        return withCost ? ModelFixture.withAccounts(number, "A01", "A02") : ModelFixture.withAccounts(number, "A01");
    }

    /**
     * Builds template JSON holding the dataset id, Entity E01 as the viewpoint, and one row
     * partition on the given Account member.
     */
    private static String fdata(long dataset, String account) {
        return "{\"templateBaseInfo\":{\"datasetID\":" + dataset + "},\"dimemsionViews\":{},"
                + "\"viewpointmembentry\":[{\"dimension\":{\"number\":\"Entity\"},\"member\":{\"number\":\"E01\"}}],\"pagemembentry\":[],"
                + "\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
                + "\"members\":[{\"number\":\"" + account + "\"}]}],\"metricDimMmebers\":[]}],\"colPartition\":[]}}";
    }

    /**
     * Each template gets a catalog numbered C<number> and a part numbered P<number>, so T01's part
     * is PT01, which the first test looks for in the target.
     */
    private long template(String number, String account) {
        long id = DB.genGlobalLongId();
        long catalog = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_templatecatalog (fid, fmodelid, fnumber, flongnumber) values (?, ?, ?, ?)", catalog, src.model, "C" + number, "C" + number);
        H2Store.update("insert into t_eb_template (fid, fmodelid, fnumber, fdata, fdatasetid, ftemplatetype, ftemplatecatalogid, fcreatetime)"
                + " values (?, ?, ?, ?, ?, '0', ?, ?)", id, src.model, number, fdata(srcDataset, account), srcDataset, catalog, new Timestamp(1L));
        H2Store.update("insert into t_eb_template_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", DB.genGlobalLongId(), id, "Name " + number);
        H2Store.update("insert into t_eb_templatepart (fid, ftemplate, fnumber) values (?, ?, ?)", DB.genGlobalLongId(), id, "P" + number);
        return id;
    }

    @BeforeEach
    void models() {
        RequestContext.get().setCurrUserId(10001L);
        src = model("SRC", true);
        tar = model("TAR", false);
        srcDataset = src.ids.get("DS1");
        t1 = template("T01", "A01");
        t2 = template("T02", "A02");
    }

    /**
     * Exports both templates into one archive and returns its temp-file cache key.
     */
    private String export() {
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", src.model);
        param.put("templateIds", List.of(t1, t2));
        return TransferExportService.getInstance().exportData(src.model, param, new TemplateExportHandler());
    }

    private static InputStream archive(String url) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
    }

    private TransImportContext match(String url, ImportHandler handler) {
        Map<String, Object> param = new HashMap<>();
        param.put("importtype", "1");
        param.put("backup", true);
        // backup true makes the import keep overwritten rows, which restoreFromBackup needs later.
        return TransferImportService.getInstance().matchData(tar.model, param, archive(url), handler);
    }

    private static List<Long> records(long bizImportId) {
        List<Long> ids = new ArrayList<>();
        H2Store.query("select fid from t_eb_bizimport_record where fbizimport = ?", bizImportId).forEach(r -> ids.add((Long) r.get("fid")));
        return ids;
    }

    /**
     * Returns the first column of the first row, or null when the query finds nothing; the query's
     * one parameter is the target model id.
     */
    private Object targetValue(String sql) {
        List<Map<String, Object>> rows = H2Store.query(sql, tar.model);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    @Test
    void templatesGoFromOneModelToAnotherAndAMissingMemberFailsOnlyItsTemplate() throws Exception {
        String url = export();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(archive(url))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.containsAll(List.of("index.dat", "modelMeta.dat", "t_eb_template_data_1.dat")), entries.toString());

        TransImportContext ctx = match(url, ImportHandler.createByBizType("TEMPLATE"));
        // Matching counts one passing template, T01, and one failing template, T02.
        assertEquals(1, ctx.getImportResult().getTotalOkCount());
        assertEquals(1, ctx.getImportResult().getTotalErrorCount());
        assertEquals("维度编码“Account”的成员编码“A02”不存在。", H2Store.query("select m.fmessage from t_eb_bizimport_msg m"
                + " join t_eb_bizimport_record r on r.fid = m.fimportrecordid where r.fnumber = 'T02'").get(0).get("fmessage"));

        // Every record id is passed, but T02 still writes nothing.
        TransferImportService.getInstance().importData(ctx.getBizImportId(), records(ctx.getBizImportId()), ImportHandler.createByBizType("TEMPLATE"));
        assertEquals("T01", targetValue("select fnumber from t_eb_template where fmodelid = ?"));
        assertEquals(1L, ((Number) targetValue("select count(*) from t_eb_template where fmodelid = ?")).longValue());
        assertEquals("PT01", targetValue("select p.fnumber from t_eb_templatepart p join t_eb_template t on t.fid = p.ftemplate where t.fmodelid = ?"));
        // The import as a whole ends with status "2"; the records end with "1" for T01 and "2" for
        // T02.
        assertEquals("2", H2Store.query("select fstatus from t_eb_bizimport").get(0).get("fstatus"));
        assertEquals(List.of(Map.of("fnumber", "T01", "fimportstatus", "1"), Map.of("fnumber", "T02", "fimportstatus", "2")),
                H2Store.query("select fnumber, fimportstatus from t_eb_bizimport_record order by fnumber"));
        // T01's data names E01 and A01, and two member-quote rows are expected in the target.
        assertEquals(2L, ((Number) targetValue("select count(*) from t_eb_memberquote where fmodelid = ?")).longValue());
    }

    @Test
    void anOverwrittenTemplateIsRestoredFromItsBackupAndANewOneIsDeletedWithItsRows() {
        TransImportContext first = match(export(), ImportHandler.createByBizType("TEMPLATE"));
        TransferImportService.getInstance().importData(first.getBizImportId(), records(first.getBizImportId()), ImportHandler.createByBizType("TEMPLATE"));
        // T01's target id after the first import; the restore and the delete below both act on
        // this row.
        long imported = (Long) targetValue("select fid from t_eb_template where fmodelid = ?");
        // fdata as first imported, for comparison after the restore.
        String before = (String) targetValue("select fdata from t_eb_template where fmodelid = ?");

        // Only the source name changes, so the second import overwrites T01's name row and backs
        // up the first version.
        H2Store.update("update t_eb_template_l set fname = 'Renamed' where fid = ?", t1);
        TransImportContext second = match(export(), ImportHandler.createByBizType("TEMPLATE"));
        List<Long> secondRecords = records(second.getBizImportId());
        TransferImportService.getInstance().importData(second.getBizImportId(), secondRecords, ImportHandler.createByBizType("TEMPLATE"));
        assertEquals("Renamed", targetValue("select l.fname from t_eb_template_l l join t_eb_template t on t.fid = l.fid where t.fmodelid = ?"));

        long overwritten = (Long) H2Store.query("select fid from t_eb_bizimport_record where fbizimport = ? and fnumber = 'T01'",
                second.getBizImportId()).get(0).get("fid");
        // Restoring the overwritten T01 record brings back the first name and the same fdata.
        assertTrue(ImportHandler.createByBizType("TEMPLATE").restoreFromBackup(overwritten));
        assertEquals("Name T01", targetValue("select l.fname from t_eb_template_l l join t_eb_template t on t.fid = l.fid where t.fmodelid = ?"));
        assertEquals(before, targetValue("select fdata from t_eb_template where fmodelid = ?"));

        // cascadeDelete removes the template together with its part and name rows, so the three
        // counts must sum to 0.
        ImportHandler.createByBizType("TEMPLATE").cascadeDelete(imported);
        assertEquals(0L, ((Number) H2Store.query("select (select count(*) from t_eb_template where fid = ?) + (select count(*) from t_eb_templatepart"
                + " where ftemplate = ?) + (select count(*) from t_eb_template_l where fid = ?) c", imported, imported, imported).get(0).get("c")).longValue());
    }

    @Test
    void anUnknownBusinessTypeAndAnArchiveOfAnotherTypeAreRefused() {
        // REPORT and TEMPLATE_PART are both refused, but with different exception types.
        assertThrows(IllegalArgumentException.class, () -> ImportHandler.createByBizType("REPORT"));
        assertThrows(KDBizException.class, () -> ImportHandler.createByBizType("TEMPLATE_PART"));

        // A rule handler given a template archive records one global error stating the expected
        // and actual types, and creates no import row.
        TransImportContext ctx = match(export(), new RuleImportHandler());
        assertEquals(List.of("文件业务类型不匹配, 期望: RULE, 实际: TEMPLATE。"), ctx.getImportResult().getGlobalErrors());
        assertTrue(H2Store.query("select fid from t_eb_bizimport").isEmpty());
    }
}
