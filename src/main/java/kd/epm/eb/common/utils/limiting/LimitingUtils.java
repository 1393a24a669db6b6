/*
 * Reads throttling settings from budget parameters: the cap on member combinations in one balance
 * query, and whether multidimensional queries use OR conditions.
 */
package kd.epm.eb.common.utils.limiting;

import java.util.Collection;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 限流：预算余额查询的成员组合条数上限，多维查询的或条件开关（预算参数）
 */
public class LimitingUtils {

    /** 余额查询的成员组合上限（参数 bgcontrol_balance_limit，默认10000） */
    public static int getControlBalanceLimiting() {
        // A stored value of 0 or less is raised to 1.
        return BgParamUtils.loadIntParam("bgcontrol_balance_limit", 10000, 1, Integer.MAX_VALUE);
    }

    public static boolean isLimiting(Collection<?> items, int limit) {
        // Strictly greater, so a collection of exactly limit items is not limited, and null is not
        // limited either.
        return items != null && items.size() > limit;
    }

    /** 多维查询按成员组合用或条件（参数 bgcontrol_or_filter = 1） */
    public static boolean isEnableOrFilter() {
        return BgParamUtils.loadIntParam("bgcontrol_or_filter", 0, 0, 1) == 1;
    }
}
