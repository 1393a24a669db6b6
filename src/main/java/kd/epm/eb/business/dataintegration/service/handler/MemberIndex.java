/*
 * Records member number paths in a tree of nested HashMaps, one level per array position, with a
 * shared sentinel object marking the last position, so repeated combinations can be detected.
 * checkAndAdd reports whether a full path was already recorded and records it if not; check only
 * tests and adds nothing.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.utils.ObjectCache;

public class MemberIndex {

    private static Object nullObj = new Object();

    private ObjectCache objectCache = ObjectCache.get();

    private Map<String, Object> memberNodes = new HashMap<>(16);

    public boolean checkAndAdd(String[] memberNumbers) {
        return checkAndAdd(memberNumbers, 0, memberNodes, true, memberNumbers.length);
    }

    public boolean check(String[] memberNumbers, int maxIndex) {
        return checkAndAdd(memberNumbers, 0, memberNodes, false, maxIndex);
    }

    /**
     * Example: after [A,B,C] is added, adding it again returns true; check([A,B,X],2) finds A,
     * then B as a map, and returns true, while check([A,Y,X],2) returns false.
     */
    private boolean checkAndAdd(String[] memberNumbers, int index, Map<String, Object> memberNodes, boolean isAdd,
                                int maxIndex) {
        Object obj = memberNodes.get(memberNumbers[index]);
        if (index == memberNumbers.length - 1) {
            if (obj == null) {
                if (isAdd) {
                    memberNodes.put(objectCache.valueOf(memberNumbers[index]), nullObj);
                }
                return false;
            } else {
                return true;
            }
        } else {
            if (obj == null) {
                if (isAdd) {
                    obj = new HashMap<>(16);
                    memberNodes.put(objectCache.valueOf(memberNumbers[index]), obj);
                    if (index == maxIndex - 1) {
                        return false;
                    } else {
                        checkAndAdd(memberNumbers, index + 1, (Map<String, Object>) obj, isAdd, maxIndex);
                    }
                }
                return false;
            } else {
                if (index == maxIndex - 1) {
                    return obj != nullObj;
                }
                return checkAndAdd(memberNumbers, index + 1, (Map<String, Object>) obj, isAdd, maxIndex);
            }
        }
    }
}
