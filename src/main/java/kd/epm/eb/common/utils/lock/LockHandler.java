/*
 * Takes a distributed lock for each key string, all or none, and frees every lock it holds on
 * unlock.
 */
package kd.epm.eb.common.utils.lock;

import java.util.Collection;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/**
 * 控制计算的锁：按成员组合键加分布式锁
 */
public class LockHandler {
    private final Collection<String> keys;
    /**
     * Holds only the locks actually acquired, in order, so unlock frees just those.
     */
    private final java.util.List<DLock> locks = new java.util.ArrayList<>();

    public LockHandler(Collection<String> keys) {
        this.keys = keys;
    }

    /** 逐个加锁，有一个加不上时释放已加的并报错；计算完后由调用方 unlock 释放 */
    public void tryLock() {
        for (String key : keys) {
            // Equal keys give the same lock name under the eb/control/ prefix, so two handlers
            // given one key contend for one lock.
            DLock lock = DLock.create("eb/control/" + key);
            if (!lock.tryLock()) {
                unlock();
                throw new KDBizException("budget control data " + key + " is locked.");
            }
            locks.add(lock);
        }
    }

    public void unlock() {
        locks.forEach(DLock::unlock);
        locks.clear();
    }
}
