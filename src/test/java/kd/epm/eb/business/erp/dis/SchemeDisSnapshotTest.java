/*
 * Checks the two snapshot services a distribution scheme runs: the member service, which writes
 * one snapshot row per member sent plus every budget period and refuses a data type whose linked
 * version is not sent, and the template service, which stores each template's data both as it was
 * and with its member ranges rewritten to the members sent. Each test builds a fresh model in
 * setup, fills the shared DisSchemeContext with a selection, runs createBizSnapshot, then reads
 * the t_epbs_mcsnapshot rows back or inspects the replace tips the service collected.
 */
package kd.epm.eb.business.erp.dis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.H2Store;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.dto.TemplateSnapshot;
import kd.epm.eb.business.erp.enums.MemReplaceTips;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;
import kd.epm.epbs.business.erp.bean.McDisSchemeBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

/** The snapshots of a distribution scheme's members and templates. */
class SchemeDisSnapshotTest extends DataStoreTest {

    /**
     * Model under test; its ids map is keyed "Dim:Member" for members and "Dim@View" for views, as
     * the lookups below use.
     */
    private ModelFixture f;
    /**
     * Scheme context shared by setup and the tests; each test puts its own selection on it before
     * building a service.
     */
    private DisSchemeContext ctx;

    @BeforeEach
    void model() {
        f = new ModelFixture("SRC");
        for (String dim : new String[]{"Account", "DataType", "Version", "BudgetPeriod"}) {
            f.dimension(dim, f.ids.size());
        }
        f.member("Account", "Account", null);
        f.member("Account", "A1", "Account");
        f.member("Account", "A2", "Account");
        f.view("Account", "V0");
        // The view's stored id is forced to 0 and the ids map updated to match, so the 0L view
        // keys used in every selection and in cache.getMember point at this view and later lookups
        // by "Account@V0" agree with the table.
        H2Store.update("update t_eb_dimensionview set fid = 0 where fid = ?", f.ids.get("Account@V0"));
        f.ids.put("Account@V0", 0L);
        f.viewMember("Account", "V0", "Account", null);
        f.viewMember("Account", "V0", "A1", "Account");
        f.member("Version", "Version", null);
        f.member("Version", "V1", "Version");
        f.member("DataType", "DataType", null);
        // Budget carries a dataversion link to V1; the second test relies on it to show that a
        // data type is not snapshot without its version.
        f.member("DataType", "Budget", "DataType", "dataversion", f.ids.get("Version:V1"));
        f.member("BudgetPeriod", "BudgetPeriod", null);
        f.member("BudgetPeriod", "FY2024", "BudgetPeriod");
        // Strategy row numbered 'member' for this model, with id 1 matching the
        // McSnapshotDynamicBuilder(1L) every service here is given.
        H2Store.update("insert into t_epbs_mcstrategy (fid, fmodelid, fnumber) values (1, ?, 'member')", f.model);
        ctx = new DisSchemeContext(new McDisSchemeBean(7L, f.model));
    }

    /**
     * Returns the member number of every snapshot row in fbizid order; fbigtext is JSON whose
     * "member" field is itself a JSON string, so it is parsed twice before "number" is read.
     */
    private List<String> snapshotNumbers() {
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> row : H2Store.query("select fbigtext from t_epbs_mcsnapshot order by fbizid")) {
            Map<?, ?> dto = JSONUtils.parse((String) row.get("fbigtext"), Map.class);
            numbers.add((String) JSONUtils.parse((String) dto.get("member"), Map.class).get("number"));
        }
        return numbers;
    }

    @Test
    void membersOfTheSelectionAndEveryPeriodAreSnapshot() {
        ctx.setSelectedMemberIds(Map.of("Account", Map.of(0L, List.of(f.ids.get("Account:A1"))),
                "DataType", Map.of(0L, List.of(f.ids.get("DataType:Budget"))), "Version", Map.of(0L, List.of(f.ids.get("Version:V1")))));
        new SchemeDisMemberCreateSnapshotService(ctx, new McSnapshotDynamicBuilder(1L), new ArrayList<>()).createBizSnapshot();
        // FY2024 was never selected yet is expected last, since periods are snapshot whatever the
        // selection; the order A1, V1, Budget follows fbizid, not the order of the selection map.
        assertEquals(List.of("A1", "V1", "Budget", "FY2024"), snapshotNumbers());
    }

    @Test
    void aDataTypeWhoseVersionIsNotSentStopsTheSnapshot() {
        // Budget is sent alone, without V1, the version its dataversion points to.
        ctx.setSelectedMemberIds(Map.of("DataType", Map.of(0L, List.of(f.ids.get("DataType:Budget")))));
        SchemeDisMemberCreateSnapshotService service = new SchemeDisMemberCreateSnapshotService(ctx, new McSnapshotDynamicBuilder(1L), new ArrayList<>());
        service.createBizSnapshot();
        // The whole run is expected to stop: one replace message containing "V1 name" and no
        // snapshot row at all, not even for the periods.
        assertEquals(1, service.getDisMemberReplaceDtos().size());
        assertTrue(service.getDisMemberReplaceDtos().get(0).getMessage().contains("V1 name"));
        assertEquals(List.of(), snapshotNumbers());
    }

    /** The snapshot of template T1 whose Account row members are given, with only A1 sent. */
    private SchemeDisTemplateCreateSnapshotService templateSnapshot(String data) {
        // Template 90 is inserted with the given data; id 90 is what setSelectedTemplateIds
        // selects below.
        H2Store.update("insert into t_eb_template (fid, fmodelid, fnumber, fdata) values (90, ?, 'T1', ?)", f.model, data);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.model);
        // Only A1, under view 0, is sent, so the template's Account ranges are rewritten against
        // this one member.
        ctx.setSelectedViewMemberMap(Map.of("Account", Map.of(0L, Set.of(cache.getMember("Account", 0L, "A1")))));
        ctx.setSelectedTemplateIds(Set.of(90L));
        ctx.setSelectedTemplateCataLogIds(Set.of());
        SchemeDisTemplateCreateSnapshotService service = new SchemeDisTemplateCreateSnapshotService(ctx, new McSnapshotDynamicBuilder(1L), new ArrayList<>());
        // The service is returned after running so tests can read its replace tips, while the
        // snapshot row itself is read from the table.
        service.createBizSnapshot();
        return service;
    }

    private static String accountRows(String members) {
        // Builds minimal template data with one row partition holding a single Account dimension
        // entry whose members list is spliced in verbatim, so tests can look for that exact text
        // in the replaced data.
        return "{\"templateBaseInfo\":{},\"dimemsionViews\":{},\"viewpointmembentry\":[],\"pagemembentry\":[],"
                + "\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
                + "\"members\":" + members + "}],\"metricDimMmebers\":[]}],\"colPartition\":[]}}";
    }

    @Test
    void aTemplateRangeIsReplacedByTheSentMembers() {
        // A range on the root Account with scope 50 is expected to become A1 with scope 40, since
        // A1 is the only member sent, and to raise no tip.
        String data = accountRows("[{\"number\":\"Account\",\"scope\":50}]");
        SchemeDisTemplateCreateSnapshotService service = templateSnapshot(data);

        String config = (String) H2Store.query("select fdata from t_epbs_mcsnapshot where fentitynumber = 'eb_templateentity'").get(0).get("fdata");
        SnapshotConfigInfo info = JSONUtils.parse(config, SnapshotConfigInfo.class);
        // Both copies are stored compressed and Base64-encoded inside the config JSON; the origin
        // copy must equal the input character for character.
        TemplateSnapshot origin = NewGzipUtils.uncompressFromBase64(info.getOriginData());
        TemplateSnapshot replaced = NewGzipUtils.uncompressFromBase64(info.getReplaceData());
        assertEquals(data, origin.getData());
        // The replaced data is passed as the failure message so a mismatch shows the whole JSON.
        assertTrue(replaced.getData().contains("\"members\":[{\"number\":\"A1\",\"scope\":40}]"), replaced.getData());
        assertEquals(List.<ErpDisMemberReplaceDto>of(), service.getDisMemberReplaceDtos());
    }

    @Test
    void anExcludedTemplateMemberCountsAsRemoved() {
        // The root range with A1 excluded leaves none of the members sent, so a NO_INTERSECT tip
        // is expected.
        SchemeDisTemplateCreateSnapshotService service = templateSnapshot(
                accountRows("[{\"number\":\"Account\",\"scope\":40},{\"number\":\"A1\",\"scope\":10,\"isExclude\":true}]"));
        assertEquals(List.of(MemReplaceTips.NO_INTERSECT), service.getDisMemberReplaceDtos().stream().map(ErpDisMemberReplaceDto::getTip).toList());
    }

    @Test
    void aRangeWithNoSentMemberIsKept() {
        // A2 is not sent; the range is expected to stay as it was, with a NO_INTERSECT tip rather
        // than being dropped.
        SchemeDisTemplateCreateSnapshotService service = templateSnapshot(accountRows("[{\"number\":\"A2\",\"scope\":10}]"));
        assertEquals(List.of(MemReplaceTips.NO_INTERSECT), service.getDisMemberReplaceDtos().stream().map(ErpDisMemberReplaceDto::getTip).toList());
        String config = (String) H2Store.query("select fdata from t_epbs_mcsnapshot where fentitynumber = 'eb_templateentity'").get(0).get("fdata");
        TemplateSnapshot replaced = NewGzipUtils.uncompressFromBase64(JSONUtils.parse(config, SnapshotConfigInfo.class).getReplaceData());
        assertTrue(replaced.getData().contains("\"members\":[{\"number\":\"A2\",\"scope\":10}]"), replaced.getData());
    }

    @Test
    void rangesGivenByIdAloneAreReplacedLikeNumberedOnes() {
        // Ranges are given by member id with no number; the replaced data is expected to hold the
        // same list unchanged and no tip to be raised.
        String members = "[{\"id\":" + f.ids.get("Account:A1") + ",\"scope\":10},{\"id\":" + f.ids.get("Account:Account") + ",\"scope\":10}]";
        SchemeDisTemplateCreateSnapshotService service = templateSnapshot(accountRows(members));
        assertEquals(List.<ErpDisMemberReplaceDto>of(), service.getDisMemberReplaceDtos());
        String config = (String) H2Store.query("select fdata from t_epbs_mcsnapshot where fentitynumber = 'eb_templateentity'").get(0).get("fdata");
        TemplateSnapshot replaced = NewGzipUtils.uncompressFromBase64(JSONUtils.parse(config, SnapshotConfigInfo.class).getReplaceData());
        assertTrue(replaced.getData().contains("\"members\":" + members), replaced.getData());
    }
}
