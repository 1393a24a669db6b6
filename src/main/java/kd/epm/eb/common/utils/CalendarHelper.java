/*
 * Wraps a Calendar set to the given date in the default time zone and locale, and reads the year
 * from it.
 */
package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期的年月日
 */
public class CalendarHelper {

    private final Calendar calendar = Calendar.getInstance();

    public CalendarHelper(Date date) {
        calendar.setTime(date);
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }
}
