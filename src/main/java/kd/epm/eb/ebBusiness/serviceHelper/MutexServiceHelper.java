/*
 * Thin wrappers over the platform data mutex. Each call opens its own mutex handle, performs one
 * require, release or lock-info lookup, and closes the handle, turning an IOException into a
 * logged false or null. A fixed keep time is exposed for callers that judge lock expiry, and
 * getUserName turns a lock holder's id into a display name.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 网络互斥锁：按数据对象、实体与操作加锁，锁信息含持有人（userid）与加锁时间（lockedTime）
 */
public class MutexServiceHelper {

    private static final Log log = LogFactory.getLog(MutexServiceHelper.class);

    /** 锁的保持时间（毫秒），超过则视为过期 */
    private static final long LOCK_KEEP_TIME_MS = 30L * 60L * 1000L;

    public static boolean request(String dataObjId, String entityKey, String operationKey) {
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            // An IOException, including one raised while closing the handle, is logged and
            // reported as false rather than thrown.
            return mutex.require(dataObjId, operationKey, entityKey, operationKey, true);
        } catch (IOException e) {
            log.error(e);
            return false;
        }
    }

    public static boolean release(String dataObjId, String entityKey, String operationKey) {
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            return mutex.release(dataObjId, entityKey, operationKey);
        } catch (IOException e) {
            log.error(e);
            return false;
        }
    }

    public static Map<String, String> getLockInfo(String dataObjId, String entityKey, String operationKey) {
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            return mutex.getLockInfo(dataObjId, operationKey, entityKey);
        } catch (IOException e) {
            log.error(e);
            // Null here means the lookup raised an IOException, which has been logged.
            return null;
        }
    }

    public static long getLockKeepTimeMsLong() {
        return LOCK_KEEP_TIME_MS;
    }

    public static String getUserName(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", userId).toArray());
        // Null when no user row matches the id.
        return user == null ? null : user.getString("name");
    }
}
