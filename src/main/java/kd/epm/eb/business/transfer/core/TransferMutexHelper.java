/*
 * Keeps imports and saves of the same model and business type from running at once, using two
 * named locks in MutexServiceHelper that share one key. Each check method looks up the other
 * operation's lock and throws with the holder's name if that lock is present and not expired.
 * executeWithSaveLock chains the import check, save-lock acquisition, the caller's work and the
 * release. The import lock is only read in this class and is never requested or released here.
 */
package kd.epm.eb.business.transfer.core;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.ebBusiness.serviceHelper.MutexServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 导入与保存互斥工具类，通过互斥锁（MutexServiceHelper）实现导入与保存操作的互斥
 */
public class TransferMutexHelper {

    private static final Log log = LogFactory.getLog(TransferMutexHelper.class);

    //锁对象 - 导入
    private static final String IMPORT_ENTITY_KEY = "eb_bizimportpage";

    //锁对象 - 保存
    private static final String SAVE_ENTITY_KEY = "eb_bizsave";

    //锁操作 - 互斥锁
    private static final String OP_KEY = "mutex";

    private TransferMutexHelper() {
    }

    /**
     * 保存前置检查：查询导入互斥锁信息，若导入锁数据存在且锁未过期则抛出异常提示
     *
     * @param modelId 模型ID
     * @param bizType 业务类型
     */
    public static void checkImportLockBeforeSave(long modelId, String bizType) {
        // The key joins the model id and business type, for example 100 and "X" give "100_X". The
        // save lock uses the same key, which is what makes the two operations conflict.
        String lockKey = modelId + "_" + bizType;
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockKey, IMPORT_ENTITY_KEY, OP_KEY);
        if (MapUtils.isNotEmpty(lockInfo)) {
            String lockTimeString = lockInfo.get("lockedTime");
            // A lock older than the configured keep time counts as stale and is ignored. A lock
            // without lockedTime counts as active, and a non-numeric lockedTime throws
            // NumberFormatException.
            if (lockTimeString != null && System.currentTimeMillis() - Long.parseLong(lockTimeString) > MutexServiceHelper.getLockKeepTimeMsLong()) {
                return;
            }
            // Falls back to the raw userid text when no user name is found, so the message always
            // names someone if the lock recorded a userid.
            String userName = MutexServiceHelper.getUserName(MapUtils.getLong(lockInfo, "userid", 0L));
            if (StringUtils.isBlank(userName)) {
                userName = lockInfo.get("userid");
            }
            throw new KDBizException(String.format(ResManager.loadKDString("用户\"%1$s\"正在执行导入操作，不能保存。", "TransferMutexHelper_1", "epm-eb-business", new Object[0]), userName));
        }
    }

    /**
     * 导入前置检查：查询保存互斥锁信息，若保存锁数据存在且锁未过期则抛出异常提示
     *
     * @param modelId 模型ID
     * @param bizType 业务类型
     */
    public static void checkSaveLockBeforeImport(long modelId, String bizType) {
        String lockKey = modelId + "_" + bizType;
        // Mirror of the save-time check: here the save lock is inspected before an import is
        // allowed.
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockKey, SAVE_ENTITY_KEY, OP_KEY);
        if (MapUtils.isNotEmpty(lockInfo)) {
            String lockTimeString = lockInfo.get("lockedTime");
            if (lockTimeString != null && System.currentTimeMillis() - Long.parseLong(lockTimeString) > MutexServiceHelper.getLockKeepTimeMsLong()) {
                return;
            }
            String userName = MutexServiceHelper.getUserName(MapUtils.getLong(lockInfo, "userid", 0L));
            if (StringUtils.isBlank(userName)) {
                userName = lockInfo.get("userid");
            }
            throw new KDBizException(String.format(ResManager.loadKDString("用户\"%1$s\"正在执行保存操作，不能导入。", "TransferMutexHelper_2", "epm-eb-business", new Object[0]), userName));
        }
    }

    /**
     * 尝试获取保存锁
     *
     * @param modelId 模型ID
     * @param bizType 业务类型
     * @return true-获取成功，false-获取失败
     */
    public static boolean acquireSaveLock(long modelId, String bizType) {
        String lockKey = modelId + "_" + bizType;
        // Returns false when the lock cannot be granted, for example when another holder has it,
        // rather than throwing.
        return MutexServiceHelper.request(lockKey, SAVE_ENTITY_KEY, OP_KEY);
    }

    /**
     * 释放保存锁
     *
     * @param modelId 模型ID
     * @param bizType 业务类型
     */
    public static void releaseSaveLock(long modelId, String bizType) {
        String lockKey = modelId + "_" + bizType;
        MutexServiceHelper.release(lockKey, SAVE_ENTITY_KEY, OP_KEY);
    }

    /**
     * 带锁保障执行保存操作，包含导入互斥检查、获取保存锁和自动释放保存锁的完整保存生命周期
     *
     * @param modelId  模型ID
     * @param bizType  业务类型
     * @param runnable 保存操作逻辑
     */
    public static void executeWithSaveLock(long modelId, String bizType, Runnable runnable) {
        // The import check comes first, so a running import is reported by name instead of as a
        // generic lock failure.
        checkImportLockBeforeSave(modelId, bizType);
        boolean acquired = acquireSaveLock(modelId, bizType);
        // The throw happens before the try block, so a lock that was never acquired is never
        // released.
        if (!acquired) {
            throw new KDBizException(ResManager.loadKDString("获取保存锁失败，请稍后重试。", "TransferMutexHelper_3", "epm-eb-business", new Object[0]));
        }
        try {
            runnable.run();
        } finally {
            // Released even when the runnable throws, so a failed save does not block later
            // imports until the lock expires.
            releaseSaveLock(modelId, bizType);
        }
    }
}
