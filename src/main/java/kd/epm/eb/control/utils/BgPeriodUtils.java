/*
 * Turns the members or budget periods of control parameters into dates. The static parseBizTime
 * reads the year and period numbers, or a budget period number, from a parameter's occupation
 * side, keeps only their digits and builds the first day of that month. An instance wraps one
 * model cache and works with custom budget periods that carry their own start dates.
 */
package kd.epm.eb.control.utils;

import java.util.Date;
import java.util.GregorianCalendar;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;

/**
 * 预算期间
 */
public class BgPeriodUtils {

    /**
     * 占用侧成员的业务时间：年（FY2024）与期间（M_M03）的数字，或预算期间（FY2024.M_M03）；没有时为null
     */
    public static Date parseBizTime(IControlParam param) {
        Member year = param.getMember(false, SysDimensionEnum.Year.getNumber());
        Member period = param.getMember(false, SysDimensionEnum.Period.getNumber());
        String yearNum = year == null ? null : year.getNumber();
        String periodNum = period == null ? null : period.getNumber();
        Member budgetPeriod = param.getMember(false, SysDimensionEnum.BudgetPeriod.getNumber());
        // The budget period is used only when there is no year member. If a year exists but the
        // period is missing, the month falls back to January rather than being taken from the
        // budget period.
        if (yearNum == null && budgetPeriod != null && budgetPeriod.getNumber() != null) {
            String[] parts = budgetPeriod.getNumber().split("\\.");
            yearNum = parts[0];
            periodNum = parts.length > 1 ? parts[1] : null;
        }
        String y = digits(yearNum);
        // A year with no digits, or no year at all, gives null.
        if (y.isEmpty()) {
            return null;
        }
        String m = digits(periodNum);
        // Only digits count, so "M_M03" gives 3. The month is clamped to 1–12 and defaults to 1,
        // and the calendar month is zero-based, hence month - 1. For example, "FY2024" with
        // "M_M03" gives 1 March 2024.
        int month = m.isEmpty() ? 1 : Math.min(Math.max(Integer.parseInt(m), 1), 12);
        return new GregorianCalendar(Integer.parseInt(y), month - 1, 1).getTime();
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /**
     * The model cache that both instance methods read from. It is set once in the constructor.
     */
    private kd.epm.eb.common.cache.IModelCacheHelper cache;

    public BgPeriodUtils(kd.epm.eb.common.cache.IModelCacheHelper cache) {
        this.cache = cache;
    }

    /** 预算期间成员带起始日期（自定义期间） */
    public boolean isPeriodUserDefine() {
        kd.epm.eb.common.cache.impl.Dimension dimension = cache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        // Returns true as soon as any BudgetPeriod member has a period date. It returns false when
        // the model has no BudgetPeriod dimension.
        return dimension != null && dimension.getAllMembers().stream().anyMatch(m -> m.getPeriodDate() != null);
    }

    /** 自定义期间的起始日期 */
    public Date parseBizTime(String periodNumber) {
        kd.epm.eb.common.cache.impl.Member member = cache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, periodNumber);
        // A member that is not found, or has no date, falls back to the current time rather than
        // null.
        return member == null || member.getPeriodDate() == null ? new Date() : member.getPeriodDate();
    }
}
