package kd.epm.eb.common.utils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 预算控制缓存：单据的控制字段
 */
public class CacheServiceHelper {

    private static final Map<String, Set<String>> FIELDS = new ConcurrentHashMap<>();

    private static String fieldsKey(String billType, boolean isOpenApi) {
        return billType + "!" + isOpenApi;
    }

    public static Set<String> getFieldsCache(String billType, boolean isOpenApi) {
        return FIELDS.get(fieldsKey(billType, isOpenApi));
    }

    public static void setFieldsCache(String billType, boolean isOpenApi, Set<String> fields) {
        FIELDS.put(fieldsKey(billType, isOpenApi), fields);
    }
}
