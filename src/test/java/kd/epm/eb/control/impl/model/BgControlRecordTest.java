/*
 * Tests the round trip of a budget control record: a record built from a control parameter is
 * saved and queried back, then turned into a parameter again whose budget-side members come from
 * the model's control version. controlledModel must run first in each test, because it sets the
 * fixture field that param and the assertions read ids from. The second test expects a record
 * whose model has no control version to be refused with a business exception.
 */
package kd.epm.eb.control.impl.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class BgControlRecordTest extends DataStoreTest {

    /**
     * Occupation-side members as dimension and member pairs; param looks each up in the fixture
     * ids as "dimension:member", so every pair must also appear in controlledModel's dims.
     */
    private static final String[][] OCCUPATION = {{"Entity", "E01"}, {"Account", "A01"}, {"Year", "FY2024"}, {"Period", "M_M03"},
            {"Version", "ACTUAL"}, {"ChangeType", "Occupation"}, {"AuditTrail", "EntityInput"}, {"Project", "P01"}};

    private ModelFixture fixture;

    private BizModel controlledModel() {
        fixture = new ModelFixture("CTL");
        // Each row is a dimension followed by its members. Only Account starts with A_ROOT, so A01
        // is saved under A_ROOT and every other member is saved with no parent.
        String[][] dims = {{"Entity", "E01"}, {"Account", "A_ROOT", "A01"}, {"Year", "FY2024"}, {"Period", "M_M03"},
                {"Version", "V1", "ACTUAL"}, {"ChangeType", "CurrentPeriod", "Occupation"}, {"AuditTrail", "ATTotal", "EntityInput"},
                {"Project", "P01"}};
        for (int d = 0; d < dims.length; d++) {
            fixture.dimension(dims[d][0], d);
            for (int m = 1; m < dims[d].length; m++) {
                fixture.member(dims[d][0], dims[d][m], "A_ROOT".equals(dims[d][1]) && m > 1 ? "A_ROOT" : null);
            }
        }
        long busModel = fixture.businessModel("BM1");
        // Pairs budget version V1 with actual version ACTUAL and audit trail EntityInput; the
        // read-back test expects V1 on the budget side because of this row.
        save("eb_controlversion", "model", fixture.model, "bussmodel", busModel, "version", fixture.ids.get("Version:V1"),
                "acversion", fixture.ids.get("Version:ACTUAL"), "audittrail", fixture.ids.get("AuditTrail:EntityInput"));
        // Takes the first cached model, relying on this being the only control version in the
        // store.
        return CacheServiceHelper.queryCacheByScenVerNoTime().iterator().next();
    }

    private ControlParam param(BizModel bizModel) {
        ControlParam param = new ControlParam();
        param.setBizModel(bizModel);
        param.setBizId("9001");
        param.setBizNumber("EXP-1");
        param.setAmount(new BigDecimal("150"));
        param.setSetting(new BgControlSetting());
        for (String[] o : OCCUPATION) {
            Member m = new Member(fixture.ids.get(o[0] + ":" + o[1]), o[1], o[1]);
            m.setDimension(bizModel.getDimension(o[0]));
            param.setMember(false, m);
        }
        // The budget side carries A_ROOT while the occupation side carries its child A01, so the
        // test can tell which side the saved row keeps.
        Member budgetAccount = new Member(fixture.ids.get("Account:A_ROOT"), "A_ROOT", "A_ROOT");
        budgetAccount.setDimension(bizModel.getDimension("Account"));
        param.setMember(true, budgetAccount);
        return param;
    }

    @Test
    void aRecordIsWrittenAndReadBackIntoAParamOnItsBudgetMembers() {
        BizModel bizModel = controlledModel();
        BgControlRecord record = BgControlRecord.createFromControlParam(param(bizModel), "ctl_expense", bizModel.getDimensions(),
                new Date(), "submit");
        assertEquals(BgControlRecord.Status.CONFIRM, record.getStatus());

        DynamicObject row = record.getObject();
        SaveServiceHelper.save(new DynamicObject[]{row});
        DynamicObject back = QueryServiceHelper.queryOne("eb_bgcontrolrecord", "amount,accountmember,userdefined1,biznumber",
                new QFilter("id", "=", row.getLong("id")).toArray());
        assertEquals(0, new BigDecimal("150").compareTo(back.getBigDecimal("amount")));
        // The row keeps the occupation account A01, not A_ROOT, and the custom dimension Project
        // lands in the userdefined1 column.
        assertEquals(fixture.ids.get("Account:A01"), back.getLong("accountmember"));
        assertEquals(fixture.ids.get("Project:P01"), back.getLong("userdefined1"));

        BgControlRecord read = BgControlRecordUtils.query("9001", Map.of(bizModel.getKey(), bizModel)).get(0);
        // Month index 2 is March. The expected biz time below is the first of March, so the
        // rebuilt parameter must move the 15th to the start of its period.
        read.setExtBizTime(new GregorianCalendar(2024, 2, 15).getTime());
        IControlParam param = BgControlRecord.createControlParam(null, List.of(read)).get(0);
        // Budget-side members are derived: Account goes back to A_ROOT, Version maps from ACTUAL
        // to V1 through the control version, and ChangeType becomes CurrentPeriod.
        assertEquals("A_ROOT", param.getMember(true, "Account").getNumber());
        assertEquals("V1", param.getMember(true, "Version").getNumber());
        assertEquals("ACTUAL", param.getMember(false, "Version").getNumber());
        assertEquals("CurrentPeriod", param.getMember(true, "ChangeType").getNumber());
        assertEquals(new GregorianCalendar(2024, 2, 1).getTime(), param.getBizTime());
    }

    @Test
    void aRecordOfAModelWithNoControlVersionIsRefused() {
        BizModel bizModel = controlledModel();
        BgControlRecord record = BgControlRecord.createFromControlParam(param(bizModel), "ctl_expense", bizModel.getDimensions(),
                new Date(), "submit");
        // Model key -1 has no control version row. The dimensions are copied across so that the
        // model key is the only thing that differs from the first test's record.
        record.setBizModel(new BizModel(-1L, "X", "X"));
        record.getBizModel().setDimension(bizModel.getDimensions());
        assertThrows(KDBizException.class, () -> BgControlRecord.createControlParam(null, List.of(record)));
    }
}
