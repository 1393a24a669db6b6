/*
 * Sets the control result to beyond-budget when a controlled parameter exceeds what it may use.
 * Build it with getInterface, then call setParameter and setControlParams before check or calc,
 * because a breach writes through the parameter's result. check compares the requested amount with
 * the current balance, while calc looks at the balance left after an adjustment. Every breach is
 * logged, even when the setting allows overrun.
 */
package kd.epm.eb.control.impl.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;

/**
 * 余额校验：金额超出余额（调整检查时调整后余额为负）且控制设置不允许超出时，结果为超出预算
 */
public class BalanceCheck {
    private final LogStats stats;
    private IControlParameter parameter;
    private Collection<IControlParam> controlParams = new ArrayList<>();

    private BalanceCheck(LogStats stats) {
        this.stats = stats;
    }

    public static BalanceCheck getInterface(LogStats stats) {
        return new BalanceCheck(stats);
    }

    public BalanceCheck setParameter(IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public BalanceCheck setControlParams(Collection<IControlParam> controlParams) {
        this.controlParams = controlParams;
        return this;
    }

    /** 查询：金额大于余额的受控参数 */
    public void check() {
        for (IControlParam param : controlParams) {
            BigDecimal amount = param.getAmount();
            // Only parameters flagged for a budget query that carry an amount are compared, and an
            // amount equal to the balance passes. Amount 100 against balance 80 goes to beyond;
            // amount 80 against 80 does not.
            if (param.isQueryBudget() && amount != null && amount.compareTo(param.getBalance()) > 0) {
                beyond(param);
            }
        }
    }

    /** 调整检查：调整后余额为负的参数 */
    public void calc() {
        for (IControlParam param : controlParams) {
            // The parameter is flagged only when its post-adjustment balance is strictly below
            // zero; a balance of exactly zero passes.
            if (param.getAdjustCheckFlag() && param.getAdjustCheckBalance().signum() < 0) {
                beyond(param);
            }
        }
    }

    private void beyond(IControlParam param) {
        stats.add("beyond " + param.getBizNumber() + " balance " + param.getBalance());
        // A missing setting is treated as not allowing overrun. This class only ever raises the
        // result and never lowers it, so a single disallowed breach decides the outcome.
        if (param.getSetting() == null || !param.getSetting().isBeyond()) {
            parameter.getResult().setResult(ControlResultEnum.BEYOND);
        }
    }
}
