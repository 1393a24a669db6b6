/*
 * Builds a test model one row at a time. Each call saves one data object through
 * DataStoreTest.save and records its id in ids under a text key, and later calls look those keys
 * up to link rows. So dimensions must come before their members, parents before children, and
 * views before view members. Leaf flags and the entry rows of link tables are written with direct
 * SQL through H2Store rather than the save helper. Besides "dimension:number", keys are the
 * dimension number alone, "dim@view" and "dim@view:member".
 */
package kd.epm.eb.testing;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.H2Store;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A small model made through the host's save helper and SQL: dimensions with member trees, views, datasets and
 * business models. Member ids are kept by "dimension:number".
 */
public class ModelFixture {
    /**
     * Id of the epm_model row that every other row of this fixture points to through its "model"
     * value.
     */
    public final long model;
    /**
     * Shared id registry that subclasses also write to, e.g. ReportFixture's "report:E01". Its
     * size doubles as the seq or dseq of each new member, so with distinct keys each member gets a
     * larger number than all before it.
     */
    public final Map<String, Long> ids = new HashMap<>();

    public ModelFixture(String number) {
        model = DataStoreTest.save("epm_model", "number", number, "name", number, "reporttype", "7").getLong("id");
    }

    /** Dimensions Entity (member E01) and Account, business model BM1, dataset DS1 holding the given accounts; ids kept as "BM1", "DS1". */
    public static ModelFixture withAccounts(String number, String... accounts) {
        ModelFixture f = new ModelFixture(number);
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.member("Entity", "E01", null);
        // A business model with no dimension views: no t_eb_bizmodelview rows are inserted.
        f.ids.put("BM1", f.businessModel("BM1"));
        // The dataset lists Entity then Account, stored with fseq 0 and 1.
        f.ids.put("DS1", f.dataset("DS1", f.ids.get("BM1"), "Entity", "Account"));
        for (String account : accounts) {
            // Each account carries the dataset id as its "dataset" value, passed through member's
            // extra pairs.
            f.member("Account", account, null, "dataset", f.ids.get("DS1"));
        }
        return f;
    }

    public long dimension(String number, int seq) {
        // Kept under the bare number, so a second dimension with the same number replaces the
        // first id in ids.
        long id = DataStoreTest.save("epm_dimension", "model", model, "number", number, "name", number, "dseq", seq).getLong("id");
        ids.put(number, id);
        return id;
    }

    /** A member of the dimension's own tree; parent null for a root. */
    public long member(String dim, String number, String parent, Object... more) {
        // A root gets parent 0. A parent must already be kept under "dim:parent": the conditional
        // is of type long, so a missing parent unboxes null and throws NullPointerException. seq
        // is ids.size() before this member is added.
        Object[] values = {"model", model, "dimension", ids.get(dim), "number", number, "name", number + " name",
                "parent", parent == null ? 0L : ids.get(dim + ":" + parent), "seq", ids.size()};
        // The extra pairs go after the fixed ones and are set in that order, so an extra name such
        // as "parent" would overwrite the default value.
        Object[] all = new Object[values.length + more.length];
        System.arraycopy(values, 0, all, 0, values.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        // The entity to save into comes from SysDimensionEnum by the dimension number, so one call
        // serves every dimension's member tree.
        long id = DataStoreTest.save(SysDimensionEnum.getMemberTreemodelByNumber(dim), all).getLong("id");
        ids.put(dim + ":" + number, id);
        if (parent != null) {
            // Only a parent is updated: it loses its leaf flag in the structure table that
            // table(dim) names. A member that never gets a child keeps the flag the save gave it.
            H2Store.update("update " + table(dim) + " set fisleaf = false where fid = ?", ids.get(dim + ":" + parent));
        }
        return id;
    }

    /**
     * Entity, Account and BudgetPeriod have their own structure tables; any other number, e.g.
     * Metric, falls back to t_eb_structofdefined.
     */
    private static String table(String dim) {
        return Map.of("Entity", "t_eb_structofent", "Account", "t_eb_structofaccount", "BudgetPeriod", "t_eb_structofbudgetperiod")
                .getOrDefault(dim, "t_eb_structofdefined");
    }

    public long view(String dim, String number) {
        long id = DataStoreTest.save("eb_dimensionview", "model", model, "dimension", ids.get(dim), "number", number, "name", number)
                .getLong("id");
        // Kept as "dim@view", e.g. "Entity@ORG", the key viewMember and businessModel look up.
        ids.put(dim + "@" + number, id);
        return id;
    }

    /** A member placed in a view, under a parent of that view. */
    public void viewMember(String dim, String view, String number, String parent) {
        // memberid points at the member of the dimension's own tree, which must be made first. The
        // view parent is found under "dim@view:parent", and a missing one throws
        // NullPointerException on unboxing, as in member.
        long id = DataStoreTest.save("eb_viewmember", "model", model, "dimension", ids.get(dim), "view", ids.get(dim + "@" + view),
                "memberid", ids.get(dim + ":" + number), "number", number, "name", number + " name",
                "parent", parent == null ? 0L : ids.get(dim + "@" + view + ":" + parent), "dseq", ids.size()).getLong("id");
        ids.put(dim + "@" + view + ":" + number, id);
        if (parent != null) {
            // As in member, the view parent row in t_eb_viewmember is marked as not a leaf.
            H2Store.update("update t_eb_viewmember set fisleaf = false where fid = ?", ids.get(dim + "@" + view + ":" + parent));
        }
    }

    /**
     * dimViews alternates dimension number and view number. For example, ("Entity", "ORG") inserts
     * one t_eb_bizmodelview row linking the Entity id to the "Entity@ORG" id, with a fresh entry
     * id from DB.genGlobalLongId.
     */
    public long businessModel(String number, String... dimViews) {
        long id = DataStoreTest.save("eb_businessmodel", "model", model, "number", number, "name", number).getLong("id");
        for (int i = 0; i < dimViews.length; i += 2) {
            H2Store.update("insert into t_eb_bizmodelview (fentryid, fid, fdimensionid, fviewid) values (?, ?, ?, ?)",
                    DB.genGlobalLongId(), id, ids.get(dimViews[i]), ids.get(dimViews[i] + "@" + dimViews[i + 1]));
        }
        return id;
    }

    /**
     * Inserts one t_eb_datasetdim row per dimension, with fseq following argument order from 0;
     * the dimensions must already be in ids.
     */
    public long dataset(String number, long bizModel, String... dims) {
        long id = DataStoreTest.save("eb_dataset", "model", model, "number", number, "name", number, "businessmodel", bizModel).getLong("id");
        for (int i = 0; i < dims.length; i++) {
            H2Store.update("insert into t_eb_datasetdim (fentryid, fid, fseq, fdatasetdimid) values (?, ?, ?, ?)",
                    DB.genGlobalLongId(), id, i, ids.get(dims[i]));
        }
        return id;
    }

    /**
     * The members of the ERP exchange tests: entities prefix+"E" over E1 to E3, accounts prefix+"A" over A1 to A3 in the
     * dataset, the period FY2024 over M01 and the metric Money (currency).
     */
    public void exchangeMembers(String prefix, long dataset) {
        // Roots are made before the loop so each child's parent lookup finds them. Different
        // prefixes keep two calls on one fixture from overwriting each other's keys.
        member("Entity", prefix + "E", null);
        member("Account", prefix + "A", null, "dataset", dataset);
        for (String n : new String[]{"1", "2", "3"}) {
            member("Entity", prefix + "E" + n, prefix + "E");
            member("Account", prefix + "A" + n, prefix + "A", "dataset", dataset);
        }
        member("BudgetPeriod", "FY2024", null);
        member("BudgetPeriod", "M01", "FY2024");
        member("Metric", "Metric", null);
        member("Metric", "Money", "Metric", "datatype", "1");
    }
}
