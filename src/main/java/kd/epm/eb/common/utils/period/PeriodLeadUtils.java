/*
 * Shifts budget period numbers by a signed offset counted in the number's own granularity: years
 * for FY2024, quarters for FY2024.Q_Q1, months for FY2024.M_M01. parse turns text into a
 * PeriodLead, and get applies it, optionally memoizing results in a map the caller supplies.
 */
package kd.epm.eb.common.utils.period;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 期间偏移：按偏移量前后移动预算期间编码（年 FY2024，季 FY2024.Q_Q1，月 FY2024.M_M01），偏移单位为编码自身的期间类型
 */
public class PeriodLeadUtils {

    /**
     * Group 1 is the year, group 2 the period kind and group 3 the period number; a bare year
     * leaves groups 2 and 3 null.
     */
    private static final Pattern PERIOD = Pattern.compile("FY(\\d{4})(?:\\.(Q_Q|M_M)(\\d{1,2}))?");

    /** 偏移量，负数向前 */
    public static class PeriodLead {
        private final int offset;

        public PeriodLead(int offset) {
            this.offset = offset;
        }

        public int getOffset() {
            return offset;
        }
    }

    /** 维度是否期间类维度 */
    public static boolean hasPeriodDim(String dimNumber) {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) || SysDimensionEnum.Year.getNumber().equals(dimNumber);
    }

    /** 解析偏移量（如 -2、1、+1），无法解析时为空 */
    public static PeriodLead parse(String offset) {
        // Blank text and non-integers such as "1.5" both give null; Integer.parseInt accepts a
        // leading plus sign.
        if (offset == null || offset.trim().isEmpty()) {
            return null;
        }
        try {
            return new PeriodLead(Integer.parseInt(offset.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 偏移后的期间编码，编码格式不可识别时为空；结果按“编码|偏移”缓存 */
    public static String get(String periodNumber, PeriodLead lead, Map<String, String> cache) {
        if (periodNumber == null || lead == null) {
            return null;
        }
        String key = periodNumber + '|' + lead.getOffset();
        // Uses containsKey rather than a null check, so unrecognized numbers, cached as null, are
        // also served from the cache.
        if (cache != null && cache.containsKey(key)) {
            return cache.get(key);
        }
        String result = null;
        Matcher m = PERIOD.matcher(periodNumber);
        if (m.matches()) {
            int year = Integer.parseInt(m.group(1));
            if (m.group(2) == null) {
                result = "FY" + (year + lead.getOffset());
            } else {
                int perYear = "Q_Q".equals(m.group(2)) ? 4 : 12;
                // Counts periods from year zero so that carries across years come out of floor
                // arithmetic: FY2024.M_M11 shifted by +3 gives index 24301, which is FY2025.M_M02.
                int index = year * perYear + Integer.parseInt(m.group(3)) - 1 + lead.getOffset();
                // floorMod and floorDiv keep negative shifts correct: FY2024.Q_Q1 shifted by -1
                // gives index 8095, which is FY2023.Q_Q4.
                int no = Math.floorMod(index, perYear) + 1;
                // Months are zero-padded to two digits; quarters are not padded.
                result = "FY" + Math.floorDiv(index, perYear) + '.' + m.group(2) + (perYear == 12 ? String.format("%02d", no) : String.valueOf(no));
            }
        }
        if (cache != null) {
            cache.put(key, result);
        }
        return result;
    }
}
