/*
 * Converts between Date and OA dates, a day count with a fractional time part, in the system
 * default time zone.
 */
package kd.epm.eb.common.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * 值转换：OA日期为自1899-12-30起的天数，小数部分为当天时间
 */
public class ConvertUtils {

    private static final LocalDateTime OA_BASE = LocalDateTime.of(1899, 12, 30, 0, 0);

    public static Date convertFromOADate(double oaDate) {
        // The day count becomes whole milliseconds, rounded; for example 1.5 gives 129600000 ms,
        // which is 1899-12-31 12:00.
        long millis = Math.round(oaDate * 86400000d);
        return Date.from(OA_BASE.plusNanos(millis * 1000000L).atZone(ZoneId.systemDefault()).toInstant());
    }

    public static double convertToOADate(Date date) {
        // The difference is truncated to milliseconds before it is divided back into days.
        long millis = java.time.Duration.between(OA_BASE.atZone(ZoneId.systemDefault()).toInstant(), date.toInstant()).toMillis();
        return millis / 86400000d;
    }
}
