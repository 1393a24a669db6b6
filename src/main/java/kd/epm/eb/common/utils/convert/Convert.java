/*
 * Lenient converters from text or objects to int, boolean and BigDecimal, treating null and blank
 * as zero, false or a given default.
 */
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;

/**
 * 类型转换
 */
public class Convert {

    /** 文本转整数，空文本为0 */
    public static int toInt(String value) {
        // Non-integer text such as "1.5" throws NumberFormatException.
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /** 文本或布尔转布尔："true"、"1" 为真 */
    public static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        // Anything else, such as "yes" or "2", is false, and so is null.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** 文本或布尔转布尔，空值（空文本）为给定的缺省值 */
    public static boolean toBool(Object value, boolean defaultValue) {
        // Whitespace-only text also takes the default.
        return value == null || value.toString().trim().isEmpty() ? defaultValue : toBool(value);
    }

    /** 数值或文本转BigDecimal，空值为空 */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Converts through toString, so a Double 0.1 becomes 0.1 as printed; blank text throws
        // NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }
}
