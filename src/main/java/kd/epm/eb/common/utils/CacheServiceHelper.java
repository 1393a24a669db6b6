package kd.epm.eb.common.utils;

/**
 * 缓存服务
 */
public class CacheServiceHelper {

    /**
     * SQL直接改写实体数据后清除其实体缓存。实体数据经 QueryServiceHelper / BusinessDataServiceHelper 直接读库，
     * 其前面没有实体缓存，故无可清除。
     */
    public static void clearEntityCache(String entityNumber) {
        // 无实体缓存
    }
}
