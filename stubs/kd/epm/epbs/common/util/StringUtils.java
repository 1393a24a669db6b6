// Stand-in for the maker's string utility.
package kd.epm.epbs.common.util;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
