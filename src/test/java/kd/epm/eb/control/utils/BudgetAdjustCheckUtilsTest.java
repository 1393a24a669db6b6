/*
 * Tests how adjustment rows become adjusted values and how those values reach a balance query and
 * the adjust check page. getAdjustValueMap sums rows that share a key. The sums go to
 * QueryBalanceImpl through a BillParameter with adjustCheck set, and openAdjustCheckPage shows the
 * resulting balances. rootValue drives calcParentValue alone, to check that a parent's value adds
 * its children's values to its own.
 */
package kd.epm.eb.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.epm.eb.business.dataintegration.service.handler.MemberIndex;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.testing.BillParameter;
import kd.epm.eb.testing.ControlFixture;
import kd.epm.eb.testing.DataStoreTest;

class BudgetAdjustCheckUtilsTest extends DataStoreTest {

    /**
     * Each row is one adjustment line of bill ADJ-1 on E01, CNY, FY2024 M_M03, Budget and project
     * P01; only the account and value vary.
     */
    private static CompareDataPojo row(ControlFixture fixture, String account, String value) {
        CompareDataPojo row = new CompareDataPojo();
        row.setModel(fixture.model.model);
        row.setBizmodel(fixture.busModel);
        row.setBillNumber("ADJ-1");
        row.setOrgnumber("E01");
        row.setAccountNumber(account);
        row.setCurrencyNumber("CNY");
        row.setYearNumber("FY2024");
        row.setPreiod("M_M03");
        row.setDatatypeNumber("Budget");
        row.setCustomdimMemberMap(new HashMap<>(Map.of("Project", "P01")));
        row.setAdjustdata(new BigDecimal(value));
        return row;
    }

    @Test
    void adjustedValuesAreSummedPerKeyAndShownOnTheCheckPage() {
        ControlFixture fixture = new ControlFixture(true);
        Map<String, BigDecimal> values = BudgetAdjustCheckUtils.getAdjustValueMap(
                List.of(row(fixture, "A01", "-100"), row(fixture, "A01", "-50"), row(fixture, "A02", "-30")), BudgetAdjustCheckUtils.ADJUST_VALUE, "adjust");
        // The two A01 rows share this key, so -100 + -50 gives -150, while the A02 row of -30 goes
        // under its own key. The expected key carries AuditTrail_ATTotal and Project_Project,
        // which the rows never set.
        String key = fixture.model.model + "!Entity_E01!Account_A01!DataType_Budget!AuditTrail_ATTotal!Currency_CNY!Project_Project!Period_FY2024_M_M03!billnumber_ADJ-1";
        assertEquals(0, new BigDecimal("-150").compareTo(values.get(key)));

        // No bill id is given, so the query runs on the member combinations set below rather than
        // on a saved bill.
        BillParameter parameter = new BillParameter(ControlFixture.BILL, null);
        parameter.adjustCheck = true;
        parameter.adjustValues.putAll(values);
        List<Map<String, String>> members = new ArrayList<>();
        members.add(new HashMap<>(Map.of("Entity", "E01", "Account", "A01", "Year", "FY2024", "Period", "M_M03", "Currency", "CNY",
                "Version", "V1", "billNumber", "ADJ-1")));
        parameter.calcParameter = new CalcMemberParameter(fixture.model.model, members);
        Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
        // The summed -150 must come back as the adjust check amount of the single balance for A01.
        assertEquals(0, new BigDecimal("-150").compareTo(balances.iterator().next().getAdjustCheckAmount()));

        FormView view = new FormView();
        BudgetAdjustCheckUtils.openAdjustCheckPage(view, balances, new HashMap<>());
        assertEquals("bgc_adjustcheck", view.getShownForm().getFormId());
        assertEquals(ShowType.Modal, view.getShownForm().getOpenStyle().getShowType());
        // The balances reach the page as JSON text in its custom params, carrying the bill number.
        assertTrue(view.getShownForm().getCustomParams().get(BudgetAdjustCheckUtils.ADJUST_CHECK_BALANCE_KEY).toString().contains("\"bizNumber\":\"ADJ-1\""));
    }

    /** The adjusted value under A_ROOT after calcParentValue, given each account's own adjusted value on E01 for bill ADJ-1. */
    private static BigDecimal rootValue(Map<String, String> accountValues) {
        ControlFixture fixture = new ControlFixture(true);
        String m = String.valueOf(fixture.model.model);
        MemberIndex index = new MemberIndex();
        // The index holds only the A_ROOT combination, so that is the only parent value computed.
        // The index is registered under the dataset id of A01's account member.
        index.checkAndAdd(new String[]{m, "Entity_E01", "Account_A_ROOT", "billnumber_ADJ-1"});
        Map<Long, MemberIndex> indexes = new HashMap<>();
        indexes.put(ModelCacheContext.getOrCreate(fixture.model.model).getMember("Account", 0L, "A01").getDatasetId(), index);
        Map<String, BigDecimal> values = new HashMap<>();
        accountValues.forEach((account, value) -> values.put(m + "!Entity_E01!Account_" + account + "!billnumber_ADJ-1", new BigDecimal(value)));
        // calcParentValue writes into values in place, so the root value is read back from the
        // same map.
        BudgetAdjustCheckUtils.calcParentValue(indexes, values, ModelCacheContext.getOrCreate(fixture.model.model), fixture.busModel);
        return values.get(m + "!Entity_E01!Account_A_ROOT!billnumber_ADJ-1");
    }

    @Test
    void aParentsAdjustedValueIsTheSumOfItsChildren() {
        assertEquals(0, new BigDecimal("-130").compareTo(rootValue(Map.of("A01", "-100", "A02", "-30"))));
    }

    @Test
    void aParentsOwnAdjustedValueIsKeptBesideItsChildren() {
        // A_ROOT's own -20 is added to A01's -100, giving -120; the parent's value is not replaced
        // by its children's.
        assertEquals(0, new BigDecimal("-120").compareTo(rootValue(Map.of("A01", "-100", "A_ROOT", "-20"))));
    }
}
