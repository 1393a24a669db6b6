/*
 * Null-tolerant string checks and joining helpers.
 */
package kd.epm.eb.common.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** 对象的文本，空对象为空串 */
    public static String toNoEmptyString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean equals(String a, String b) {
        // Two nulls are equal; null and a non-null string are not.
        return a == null ? b == null : a.equals(b);
    }

    /** 以分隔符连接各项 */
    public static String join(Iterable<String> items, char separator) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // The separator is added only once the builder already holds text.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /** 各元素的文本以分隔符连接，空元素为空文本 */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            if (text.length() > 0) {
                text.append(separator);
            }
            // A null element adds no text, but a separator is still placed before the next element
            // once text exists.
            text.append(item == null ? "" : item);
        }
        return text.toString();
    }

    public static String join(Object[] items, String separator) {
        return join(java.util.Arrays.asList(items), separator);
    }

}
