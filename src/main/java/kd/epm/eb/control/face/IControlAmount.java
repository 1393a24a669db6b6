/*
 * One occupation or execution amount: its member combination, the requesting organization and
 * account, whether it is an occupation, and its value.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Member;

/**
 * 占用或执行的金额：维度成员组合与值
 */
public interface IControlAmount {

    Member getMember(boolean isBudget, String dimensionNumber);

    /** 请求组织与请求科目的键 */
    String getReqKey();

    Member getReqOrgUnitOcc();

    Member getReqAccountOcc();

    boolean isOccupation();

    BigDecimal getOccValue();

    /** 预算侧上级成员组合的键 */
    Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members);
}
