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

    /** 依次以分隔符连接 */
    public static String join(Iterable<String> items, char separator) {
        return String.join(String.valueOf(separator), items);
    }
}
