/*
 * Copies a permission item grant from one feature to another for the users who already hold it,
 * running each configured upgrade once per flag. upgrade walks UPGRADE_MAP in insertion order and
 * hands each entry to upgradeOne. upgradeOne checks the flag, locks on flag plus account, checks
 * the flag again, lets PermissionServiceHelper.appendPermItemAuthUpgrade do the copy, and then
 * records the flag.
 */
package kd.epm.eb.business.upgrade;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 权限项权限自动升级，给以前某功能下拥有某权限项的用户，自动拥有新功能下的新权限项
 *
 */
public class PermItemUpgradeService {

    private static final Log log = LogFactory.getLog(PermItemUpgradeService.class);

    // 旧功能 entity type id
    private static final String OLD_ENTITY_TYPE_ID = "eb_taskmonitor_jc";

    // 新功能 entity type id
    private static final String NEW_ENTITY_TYPE_ID = "eb_taskmonitor_new";

    // 权限项 id
    private static final String PERM_ITEM_ID = "47150e89000000ac";

    /**
     * 升级参数映射表：key=升级标记，value={旧功能entityTypeId, 旧权限项id, 新功能entityTypeId, 新权限项id, 业务应用id}
     */
    private static final Map<String, Object[]> UPGRADE_MAP = new LinkedHashMap<String, Object[]>() {
        {
            // 升级项 - 将旧功能的权限项 升级给 新功能的权限项
            put("TASK_MONITOR_PERM_UPGRADE", new Object[]{
                    OLD_ENTITY_TYPE_ID,                // 旧功能
                    PERM_ITEM_ID,                      // 旧权限项
                    NEW_ENTITY_TYPE_ID,                // 新功能
                    PERM_ITEM_ID,                      // 新权限项
                    new Long[]{}                       // 业务应用id
            });
        }
    };

    /**
     * Returns a new instance on every call; all configuration lives in static fields.
     */
    public static PermItemUpgradeService getInstance() {
        return new PermItemUpgradeService();
    }

    /**
     * 执行权限升级
     */
    public void upgrade() {
        // LinkedHashMap keeps the entries in the order they were put. Each entry is handled on its
        // own, and a failure in one is logged inside upgradeOne, so the loop continues.
        for (Map.Entry<String, Object[]> entry : UPGRADE_MAP.entrySet()) {
            String flag = entry.getKey();
            Object[] mapping = entry.getValue();
            upgradeOne(flag, mapping);
        }
    }

    /**
     * Combined with the flag and the current account id to form the lock key.
     */
    private static final String LOCK_KEY_PREFIX = "eb/upgradePerm/";

    /**
     * 升级单个权限项
     *
     * @param flag    升级标记
     * @param mapping 升级参数 [旧功能, 旧权限项, 新功能, 新权限项, 业务应用id]
     */
    private void upgradeOne(String flag, Object[] mapping) {
        // 已升级则跳过
        if (UpdateRecordHelper.isUpdated(flag)) {
            // This check runs before the lock, so an upgrade that is already done never touches
            // the lock.
            return;
        }
        // The account id puts instances serving different accounts under separate locks, while the
        // done-flag check above is keyed by flag alone.
        String accountId = RequestContext.get().getAccountId();
        // 分布式锁
        String lockKey = LOCK_KEY_PREFIX + flag + "/" + accountId;
        try (DLock lock = DLock.create(lockKey)) {
            try {
                // A busy lock is not waited on; this instance skips the upgrade and leaves it to
                // the holder.
                if (lock.tryLock()) {
                    // 双重检查：持有锁后再次判断是否已升级
                    if (UpdateRecordHelper.isUpdated(flag)) {
                        log.info("PermItemUpgrade already upgraded for flag={}, skip.", flag);
                        return;
                    }
                    doUpgrade(flag, mapping);
                    // 标记完成
                    UpdateRecordHelper.addRecord(flag, null, null, true);
                    log.info("PermItemUpgrade completed successfully for flag={}, accountId={}", flag, accountId);
                } else {
                    log.info("PermItemUpgrade lock failed for flag={}, accountId={}, another instance is upgrading, skip.", flag, accountId);
                }
            } catch (Throwable ex) {
                // Throwable is caught, so Errors are logged too. The flag stays unrecorded and the
                // next call retries.
                log.error("PermItemUpgrade error for flag={}, accountId={}: {}", flag, accountId, ex.getMessage(), ex);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 实际执行权限升级操作
     *
     * @param flag    升级标记
     * @param mapping 升级参数
     */
    private void doUpgrade(String flag, Object[] mapping) {
        // The helper takes a list of mappings, so the single mapping is wrapped. Here the old and
        // new item ids are equal, so the same item is carried from eb_taskmonitor_jc to
        // eb_taskmonitor_new with an empty app id array.
        List<Object[]> oldEntPerItem2NewMapList = Collections.singletonList(mapping);
        StringBuilder processInfo = new StringBuilder();
        // The helper writes its progress text into processInfo, which is logged on the next line.
        PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
        log.info("PermItemUpgrade processInfo for flag={}: {}", flag, processInfo);
    }
}
