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
}
