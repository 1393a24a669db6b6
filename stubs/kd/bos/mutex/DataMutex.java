// Stand-in for the host platform's network mutex on data objects: in-JVM locks, each held by one user until
// released.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private static String key(String dataObjId, String entityKey) {
        return entityKey + "/" + dataObjId;
    }

    /** Locks the object for the current user; refused while another user holds it. */
    public synchronized boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        Map<String, String> held = LOCKS.get(key(dataObjId, entityKey));
        if (held != null) {
            return userId.equals(held.get("userid")) && operationKey.equals(held.get("operationkey"));
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", userId);
        info.put("groupid", groupId);
        info.put("operationkey", operationKey);
        info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
        LOCKS.put(key(dataObjId, entityKey), info);
        return true;
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        Map<String, String> held = LOCKS.get(key(dataObjId, entityKey));
        return held != null && operationKey.equals(held.get("operationkey")) && LOCKS.remove(key(dataObjId, entityKey), held);
    }

    /** The holder of the lock (userid, lockedTime, …), or an empty map. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> held = LOCKS.get(key(dataObjId, entityKey));
        return held == null ? new HashMap<>() : new HashMap<>(held);
    }

    @Override
    public void close() throws IOException {
    }
}
