/*
 * Tests QueryBalanceImpl against a control fixture in the data store. It covers balances for bills
 * and for member combinations, org numbers and dimension members read from a bill by its match
 * rule, entry-row bills, write-offs, and the release of control locks. Most tests start from
 * ControlFixture and then change its tables with SQL through H2Store, or save extra records,
 * before building a BillParameter and querying.
 */
package kd.epm.eb.control.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.H2Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.testing.BillParameter;
import kd.epm.eb.testing.ControlFixture;
import kd.epm.eb.testing.DataStoreTest;

class QueryBalanceImplTest extends DataStoreTest {

    /**
     * compareTo ignores scale, so an expected "650" matches 650.00; on failure the message shows
     * both values.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    @Test
    void aBillGetsTheBudgetLessInFlightAndActualOccupationOfItsControlledAccount() {
        ControlFixture fixture = new ControlFixture(true);
        // The bill id returned by the fixture goes into the parameter; the bill books 300 on
        // account A01.
        BillParameter parameter = new BillParameter(ControlFixture.BILL, fixture.bill(9001L, "A01", "300"));
        Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryBalance();
        assertEquals(1, balances.size());
        IBudgetBalance balance = balances.iterator().next();
        assertAmount("1000", balance.getBudget());
        assertAmount("200", balance.getBudgetOccupation());
        assertAmount("150", balance.getOccupation());
        // Balance is the budget less both occupations: 1000 - 200 - 150 = 650, and the result is
        // PASS.
        assertAmount("650", balance.getBalance());
        assertEquals(ControlResultEnum.PASS, parameter.getResult().getResult());
    }

    @Test
    void settingsThatShareAGroupNumberAreCheckedTogetherOverTheirAccounts() {
        ControlFixture fixture = new ControlFixture(true);
        // Giving every control setting group number 1 joins them into one check.
        H2Store.update("update t_eb_bgcontrolsetting set fgroupno = 1");
        IBudgetBalance balance = new QueryBalanceImpl(new BillParameter(ControlFixture.BILL, fixture.bill(9001L, "A01", "300"))).queryBalance()
                .iterator().next();
        // The joined budget is 1500 while the occupations are unchanged, so 1500 - 200 - 150 =
        // 1150.
        assertAmount("1500", balance.getBudget());
        assertAmount("1150", balance.getBalance());
    }

    @Test
    void aBillOnAnUncontrolledAccountGetsNoBalanceAndNoError() {
        ControlFixture fixture = new ControlFixture(true);
        // A03 is not under control in the fixture, so the query returns an empty collection
        // instead of throwing.
        assertTrue(new QueryBalanceImpl(new BillParameter(ControlFixture.BILL, fixture.bill(9002L, "A03", "10"))).queryBalance().isEmpty());
    }

    @Test
    void aBillWithNoRegistrationOrNoProcessSchemeIsRefused() {
        ControlFixture fixture = new ControlFixture(false);
        // A form number other than the fixture's bill is refused with a business error.
        assertThrows(KDBizException.class, () -> new QueryBalanceImpl(new BillParameter("other_bill", 1L)).queryBalance());
        BillParameter parameter = new BillParameter(ControlFixture.BILL, fixture.bill(9001L, "A01", "300"));
        // With the fixture built from false, the registered bill has no process scheme, so the
        // error carries code dont-control-process-scheme and the parameter's result is also set to
        // DONTCONTROL.
        KDBizException error = assertThrows(KDBizException.class, () -> new QueryBalanceImpl(parameter).queryBalance());
        assertEquals("dont-control-process-scheme", error.getErrorCode().getCode());
        assertEquals(ControlResultEnum.DONTCONTROL, parameter.getResult().getResult());
    }

    @Test
    void memberCombinationsGetTheirBalancesByTheirControlType() {
        ControlFixture fixture = new ControlFixture(true);
        // There is no bill id, so the balances come from the member maps set in calcParameter.
        BillParameter parameter = new BillParameter(ControlFixture.BILL, null);
        List<Map<String, String>> members = new ArrayList<>();
        for (String account : new String[]{"A01", "A02"}) {
            members.add(new HashMap<>(Map.of("Entity", "E01", "Account", account, "Year", "FY2024", "Period", "M_M03", "Currency", "CNY",
                    "Project", "P01", "Version", "V1", "AuditTrail", "EntityInput")));
        }
        parameter.calcParameter = new CalcMemberParameter(fixture.model.model, members);
        // Balances come back in the order of the member maps: A01 then A02.
        List<IBudgetBalance> balances = new ArrayList<>(new QueryBalanceImpl(parameter).queryMemberBalance());
        assertAmount("650", balances.get(0).getBalance());
        // A01 gives 650, as in the bill test; A02 gives 500.
        assertAmount("500", balances.get(1).getBalance());
    }

    @Test
    void anAdjustCheckWithNoBudgetTakesTheBillsOwnOccupationOffAtAViewRootAndSkipsAKeyOfAnUnknownAccount() {
        ControlFixture fixture = new ControlFixture(true);
        // Adds view PV on Project with P01 as a member with no parent, so it is a root of the
        // view.
        fixture.model.view("Project", "PV");
        fixture.model.viewMember("Project", "PV", "P01", null);
        // Drops the cached model so the query reads the view added above.
        ModelCacheContext.remove(fixture.model.model);
        BillParameter parameter = new BillParameter(ControlFixture.BILL, null);
        parameter.adjustCheck = true;
        // Submit-value keys name model, entity, account, data type, audit trail, currency,
        // project, period and bill number; %s takes the account.
        String key = fixture.model.model + "!Entity_E02!Account_%s!DataType_Budget!AuditTrail_BudgetOccupation!Currency_CNY!Project_Project!Period_FY2024_M_M03!billnumber_ADJ-1";
        parameter.submitValues.put(String.format(key, "A01"), new BigDecimal("30"));
        // AX is not an account of the model, so its 40 is skipped and does not reach the result.
        parameter.submitValues.put(String.format(key, "AX"), new BigDecimal("40"));
        List<Map<String, String>> members = new ArrayList<>();
        members.add(new HashMap<>(Map.of("Entity", "E02", "Account", "A01", "Year", "FY2024", "Period", "M_M03", "Currency", "CNY",
                "Project", "P01", "Version", "V1", "billNumber", "ADJ-1")));
        parameter.calcParameter = new CalcMemberParameter(fixture.model.model, members);
        IBudgetBalance balance = new QueryBalanceImpl(parameter).queryMemberBalance().iterator().next();
        // E02 has no budget; the bill's own 30 comes off as occupation -30, and 0 - (-30) leaves a
        // balance of 30.
        assertAmount("-30", balance.getAdjustCheckOccupation());
        assertAmount("30", balance.getAdjustCheckBalance());
    }

    @Test
    void orgNumbersAndDimensionMembersComeFromTheBillByItsMatchRule() {
        ControlFixture fixture = new ControlFixture(true);
        long bill = fixture.bill(9001L, "A01", "300");
        // Org numbers are grouped by match rule number, here R1, then by an inner key, each
        // holding an orgNumber entry.
        Map<String, Map<String, Map<String, String>>> orgs = new QueryBalanceImpl(new BillParameter(ControlFixture.BILL, bill)).queryOrgNumbers();
        assertEquals("E01", orgs.get("R1").values().iterator().next().get("orgNumber"));

        IControlParam param = new QueryBalanceImpl(new BillParameter(ControlFixture.BILL, bill)).queryDimenMember().iterator().next();
        assertEquals("P01", param.getMember(true, "Project").getNumber());
        assertEquals("V1", param.getMember(true, "Version").getNumber());
        // The two sides of getMember differ: with true, Version is V1; with false, it is ACTUAL,
        // and ChangeType reads Occupation.
        assertEquals("ACTUAL", param.getMember(false, "Version").getNumber());
        assertEquals("Occupation", param.getMember(false, "ChangeType").getNumber());
        assertAmount("300", param.getAmount());
    }

    @Test
    void aRuleWhoseOrgComesFromAnotherBillFieldReadsTheBalanceAtThatOrg() {
        ControlFixture fixture = new ControlFixture(true);
        // A second rule, R2, on the fixture's registration copies card row 501 into 502, except
        // that its entity is taken through the costorg bill field.
        long rule = save("eb_adddimmaterule", "number", "R2", "bill", fixture.register).getLong("id");
        H2Store.update("insert into t_eb_adddimmaterule_card (fentryid, fid, fentityfieldid, fentityfieldextid, faccountfieldid, fyearfieldid,"
                + " fuserdefined1fieldid) select 502, ?, fentityfieldid, ?, faccountfieldid, fyearfieldid, fuserdefined1fieldid"
                + " from t_eb_adddimmaterule_card where fentryid = 501", rule, save("eb_billfield", "number", "costorg").getLong("id"));
        // Gives R2 a value row: type budget, operation submit, field amount.
        H2Store.update("insert into t_eb_dimmaterulevalue (fid, fdetailid, ftype, foperation, fvaluefield) values (602, 502, 'budget', 'submit', 'amount')");
        // The bill's cost org is set to E02 while its own org stays E01, so R2 reads a different
        // org.
        H2Store.update("update t_ctl_expense set fcostorgid = ? where fid = ?", fixture.id("Entity:E02"), fixture.bill(9001L, "A01", "300"));
        List<IBudgetBalance> balances = new ArrayList<>(new QueryBalanceImpl(new BillParameter(ControlFixture.BILL, 9001L)).queryBalance());
        // Picks the balance whose control scheme group number is R2; orElseThrow fails the test if
        // none was produced.
        IControlParam mapped = (IControlParam) balances.stream().filter(b -> "R2".equals(((IControlParam) b).getControlScheme().getGroupNumber()))
                .findFirst().orElseThrow();
        assertEquals("E02", mapped.getMember(true, "Entity").getNumber());
        assertEquals("E02", mapped.getMember(false, "Entity").getNumber());
        // Both sides of the entity are E02, and E02 carries no budget, so the budget is 0.
        assertAmount("0", mapped.getBudget());
    }

    @Test
    void aBillWithoutBillnoIsNumberedByItsNumberField() {
        long bill = new ControlFixture(true).bill(9001L, "A01", "300");
        // Renaming fbillno to fnumber leaves the bill without a billno column, yet the biz number
        // still comes out as EXP-9001 through the number field.
        H2Store.update("alter table t_ctl_expense alter column fbillno rename to fnumber");
        assertEquals("EXP-9001", new QueryBalanceImpl(new BillParameter(ControlFixture.BILL, bill)).queryDimenMember().iterator().next().getBizNumber());
    }

    @Test
    void aBillWhoseControlledFieldsAreOnEntryRowsGetsAParamPerRowAndNoneForAnEmptyEntry() {
        ControlFixture fixture = new ControlFixture(true);
        // Pointing the account field and the value field at entryentity makes each entry row a
        // separate param.
        H2Store.update("update t_eb_adddimmaterule_card set faccountfieldid = ?", save("eb_billfield", "number", "entryentity.account").getLong("id"));
        H2Store.update("update t_eb_dimmaterulevalue set fvaluefield = 'entryentity.amount'");
        // Bill 9001 is created with A03 and 0 at the header; its two entry rows book A01 for 100
        // and A02 for 50.
        H2Store.update("insert into t_ctl_expense_entry values (1, ?, ?, 100), (2, 9001, ?, 50)", fixture.bill(9001L, "A03", "0"),
                fixture.id("Account:A01"), fixture.id("Account:A02"));
        List<IControlParam> params = new ArrayList<>(new QueryBalanceImpl(new BillParameter(ControlFixture.BILL, 9001L)).queryDimenMember());
        assertEquals(List.of("A01", "A02"), params.stream().map(p -> p.getMember(false, "Account").getNumber()).toList());
        assertAmount("50", params.get(1).getAmount());
        // Header fields still apply per row: row two keeps entity E01 and bill number EXP-9001.
        assertEquals("E01", params.get(1).getMember(false, "Entity").getNumber());
        assertEquals("EXP-9001", params.get(1).getBizNumber());
        KDBizException error = assertThrows(KDBizException.class,
                () -> new QueryBalanceImpl(new BillParameter(ControlFixture.BILL, fixture.bill(9002L, "A03", "0"))).queryBalance());
        assertEquals("error-null-entry", error.getErrorCode().getCode());
    }

    @Test
    void aCallerHandingInEntryRowsToDeductByEntryGetsAParamPerRow() {
        ControlFixture fixture = new ControlFixture(true);
        H2Store.update("update t_eb_adddimmaterule_card set faccountfieldid = ?", save("eb_billfield", "number", "entryentity.account").getLong("id"));
        H2Store.update("update t_eb_dimmaterulevalue set fvaluefield = 'entryentity.amount'");
        BillParameter parameter = new BillParameter(ControlFixture.BILL, fixture.bill(9001L, "A03", "0"));
        // Standard off and deduct-by-entry on make the query take the rows handed in through
        // bizObjMaps.
        parameter.getControlManager().setStandard(false);
        parameter.getControlManager().setDeductByEntry(true);
        for (String[] row : new String[][]{{"1", "A01", "100"}, {"2", "A02", "50"}}) {
            // Each map is one entry row, with flattened field paths such as
            // entryentity.account.number; the calendar's month argument 2 is zero-based, so it
            // means the third month.
            parameter.bizObjMaps.add(new HashMap<>(Map.of("id", "9001", "billno", "EXP-9001", "org.number", "E01", "bizdate",
                    new GregorianCalendar(2024, 2, 15).getTime(), "project.number", "P01", "entryentity.id", row[0],
                    "entryentity.account.number", row[1], "entryentity.amount", new BigDecimal(row[2]))));
        }
        List<IControlParam> params = new ArrayList<>(new QueryBalanceImpl(parameter).queryDimenMember());
        assertEquals(List.of("A01", "A02"), params.stream().map(p -> p.getMember(false, "Account").getNumber()).toList());
        assertAmount("50", params.get(1).getAmount());
    }

    @Test
    void aWriteOffBillTakesTheWrittenOffAmountOffTheSourceBillsMembers() {
        ControlFixture fixture = new ControlFixture(true);
        H2Store.update("alter table t_ctl_expense add fsourcebill varchar(100)");
        IControlParam source = new QueryBalanceImpl(new BillParameter(ControlFixture.BILL, fixture.bill(9001L, "A01", "300")))
                .queryDimenMember().iterator().next();
        // Saving a submit control record for source bill 9001 (A01, 300) gives the write-off an
        // earlier record to take amounts off.
        SaveServiceHelper.save(new DynamicObject[]{BgControlRecord.createFromControlParam(source, ControlFixture.BILL,
                source.getBizModel().getDimensions(), new java.util.Date(), "submit").getObject()});
        fixture.bill(9003L, "A02", "100");
        // Bill 9003 (A02, 100) names 9001 as its source.
        H2Store.update("update t_ctl_expense set fsourcebill = '9001' where fid = 9003");
        long scheme = save("eb_writeoffscheme_pro", "number", "W1").getLong("id");
        // Write-off scheme W1 maps the bill field, the sourcebill field and the amount field; the
        // process entry then points at W1.
        H2Store.update("insert into t_eb_writeoffinfo (fentryid, fid, fwriteoffbillid, fwriteoffsourcebillid, fwriteoffvalueid) values (?, ?, ?, ?, ?)",
                801L, scheme, save("eb_billfield", "number", ControlFixture.BILL).getLong("id"),
                save("eb_billfield", "number", "sourcebill").getLong("id"), save("eb_billfield", "number", "amount").getLong("id"));
        H2Store.update("update t_eb_bgcontrolprocessentry set fwriteoffschemeid = ?", scheme);
        BillParameter parameter = new BillParameter(ControlFixture.BILL, 9003L);
        parameter.getControlManager().setOccupation(false);
        parameter.getControlManager().setExecute(true);

        List<IBudgetBalance> balances = new ArrayList<>(new QueryBalanceImpl(parameter).queryBalance());
        // The bill's own balance comes first and the write-off second.
        assertEquals(2, balances.size());
        IControlParam writeOff = (IControlParam) balances.get(1);
        assertTrue(writeOff.isWriteOffs());
        assertEquals("9001", writeOff.getRefBizId());
        assertEquals("A01", writeOff.getMember(false, "Account").getNumber());
        // The write-off carries the source bill's A01 and the negated write-off amount, so 100
        // becomes -100.
        assertAmount("-100", writeOff.getAmount());
        assertAmount("0", writeOff.getBudget());
    }

    /** The keys that one calculation locked can be locked by the next one once the first releases them. */
    @Test
    void releasedControlLocksAreTakenByTheNextCalculation() {
        // There is no assertion: tryLock throws KDBizException when a key is held, so the second
        // handler succeeds only because the first unlocked the same key.
        LockHandler first = new LockHandler(List.of("E1|A01"));
        first.tryLock();
        first.unlock();
        new LockHandler(List.of("E1|A01")).tryLock();
    }
}
