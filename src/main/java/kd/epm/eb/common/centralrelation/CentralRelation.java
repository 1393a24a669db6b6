/*
 * Holds one central relation of an approval schema: the entity id and, per dimension number, the
 * member conditions it covers. All three values are stored as passed in, without copying.
 */
package kd.epm.eb.common.centralrelation;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 集团审批方案中的一条归口关系：集团组织（归口组织），及其归口的业务维度成员条件（维度编码 -> 成员条件）
 */
public class CentralRelation {

    private final Long schemaId;
    private final Long entityId;
    /**
     * Keyed by dimension number; the map given to the constructor is the one returned.
     */
    private final Map<String, List<MemberCondition>> centralDimMemberInfo;

    public CentralRelation(Long schemaId, Long entityId, Map<String, List<MemberCondition>> centralDimMemberInfo) {
        this.schemaId = schemaId;
        this.entityId = entityId;
        this.centralDimMemberInfo = centralDimMemberInfo;
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public Long getEntityId() {
        return entityId;
    }

    /** 没有成员条件时为空 */
    public Map<String, List<MemberCondition>> getCentralDimMemberInfo() {
        return centralDimMemberInfo;
    }
}
