/*
 * Reads a model's budget-period members in start-date order and fills in missing start and end
 * dates for yearly periods numbered FY plus a year. hasModifyDefault detects a period not starting
 * on its year's first day, getFirstPeriod returns the earliest dated period, and modifyStartDate
 * copies that period's month, day and time into the gaps.
 */
package kd.epm.eb.business.model;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.base.DbUtils;

/**
 * 预算期间：各年度期间（编码 FY+年份）的起止日期。默认从1月1日起；
 * 模型改过默认起始日时，新加的期间按最早期间的起始月日补上起止日期
 */
public class BudgetPeriodService {
    private static final BudgetPeriodService INSTANCE = new BudgetPeriodService();
    /**
     * matches() is used, so the whole number must be FY followed by exactly four digits, which
     * give the year.
     */
    private static final Pattern YEAR = Pattern.compile("FY(\\d{4})");

    public static BudgetPeriodService getInstance() {
        return INSTANCE;
    }

    private DynamicObjectCollection periods(Long modelId) {
        // Sorted by ascending start date, which getFirstPeriod relies on.
        return QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id,number,startdate",
                new QFilter("model", "=", modelId).toArray(), "startdate");
    }

    /** 模型的期间中有不从1月1日起的 */
    public boolean hasModifyDefault(Long modelId) {
        Calendar calendar = Calendar.getInstance();
        for (DynamicObject period : periods(modelId)) {
            Date start = period.getDate("startdate");
            if (start != null) {
                calendar.setTime(start);
                // Uses a default time-zone Calendar; periods without a start date are ignored.
                if (calendar.get(Calendar.DAY_OF_YEAR) != 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 起始日期最早的期间，没有时为 null */
    public DynamicObject getFirstPeriod(Long modelId) {
        for (DynamicObject period : periods(modelId)) {
            if (period.getDate("startdate") != null) {
                return period;
            }
        }
        return null;
    }

    /** 没有起止日期的年度期间：起始为该年的、与最早期间相同的月日，截止为一年后的前一天 */
    public void modifyStartDate(Long modelId, DynamicObject firstPeriod) {
        if (firstPeriod == null) {
            return;
        }
        Calendar first = Calendar.getInstance();
        first.setTime(firstPeriod.getDate("startdate"));
        for (DynamicObject period : periods(modelId)) {
            Matcher matcher = YEAR.matcher(period.getString("number"));
            // Only undated periods with a matching number are filled; dated periods are left
            // unchanged.
            if (period.getDate("startdate") != null || !matcher.matches()) {
                continue;
            }
            // Only the year of the clone changes: if the first period starts on the first of month
            // M, FY year N starts on the first of M in year N and ends the day before the first of
            // M in year N+1.
            Calendar start = (Calendar) first.clone();
            start.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.YEAR, 1);
            end.add(Calendar.DAY_OF_MONTH, -1);
            // Each period is updated by its id in a separate statement.
            DB.update(DbUtils.EPM_DBROUTE, "update t_eb_structofbudgetperiod set fstartdate = ?, fenddate = ? where fid = ?",
                    new Object[]{new java.sql.Timestamp(start.getTimeInMillis()), new java.sql.Timestamp(end.getTimeInMillis()), period.getLong("id")});
        }
    }
}
