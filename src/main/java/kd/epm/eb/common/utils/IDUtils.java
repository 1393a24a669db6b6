/*
 * Long id checks and conversions that treat null and 0 as the same "no id" value.
 */
package kd.epm.eb.common.utils;

/**
 * ID工具类：空值与0都视为无效ID
 */
public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    /**
     * 转换为Long：数值取整，日期取毫秒数，文本按数字解析，空值或空文本为0
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        String text = value.toString().trim();
        // Text must be an integer: "12" gives 12, while "1.5" or "abc" throws
        // NumberFormatException.
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    public static boolean equals(Long a, Long b) {
        // Both sides go through toLong, so null and 0 compare equal.
        return toLong(a).equals(toLong(b));
    }

    /** 文本形式的ID，空值为空文本 */
    public static String toString(Long id) {
        return id == null ? "" : String.valueOf(id);
    }
}
