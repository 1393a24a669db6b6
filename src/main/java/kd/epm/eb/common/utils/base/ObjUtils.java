/*
 * Null-tolerant conversions of objects to String, Long and Integer.
 */
package kd.epm.eb.common.utils.base;

/**
 * 对象工具类
 */
public class ObjUtils {

    public static boolean nullOrZero(Long value) {
        return value == null || value == 0L;
    }

    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean notNullOrZero(Long value) {
        return !nullOrZero(value);
    }

    /** 转为Long，空值或空串为null */
    public static Long getLong(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        // Numbers are truncated; text must be an integer, else NumberFormatException is thrown.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /** 转为Integer，空值或不是整数时为null */
    public static Integer getInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Unlike getLong, text that is not an integer gives null; a Double 1.9 still gives 1.
            return value == null ? null : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
