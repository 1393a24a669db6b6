/*
 * Builds an insertion-ordered map from alternating key and value arguments. A repeated key
 * overwrites the earlier value.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以键、值交替的参数建 map
 */
public class MapInitHelper {

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keyValues) {
        Map<K, V> map = new LinkedHashMap<>(keyValues.length);
        // Reads the arguments in pairs and ignores an odd trailing key, so ("a", 1, "b") gives
        // {a=1}. The casts are unchecked, so a wrong type only fails when the value is read.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}
