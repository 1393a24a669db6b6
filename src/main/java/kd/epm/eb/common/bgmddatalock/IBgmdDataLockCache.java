/*
 * Tests member combinations against a business model's lock scopes. With only one abstract method
 * it can be supplied as a lambda, as BgmdDataLockService does.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.Set;

/**
 * 业务模型的数据锁定范围
 */
public interface IBgmdDataLockCache {

    /** 所给各维度成员是否落在某个锁定范围内 */
    boolean isDataLockScope(Map<String, Set<String>> dimMembers);

    /** 一个成员组合（维度编码到成员编码）是否被锁定 */
    default boolean isDataLock(Map<String, String> members) {
        // Each member becomes a one-element set, so {Entity:E2} is checked as {Entity:[E2]}.
        Map<String, Set<String>> dimMembers = new java.util.HashMap<>(members.size());
        members.forEach((dim, member) -> dimMembers.put(dim, java.util.Collections.singleton(member)));
        return isDataLockScope(dimMembers);
    }
}
