// Stand-in for the host platform's distributed lock, in this JVM: a lock from create is held by one DLock until it
// is released and refused to any other; a lock from createReentrant is held by one thread, which may take it again.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final ConcurrentHashMap<String, DLock> HELD = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ReentrantLock> REENTRANT = new ConcurrentHashMap<>();

    private final String key;
    private final ReentrantLock reentrant;

    private DLock(String key, ReentrantLock reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, null);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, REENTRANT.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    /** The host's lighter locking mode; the same here. */
    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        if (reentrant != null) {
            return reentrant.tryLock();
        }
        return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
    }

    /** Waits until the lock is free, then takes it. */
    public void lock() {
        if (reentrant != null) {
            reentrant.lock();
            return;
        }
        while (!tryLock()) {
            Thread.onSpinWait();
        }
    }

    public void unlock() {
        if (reentrant != null) {
            if (reentrant.isHeldByCurrentThread()) {
                reentrant.unlock();
            }
        } else {
            HELD.remove(key, this);
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
