/*
 * Tests ReportSchemeGroupService, which keeps a tree of report scheme groups per model along with
 * the schemes and assignments filed under them. Helper methods save groups, schemes and
 * assignments straight into the store, each tied to the model field that the test sets first.
 * Groups link to their parent id, 0 for the root, and sort among siblings by sequence; schemes
 * point to a group and assignments to a scheme. The tests cover the default root, deleting a
 * subtree, moving a group among siblings, and picking assignments for a set of groups.
 */
package kd.epm.eb.business.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeGroupService;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.testing.DataStoreTest;

class ReportSchemeGroupServiceTest extends DataStoreTest {

    private long model;

    /**
     * Saves a group whose number also serves as its name.
     */
    private long group(String number, long parent, int sequence) {
        return save("eb_rptscheme_group", "number", number, "name", number, "model", model, "parent", parent,
                "sequence", sequence).getLong("id");
    }

    /**
     * Saves a scheme in the given group with the given status, numbered from the group id.
     */
    private long scheme(long group, String status) {
        return save("eb_rptscheme", "number", "S" + group, "model", model, "group", group, "status", status).getLong("id");
    }

    /**
     * The time in milliseconds becomes the assignment's assign time, which decides which
     * assignment is newest.
     */
    private long assign(long scheme, String defaultAssign, String applyScope, long time) {
        return save("eb_schemeassign", "scheme", scheme, "model", model, "defaultassign", defaultAssign,
                "applyscope", applyScope, "assigntime", new Timestamp(time)).getLong("id");
    }

    private long groupOfScheme(long scheme) {
        return QueryServiceHelper.queryOne("eb_rptscheme", "group", new QFilter("id", "=", scheme).toArray()).getLong("group");
    }

    @Test
    void defaultGroupIsTheTreeRoot() {
        // createDefaultGroup makes the root group of this model; G1 and then G2 hang below it in a
        // chain.
        model = save("epm_model", "number", "M1", "reporttype", "7").getLong("id");
        ReportSchemeGroupService.createDefaultGroup(model);
        long root = ReportSchemeGroupService.findRoot(ReportSchemeGroupService.queryGroups(model)).getLong("id");
        long child = group("G1", root, 1);
        group("G2", child, 1);

        DynamicObjectCollection groups = ReportSchemeGroupService.queryGroups(model);
        assertEquals(3, groups.size());
        // The parent map is keyed by the parent id as a string, so the root's children are found
        // under String.valueOf(root).
        Map<String, List<DynamicObject>> parentMap = ReportSchemeGroupService.buildParentMap(groups);
        assertEquals("G1", parentMap.get(String.valueOf(root)).get(0).getString("number"));
        // The root found is the created default group, with the default name asserted here.
        assertEquals("默认分组", ReportSchemeGroupService.findRoot(groups).getString("name"));
        // Looking up G1 by number returns G1 and G2 below it, but not the root; an unknown number
        // gives an empty result.
        assertEquals(Set.of(child, groups.get(2).getLong("id")), Set.copyOf(ReportSchemeGroupService.getGroupAndChildIds("G1", model)));
        assertTrue(ReportSchemeGroupService.getGroupAndChildIds("none", model).isEmpty());
    }

    @Test
    void deletingAGroupRemovesItsChildrenAndMovesTheirSchemesUp() {
        model = 7L;
        long root = group("default", 0L, 1);
        long g1 = group("G1", root, 1);
        long g11 = group("G11", g1, 1);
        long other = group("G2", root, 2);
        long s1 = scheme(g11, "1");
        long kept = scheme(other, "1");
        long assignId = assign(s1, "1", "1", 1000L);

        // Deleting G1 also removes G11, leaving the root and G2 in that order.
        ReportSchemeGroupService.deleteGroupWithChildren(g1);

        List<Long> left = ReportSchemeGroupService.queryGroups(model).stream().map(g -> g.getLong("id")).toList();
        assertEquals(List.of(root, other), left);
        // The scheme in the deleted G11 moves to the root, the parent of G1, while the scheme in
        // G2 stays put; the moved scheme's assignment also loses its default flag.
        assertEquals(root, groupOfScheme(s1));
        assertEquals(other, groupOfScheme(kept));
        assertEquals("0", QueryServiceHelper.queryOne("eb_schemeassign", "defaultassign",
                new QFilter("id", "=", assignId).toArray()).getString("defaultassign"));
    }

    @Test
    void movingSwapsSequenceWithTheNearestSibling() {
        model = 7L;
        // Sequences 1, 3 and 5 leave gaps, so moving must swap with the nearest sibling rather
        // than step by one.
        long root = group("default", 0L, 1);
        long a = group("A", root, 1);
        long b = group("B", root, 3);
        long c = group("C", root, 5);

        // C moves up by swapping sequence with B, giving A 1, C 3, B 5. A cannot move up, and B,
        // now last, cannot move down, so both later calls return false.
        assertTrue(ReportSchemeGroupService.moveGroup(c, true));
        assertFalse(ReportSchemeGroupService.moveGroup(a, true));
        assertFalse(ReportSchemeGroupService.moveGroup(b, false));

        DynamicObjectCollection groups = QueryServiceHelper.query("eb_rptscheme_group", "number",
                new QFilter("parent", "=", root).toArray(), "sequence");
        assertEquals(List.of("A", "C", "B"), groups.stream().map(g -> g.getString("number")).toList());
    }

    @Test
    void assignmentsOfAGroupSkipDisabledSchemesAndTakeTheNewest() {
        model = 7L;
        long root = group("default", 0L, 1);
        long child = group("G1", root, 1);
        long outside = group("G2", root, 2);
        long s1 = scheme(child, "1");
        long disabled = scheme(child, RptSchemeStatusEnum.DISABLE.getNumber());
        long s3 = scheme(outside, "1");
        // Of s1's three assignments only the first two have apply scope "1", and only the first of
        // those is marked default; the disabled scheme's assignment is newer than both but does
        // not count.
        long old = assign(s1, "1", "1", 1000L);
        long newer = assign(s1, "0", "1", 3000L);
        assign(s1, "1", "2", 5000L);
        assign(disabled, "1", "1", 6000L);
        long elsewhere = assign(s3, "1", "1", 7000L);

        Set<Long> groups = ReportSchemeGroupService.getGroupAndChildIds("default", model);
        Set<Long> childOnly = Set.of(child);
        // Over all groups the default pick is the one at 7000 in G2, the newest default. For G1
        // alone it is the one at 1000, since the 5000 row has scope "2" and the 6000 row belongs
        // to a disabled scheme.
        assertEquals(elsewhere, ReportSchemeGroupService.getDefaultAssignByGroup(groups, model).getLong("id"));
        assertEquals(old, ReportSchemeGroupService.getDefaultAssignByGroup(childOnly, model).getLong("id"));
        // The newest pick ignores the default flag and takes the one at 3000, under the same
        // exclusions.
        assertEquals(newer, ReportSchemeGroupService.getNewestAssignByGroup(childOnly, model).getLong("id"));
        // A model id with no groups or schemes gives null.
        assertNull(ReportSchemeGroupService.getDefaultAssignByGroup(Set.of(child), 8L));
        assertTrue(ReportSchemeGroupService.isAssignInGroup(childOnly, old));
        assertFalse(ReportSchemeGroupService.isAssignInGroup(childOnly, elsewhere));

        // Moving s3 into G1 brings its assignment into G1's set.
        ReportSchemeGroupService.moveSchemes(Set.of(s3), child);
        assertTrue(ReportSchemeGroupService.isAssignInGroup(childOnly, elsewhere));
    }
}
