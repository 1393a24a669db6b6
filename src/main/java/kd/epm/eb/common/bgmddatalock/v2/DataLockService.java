/*
 * Keeps data-lock scopes in one process-wide model-dimension cache of untyped values. On a member
 * change it drops every entry of the event's model, across all its business models, so the next
 * read reloads them.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import kd.epm.eb.common.cache.ModelDimensionCache;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;

/**
 * 数据锁缓存：按体系、业务模型存放锁定范围，成员变更后清除该体系的缓存
 */
public class DataLockService extends ModelDimensionCache<Object> {

    private static final DataLockService INSTANCE = new DataLockService();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    public void clearCache(MemberChangeEvent event) {
        remove(event.getModelId());
    }
}
