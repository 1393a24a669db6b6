// Stand-in for the host platform's distributed lock: an in-JVM lock per key; a key held by one holder is refused
// to another until released.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final ConcurrentHashMap<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
    }

    public void unlock() {
        HELD.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }
}
