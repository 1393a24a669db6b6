/*
 * Tests which fields are queried from a bill registered for control, and how WriteOffsObj reads a
 * write-off from a saved bill or from a map. registerBill builds the bill table, its references,
 * the registration and one match rule. It must run before the queries, since an unregistered bill
 * yields no fields.
 */
package kd.epm.eb.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Store;
import kd.bos.orm.EntityStore;
import kd.epm.eb.testing.DataStoreTest;

class QueryFieldByBillTest extends DataStoreTest {

    /** A bill of another module registered for control, with one match rule on its org, account and date. */
    private void registerBill(String bill) {
        H2Store.update("create table t_" + bill + " (fid bigint primary key, fbillno varchar(100), forgid bigint default 0,"
                + " fbizdate timestamp, faccountid bigint default 0, famount decimal(19,2), fremark varchar(255))");
        // These mappings bind org and account to member trees, which is what gives both their id,
        // name and number subfields in the expected set.
        EntityStore.mapping("ref." + bill + ".org", "epm_entitymembertree");
        EntityStore.mapping("ref." + bill + ".account", "epm_accountmembertree");
        long org = save("eb_billfield", "number", "org", "fieldalias", "org").getLong("id");
        long date = save("eb_billfield", "number", "bizdate", "fieldalias", "bizdate").getLong("id");
        long account = save("eb_billfield", "number", "account", "fieldalias", "account").getLong("id");
        long register = save("eb_bgcontroldefault", "fieldtable", bill, "simplefield", true, "orgfield", org, "periodfield", date)
                .getLong("id");
        long rule = save("eb_adddimmaterule", "number", "R1", "bill", register).getLong("id");
        // Card entry 1 links the rule to the entity, account and year fields. Its filter names
        // remark, which is why remark shows up among the queried fields.
        H2Store.update("insert into t_eb_adddimmaterule_card (fentryid, fid, fentityfieldid, faccountfieldid, fyearfieldid, fserqfilter)"
                + " values (1, ?, ?, ?, ?, ?)", rule, org, account, date,
                "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"remark\",\"compareType\":\"!=\",\"value\":\"x\"}]}}");
        // fdetailid 1 ties this value row to card entry 1; its value field amount is added to the
        // queried fields.
        H2Store.update("insert into t_eb_dimmaterulevalue (fid, fdetailid, fvaluefield) values (2, 1, 'amount')");
    }

    @Test
    void queryFieldByDefaultCollectsTheRegisteredAndRuleFields() {
        registerBill("ctl_bill1");
        Set<String> fields = QueryFieldByBill.queryFieldByDefault("ctl_bill1", false, false);
        // bizdate and amount get no subfields, unlike the two reference fields.
        assertEquals(Set.of("id", "billno", "org", "org.id", "org.name", "org.number", "account", "account.id", "account.name",
                "account.number", "bizdate", "amount", "remark"), fields);
        assertTrue(QueryFieldByBill.isSimpleField("ctl_bill1"));
    }

    @Test
    void aBillWithNoRegistrationHasNoFields() {
        assertTrue(QueryFieldByBill.queryFieldByDefault("ctl_none", false, false).isEmpty());
        assertFalse(QueryFieldByBill.isSimpleField("ctl_none"));
    }

    @Test
    void writeOffsObjReadsTheWriteOffOfABillOrOfAMap() {
        registerBill("ctl_bill2");
        DynamicObject bill = save("ctl_bill2", "billno", "B-1", "amount", new BigDecimal("12.50"));
        // With the first argument true, the write-off is read from the bill: billno gives the
        // source bill id and amount gives the amount.
        WriteOffsObj fromBill = new WriteOffsObj(true, bill, bill, "billno", "", "amount");
        assertEquals("B-1", fromBill.getSourceBillId());
        assertEquals(0, new BigDecimal("12.50").compareTo(fromBill.getWriteoffAmount()));
        WriteOffsObj fromMap = new WriteOffsObj(false, null, Map.of("id", 7L, "writeoffentry.id", 8L, "writeoffentry.amount", "3"),
                null, null, null);
        assertEquals("8", fromMap.getSourceBillEntryId());
        // assertEquals on BigDecimal also compares scale, so "3" must come back with scale 0. The
        // entry id 8 is returned as text.
        assertEquals(new BigDecimal("3"), fromMap.getWriteoffAmount());
    }
}
