/*
 * Read-only view of budget figures for one member combination in a business model. Each dimension
 * member can be asked for on the budget side or on the occupation side. The adjust-check getters
 * give the same kinds of figures as seen by an adjustment check.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 预算余额：一组维度成员上的预算、占用、执行与余额
 */
public interface IBudgetBalance {

    BizModel getBizModel();

    /** isBudget：true 预算侧，false 占用（实际）侧 */
    Member getMember(boolean isBudget, String dimensionNumber);

    /**
     * Shorthand for the organization member on the chosen side, like the other single-dimension
     * getters below.
     */
    Member getOrgUnit(boolean isBudget);

    Member getAccount(boolean isBudget);

    Member getMetric(boolean isBudget);

    Member getYear(boolean isBudget);

    Member getPeriod(boolean isBudget);

    /**
     * The control setting these figures belong to.
     */
    BgControlSetting getSetting();

    String getBizNumber();

    /** 预算数 */
    BigDecimal getBudget();

    /** 在途占用预算（审计轨迹 BudgetOccupation） */
    BigDecimal getBudgetOccupation();

    /** 实际占用 */
    BigDecimal getOccupation();

    /** 实际执行 */
    BigDecimal getExecute();

    /** 余额：预算减在途占用、实际占用与执行 */
    BigDecimal getBalance();

    /** 调整检查：本单调整额 */
    BigDecimal getAdjustCheckAmount();

    /** 调整检查：调整后的预算 */
    BigDecimal getAdjustCheckBudget();

    /** 调整检查：除本单外的占用 */
    BigDecimal getAdjustCheckOccupation();

    /** 调整检查：调整后的余额 */
    BigDecimal getAdjustCheckBalance();
}
