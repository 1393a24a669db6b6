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
}
