/*
 * Holds one user's member permissions in one model for one dimension combination, together with
 * the detail rows that DimMemberPermChecker flattens. The header fields are final and set by the
 * constructor. The row map starts empty; it can be filled in place through the getter or replaced
 * through the setter.
 */
package kd.epm.eb.common.permission.pojo;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * 一个用户在一个维度（组合）上的成员权限，明细按seq分行
 */
public class DimMembPermRecord {
    private final long id;
    private final long modelId;
    private final String dimShortNums;
    private final long uid;
    private final long bizModelId;
    private final PermGroupEnum permGroup;
    private final long modifierId;
    private final Timestamp modifyTime;
    /**
     * Keyed by seq, with each value one row of details, one per dimension. The getter hands out
     * this map itself, so callers that add rows change this record.
     */
    private Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new HashMap<>(16);

    public DimMembPermRecord(long id, long modelId, String dimShortNums, long uid, long bizModelId,
                             PermGroupEnum permGroup, long modifierId, Timestamp modifyTime) {
        this.id = id;
        this.modelId = modelId;
        this.dimShortNums = dimShortNums;
        this.uid = uid;
        this.bizModelId = bizModelId;
        this.permGroup = permGroup;
        this.modifierId = modifierId;
        this.modifyTime = modifyTime;
    }

    public long getId() {
        return id;
    }

    public long getModelId() {
        return modelId;
    }

    public String getDimShortNums() {
        return dimShortNums;
    }

    public long getUid() {
        return uid;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }

    public long getModifierId() {
        return modifierId;
    }

    public Timestamp getModifyTime() {
        return modifyTime;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }

    /**
     * Replaces the whole map. A null map would make DimMemberPermChecker's constructor throw when
     * it reads values().
     */
    public void setAllDetailRecords(Map<Integer, DimMembPermDetailRecord[]> allDetailRecords) {
        this.allDetailRecords = allDetailRecords;
    }
}
