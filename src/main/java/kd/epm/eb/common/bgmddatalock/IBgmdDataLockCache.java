package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.Set;

/**
 * 业务模型的数据锁定范围
 */
public interface IBgmdDataLockCache {

    /** 所给各维度成员是否落在某个锁定范围内 */
    boolean isDataLockScope(Map<String, Set<String>> dimMembers);
}
