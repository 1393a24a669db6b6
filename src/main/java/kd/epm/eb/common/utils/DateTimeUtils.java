/*
 * Converts between Date and LocalDateTime and formats a LocalDateTime as text, always in the
 * system default time zone.
 */
package kd.epm.eb.common.utils;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期时间的转换与格式化
 */
public class DateTimeUtils {

    public static LocalDateTime parse(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String format(LocalDateTime time) {
        // A new SimpleDateFormat is made per call because that class is not thread-safe; null
        // gives an empty string.
        return time == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date.from(time.atZone(ZoneId.systemDefault()).toInstant()));
    }
}
