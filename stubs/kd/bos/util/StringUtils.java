// Stand-in for the host platform's string helper.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }
}
