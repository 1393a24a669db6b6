/*
 * Runs one control calculation. It installs the given business models into the shared control
 * data, queries a balance per parameter through CalcBalance, then checks the results with
 * BalanceCheck. Call setParameter and setModels before handler. Each handler call appends to
 * controlParams, so a second call adds the parameters again.
 */
package kd.epm.eb.control.impl.calc;

import java.util.ArrayList;
import java.util.Collection;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 控制计算：按单据的方案在各业务模型上算出余额，再做余额校验
 */
public class CalcControl {
    private final BgControlData controlData;
    private IControlParameter parameter;
    private Collection<BizModel> models = new ArrayList<>();
    private final Collection<IControlParam> controlParams = new ArrayList<>();

    private CalcControl(BgControlData controlData) {
        this.controlData = controlData;
    }

    public static CalcControl getInterface(BgControlData controlData) {
        return new CalcControl(controlData);
    }

    public void setParameter(IControlParameter parameter) {
        this.parameter = parameter;
    }

    public void setModels(Collection<BizModel> models) {
        this.models = models;
    }

    /** 计算余额并校验 */
    public void handler() {
        // This must run before the balance query is built, because the query receives this same
        // control data and the call replaces its models.
        controlData.setBizModels(models);
        CalcBalance calc = new CalcBalance(parameter, controlData, null);
        controlParams.addAll(calc.queryBudget());
        BalanceCheck.getInterface(controlData.getStats()).setParameter(parameter).setControlParams(controlParams).check();
    }

    public Collection<IControlParam> getControlParams() {
        return controlParams;
    }
}
