/*
 * Round-trips rules, rule batches and examine schemes through the transfer services. Each test
 * builds a source model SRC with accounts A01, A02 and A09, and a target TAR without A09. It then
 * inserts rows straight into the store, exports them to a temp-file archive, matches the archive
 * into the target and imports it. Matching writes one import record per exported item, plus
 * messages for items whose members are missing. Importing writes only the passing records,
 * overwrites a changed one in place while keeping a backup, and restoreFromBackup writes that
 * backup back. The steps must run in order: export, matchData, then importData.
 */
package kd.epm.eb.business.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.epm.eb.business.transfer.core.ExportHandler;
import kd.epm.eb.business.transfer.core.ImportHandler;
import kd.epm.eb.business.transfer.core.TransImportContext;
import kd.epm.eb.business.transfer.core.TransferExportService;
import kd.epm.eb.business.transfer.core.TransferImportService;
import kd.epm.eb.business.transfer.examine.ExamineExportHandler;
import kd.epm.eb.business.transfer.rule.RuleExportHandler;
import kd.epm.eb.business.transfer.rulebatch.RuleBatchExportHandler;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

/** Rules, rule batches and examine schemes exported from one model and imported into another with the same dimensions. */
class RuleAndExamineTransferTest extends DataStoreTest {

    /**
     * Source model; ids maps the fixture's keys, such as BM1, DS1 and Entity:E01, to generated
     * ids.
     */
    private ModelFixture src;
    /**
     * Target model, built without A09, so anything naming A09 fails to match.
     */
    private ModelFixture tar;

    @BeforeEach
    void models() {
        // All steps run as user 10001.
        RequestContext.get().setCurrUserId(10001L);
        src = ModelFixture.withAccounts("SRC", "A01", "A02", "A09");
        tar = ModelFixture.withAccounts("TAR", "A01", "A02");
    }

    /** A rule "[left] = [A01] + Sum([A02])": three formula items and one function row. */
    private long rule(String number, String left) {
        // The formula string names its members only through the keys formult`1 to formult`3. The
        // member numbers live in the formula-item rows inserted below, and the display string
        // shows them in brackets.
        long id = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_bizruleset (fid, fmodel, fnumber, fname, fbizctrlrangeid, fruleview, fformulastring, fformulashow,"
                + " fexecuterange) values (?, ?, ?, ?, ?, '{}', 'formult`1=formult`2+Sum(formult`3)', ?, 'LEAF')",
                id, src.model, number, "Rule " + number, src.ids.get("BM1"), "[" + left + "]=[A01]+Sum([A02])");
        // Item i takes key formult`(i+1) and account accounts[i], and only the first item, the
        // left side, gets fisleft "1". For rule("R2", "A09") the items are A09, A01 and A02, so
        // only the left side is missing in the target.
        String[] accounts = {left, "A01", "A02"};
        for (int i = 0; i < 3; i++) {
            H2Store.update("insert into t_eb_bizruleformulaacc (fpkid, fruleid, fmemberkey, fdimenstionjsonfix, fisleft) values (?, ?, ?, ?, ?)",
                    DB.genGlobalLongId(), id, "formult`" + (i + 1), "[{\"dimNumber\":\"Account\",\"number\":\"" + accounts[i]
                            + "\"},{\"dimNumber\":\"Entity\",\"number\":\"E01\"}]", i == 0 ? "1" : "0");
        }
        // The single function row ties fun`1 to a Sum over Account A02, which exists in both
        // models.
        H2Store.update("insert into t_eb_rulefunction (fid, fruleid, ffunctiontype, ffunctionkey, ffunctioninfostr) values (?, ?, 'Sum', 'fun`1', ?)",
                DB.genGlobalLongId(), id, "{\"dimensionlist\":\"Account\",\"dimmember\":\"A02\"}");
        return id;
    }

    /**
     * Exports the given ids under idsKey from the source model, then matches the archive into the
     * target's BM1 with importtype "1" and backup on. Returns the context whose bizImportId keys
     * the import records and messages.
     */
    private TransImportContext export(ExportHandler exporter, String type, String idsKey, List<Long> ids) {
        // HashMap gives a mutable copy of the immutable Map.of result.
        Map<String, Object> param = new HashMap<>(Map.of("modelId", src.model, "bizModelId", src.ids.get("BM1"), idsKey, ids));
        // exportData returns a key into the common temp-file cache, and that key is read back as
        // the archive stream.
        String url = TransferExportService.getInstance().exportData(src.model, param, exporter);
        Map<String, Object> importParam = new HashMap<>(Map.of("importtype", "1", "backup", true, "bizModelId", tar.ids.get("BM1")));
        return TransferImportService.getInstance().matchData(tar.model, importParam,
                CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url), ImportHandler.createByBizType(type));
    }

    /**
     * Passes every record id of the import, including records that failed matching. The first rule
     * test shows such a record ends with status "2" and writes no row.
     */
    private static void importAll(TransImportContext ctx, String type) {
        List<Long> records = new ArrayList<>();
        // The cast assumes the store returns fid as a Long.
        H2Store.query("select fid from t_eb_bizimport_record where fbizimport = ?", ctx.getBizImportId()).forEach(r -> records.add((Long) r.get("fid")));
        TransferImportService.getInstance().importData(ctx.getBizImportId(), records, ImportHandler.createByBizType(type));
    }

    /**
     * The query's only parameter is the target model id.
     */
    private List<Map<String, Object>> target(String sql) {
        return H2Store.query(sql, tar.model);
    }

    /**
     * Returns one row per record and message, ordered by number, so index 1 is the second number,
     * such as R2 or B2. A record with several messages would take several rows and shift that
     * index.
     */
    private static List<Map<String, Object>> records(TransImportContext ctx) {
        return H2Store.query("select r.fnumber, r.fchangetype, r.fimportstatus, m.fmessage from t_eb_bizimport_record r left join t_eb_bizimport_msg m"
                + " on m.fimportrecordid = r.fid where r.fbizimport = ? order by r.fnumber", ctx.getBizImportId());
    }

    @Test
    void rulesArriveWithTheirFormulaAndFunctionRowsAndAMissingMemberFailsOnlyItsRule() {
        // R1 names only A01 and A02, while R2's left side is A09, so matching passes R1 and fails
        // R2 with a missing-member message.
        TransImportContext ctx = export(new RuleExportHandler(), "RULE", "ruleIds", List.of(rule("R1", "A01"), rule("R2", "A09")));
        assertEquals("维度编码“Account”的成员编码“A09”不存在。", records(ctx).get(1).get("fmessage"));
        importAll(ctx, "RULE");

        // After importing, R1 has status "1" and the failed R2 has status "2".
        assertEquals(List.of(Map.of("fnumber", "R1", "fimportstatus", "1"), Map.of("fnumber", "R2", "fimportstatus", "2")),
                H2Store.query("select fnumber, fimportstatus from t_eb_bizimport_record order by fnumber"));
        // The target holds only R1, with all three formula items and its one function row copied.
        assertEquals(List.of(Map.of("fnumber", "R1", "acc", 3L, "fun", 1L)), target("select r.fnumber,"
                + " (select count(*) from t_eb_bizruleformulaacc a where a.fruleid = r.fid) acc,"
                + " (select count(*) from t_eb_rulefunction f where f.fruleid = r.fid) fun from t_eb_bizruleset r where r.fmodel = ?"));
    }

    @Test
    void aChangedRuleIsOverwrittenInPlaceAndItsBackupKept() {
        List<Long> rules = List.of(rule("R1", "A01"));
        importAll(export(new RuleExportHandler(), "RULE", "ruleIds", rules), "RULE");
        // The target id from the first import, used to show that the second import updates this
        // row instead of inserting another.
        Object imported = target("select fid from t_eb_bizruleset where fmodel = ?").get(0).get("fid");

        H2Store.update("update t_eb_bizruleset set fname = 'Renamed' where fid = ?", rules.get(0));
        TransImportContext second = export(new RuleExportHandler(), "RULE", "ruleIds", rules);
        // For a rule already in the target whose name now differs, matching sets fchangetype to
        // "1".
        assertEquals("1", records(second).get(0).get("fchangetype"));
        importAll(second, "RULE");

        // The row keeps its id and takes the new name, and it still has three formula items rather
        // than six, so the items were replaced, not appended.
        assertEquals(List.of(Map.of("fid", imported, "fname", "Renamed", "acc", 3L)), target("select r.fid, r.fname,"
                + " (select count(*) from t_eb_bizruleformulaacc a where a.fruleid = r.fid) acc from t_eb_bizruleset r where r.fmodel = ?"));
        String backup = (String) H2Store.query("select fbackupdata from t_eb_bizimport_record where fbizimport = ?", second.getBizImportId())
                .get(0).get("fbackupdata");
        assertNotNull(backup);
        // The backup is JSON text of the overwritten target row with upper-case column keys, and
        // it still holds the old name.
        assertEquals(true, backup.contains("\"FNAME\":\"Rule R1\""), backup);
    }

    /**
     * Builds a batch whose template has the given left member and a Sum over Account A02, ranged
     * to Entity E01. It adds a zh_CN name row and one relation per rule, whose scope names A01 and
     * E01 by number.
     */
    private long batch(String number, String account, List<Long> rules) {
        long id = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_rulebatch (fid, fmodel, fnumber, fdataset, fbizctrlrange, fruleview, fruletemplate) values (?, ?, ?, ?, ?, '{}', ?)",
                id, src.model, number, src.ids.get("DS1"), src.ids.get("BM1"), "{\"dimensionNumberString\":\"Account\",\"formulaPojoList\":["
                        + "{\"typeString\":\"member\",\"numberString\":\"" + account + "\"},{\"typeString\":\"function\",\"toolEnumKeyString\":\"Sum\","
                        + "\"subFormulaPojoList\":[null,null,{\"typeString\":\"dim\",\"numberString\":\"Account\"},{\"typeString\":\"member\",\"numberString\":\"A02\"}]}],"
                        + "\"ruleRangePojoList\":[{\"numberString\":\"Entity\",\"ruleRangMemberPojoList\":[{\"numberString\":\"E01\"}]}]}");
        // The batch name lives only in the locale table, keyed by fid.
        H2Store.update("insert into t_eb_rulebatch_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", "L" + id, id, "Batch " + number);
        for (long rule : rules) {
            H2Store.update("insert into t_eb_rulebatchrelation (fid, frulebatch, frule, fscope) values (?, ?, ?, ?)", DB.genGlobalLongId(), id, rule,
                    "{\"leftRuleBatchPlanFormulaPojo\":{\"formulaPojo\":{\"typeString\":\"member\",\"numberString\":\"A01\"},"
                            + "\"ruleBatchPlanScopePojoList\":[{\"dimensionNumberString\":\"Entity\",\"memberPojoList\":[{\"memberNumberString\":\"E01\"}]}]}}");
        }
        return id;
    }

    @Test
    void aRuleBatchArrivesWithItsNameAndRelationsAndAMissingMemberFailsOnlyItsBatch() {
        List<Long> rules = List.of(rule("R1", "A01"), rule("R2", "A02"));
        TransImportContext ctx = export(new RuleBatchExportHandler(), "RULEBATCH", "batchIds",
                List.of(batch("B1", "A01", rules), batch("B2", "A09", rules)));
        assertEquals("维度编码“Account”的成员编码“A09”不存在。", records(ctx).get(1).get("fmessage"));
        importAll(ctx, "RULEBATCH");

        // fdataset is remapped from the source DS1 id to the target DS1 id, and the name row is
        // copied with the batch.
        assertEquals(List.of(Map.of("fnumber", "B1", "fdataset", tar.ids.get("DS1"), "fname", "Batch B1")), target("select b.fnumber, b.fdataset,"
                + " l.fname from t_eb_rulebatch b join t_eb_rulebatch_l l on l.fid = b.fid where b.fmodel = ?"));
        // the relations arrive unbound to a rule (frule 0), their scope's member E01 bound to the target's id
        List<Map<String, Object>> relations = target("select x.frule, x.fscope from t_eb_rulebatchrelation x"
                + " join t_eb_rulebatch b on b.fid = x.frulebatch where b.fmodel = ?");
        // B1 had one relation for each of R1 and R2, hence two rows.
        assertEquals(2, relations.size());
        assertEquals(0L, relations.get(0).get("frule"));
        // Only the first relation is checked, since both were written with the same scope text.
        assertEquals(true, ((String) relations.get(0).get("fscope")).contains("\"memberIdLong\":" + tar.ids.get("Entity:E01")));
    }

    @Test
    void aRuleBatchWhoseFunctionArgumentChangedIsWrittenAgain() {
        // The batch's Sum argument is A02, as set by the batch helper.
        List<Long> batches = List.of(batch("B1", "A01", List.of(rule("R1", "A01"))));
        importAll(export(new RuleBatchExportHandler(), "RULEBATCH", "batchIds", batches), "RULEBATCH");

        // Swaps the Sum argument A02 for A01 and leaves the rest of the batch as it was, so the
        // two exports differ only in that argument.
        H2Store.update("update t_eb_rulebatch set fruletemplate = replace(fruletemplate, '\"A02\"', '\"A01\"') where fid = ?", batches.get(0));
        importAll(export(new RuleBatchExportHandler(), "RULEBATCH", "batchIds", batches), "RULEBATCH");

        // The second import rewrote the template, so A02 no longer appears in it.
        assertEquals(false, ((String) target("select fruletemplate from t_eb_rulebatch where fmodel = ?").get(0).get("fruletemplate")).contains("A02"));
    }

    private long template(ModelFixture f, String number) {
        long id = DB.genGlobalLongId();
        // A template row carries only its number and the model's DS1 dataset.
        H2Store.update("insert into t_eb_template (fid, fmodelid, fnumber, fdatasetid) values (?, ?, ?, ?)", id, f.model, number, f.ids.get("DS1"));
        return id;
    }

    private long examine(String number, long category, long template) {
        long id = DB.genGlobalLongId();
        // The cell text embeds the source template id, with a %s slot for the account. The formula
        // compares two cells, so X1 becomes
        // "Plan|<id>#Account|A01,Entity|E01">="Plan|<id>#Account|A02,Entity|E01".
        String cell = "\"Plan|" + template + "#Account|%s,Entity|E01\"";
        H2Store.update("insert into t_eb_examine (fid, fmodelid, fnumber, fname, fformula, frangediminfo, fdimsetinfo, fgroup) values (?, ?, ?, ?, ?, ?, ?, ?)",
                id, src.model, number, "Check " + number, String.format(cell + ">=" + cell, "A01", "A02"), "{\"Entity\":[{\"number\":\"E01\"}]}",
                "{\"dataset\":\"DS1\"}", category);
        // The category is stored both in fgroup and in a relation row, and the template is stored
        // in its own row; all three are remapped on import.
        H2Store.update("insert into t_eb_examine_relation (fpkid, fid, fbasedataid) values (?, ?, ?)", DB.genGlobalLongId(), id, category);
        H2Store.update("insert into t_eb_examine_temp (fpkid, fid, fbasedataid) values (?, ?, ?)", DB.genGlobalLongId(), id, template);
        return id;
    }

    /** The source model's examine category C1 on BM1. */
    private long examineCategory() {
        long category = DB.genGlobalLongId();
        H2Store.update("insert into t_eb_examinecategory (fid, fmodelid, fname, fcode, fbusinessmodel) values (?, ?, 'Checks', 'C1', ?)",
                category, src.model, src.ids.get("BM1"));
        return category;
    }

    @Test
    void anOverwrittenEnabledExamineSchemeIsRestoredFromItsBackup() {
        long category = examineCategory();
        // The target gets its own T01 so the template reference has something to map to.
        template(tar, "T01");
        List<Long> schemes = List.of(examine("X1", category, template(src, "T01")));
        // fstatus "1" enables the scheme, and the restore below must bring this status back.
        H2Store.update("update t_eb_examine set fstatus = '1' where fid = ?", schemes.get(0));
        importAll(export(new ExamineExportHandler(), "EXAMINE", "examineIds", schemes), "EXAMINE");

        H2Store.update("update t_eb_examine set fname = 'Renamed' where fid = ?", schemes.get(0));
        TransImportContext second = export(new ExamineExportHandler(), "EXAMINE", "examineIds", schemes);
        importAll(second, "EXAMINE");
        // The second import overwrote the first-imported row with the new name.
        assertEquals("Renamed", target("select fname from t_eb_examine where fmodelid = ?").get(0).get("fname"));

        long record = (Long) H2Store.query("select fid from t_eb_bizimport_record where fbizimport = ?", second.getBizImportId()).get(0).get("fid");
        // The record from the second import holds the backup of the overwritten row, so restoring
        // it puts back the original name and the enabled status.
        assertEquals(true, ImportHandler.createByBizType("EXAMINE").restoreFromBackup(record));
        assertEquals(List.of(Map.of("fname", "Check X1", "fstatus", "1")), target("select fname, fstatus from t_eb_examine where fmodelid = ?"));
    }

    @Test
    void anEnabledExamineSchemeOverlappingAnEnabledTargetSchemeOfTheSameFormulaIsRefused() {
        long category = examineCategory();
        template(tar, "T01");
        long srcTemplate = template(src, "T01");
        List<Long> schemes = List.of(examine("X1", category, srcTemplate), examine("X2", category, srcTemplate));
        // There is no where clause, so every examine row in the store is enabled, X1 and X2 alike.
        H2Store.update("update t_eb_examine set fstatus = '1'");
        // Imports X1 alone, so the target ends up with an enabled X1.
        importAll(export(new ExamineExportHandler(), "EXAMINE", "examineIds", schemes.subList(0, 1)), "EXAMINE");

        // X2 has the same formula, range and template as X1, so matching refuses it with a message
        // naming X1 as the overlapping scheme.
        TransImportContext ctx = export(new ExamineExportHandler(), "EXAMINE", "examineIds", schemes.subList(1, 2));
        assertEquals("与“X1”勾稽关系的适用范围重复，请检查。", records(ctx).get(0).get("fmessage"));
    }

    @Test
    void examineSchemesArriveWithTheirCategoryAndTemplateAndOneWhoseTemplateIsMissingComesWithoutIt() {
        long category = examineCategory();
        long targetTemplate = template(tar, "T01");
        TransImportContext ctx = export(new ExamineExportHandler(), "EXAMINE", "examineIds",
                List.of(examine("X1", category, template(src, "T01")), examine("X2", category, template(src, "T02"))));
        importAll(ctx, "EXAMINE");

        // No category was inserted into the target, so this C1 row was created by the import.
        Object targetCategory = target("select fid from t_eb_examinecategory where fmodelid = ? and fcode = 'C1'").get(0).get("fid");
        assertEquals(List.of(Map.of("fnumber", "X1", "fgroup", targetCategory, "fbasedataid", targetCategory),
                Map.of("fnumber", "X2", "fgroup", targetCategory, "fbasedataid", targetCategory)), target("select x.fnumber, x.fgroup, r.fbasedataid"
                + " from t_eb_examine x join t_eb_examine_relation r on r.fid = x.fid where x.fmodelid = ? order by x.fnumber"));
        // the template row is mapped by number; X2's template is not in the target, so X2 comes without one
        assertEquals(List.of(Map.of("fnumber", "X1", "fbasedataid", targetTemplate)), target("select x.fnumber, t.fbasedataid"
                + " from t_eb_examine x join t_eb_examine_temp t on t.fid = x.fid where x.fmodelid = ?"));
        // The source template id inside X1's formula is rewritten to the target T01's id.
        assertEquals(true, ((String) target("select fformula from t_eb_examine where fmodelid = ? and fnumber = 'X1'").get(0).get("fformula"))
                .startsWith("\"Plan|" + targetTemplate + "#"));
    }
}
