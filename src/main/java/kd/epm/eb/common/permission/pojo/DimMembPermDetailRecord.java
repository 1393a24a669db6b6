/*
 * Holds one cell of a permission row: the granted member, or a property value when isMember is
 * false, on one dimension, together with the row's permission bits. dimIndex is a position in the
 * dimension list that DimMemberPermChecker receives. Details sharing a seq form one array in
 * DimMembPermRecord's map. Every field is final except permVal.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * 成员权限明细：维度组合中一个维度的成员或属性值，同一seq的明细组成一行权限
 */
public class DimMembPermDetailRecord {
    private final long mainId;
    private final long entryId;
    private final long memberId;
    private final long viewId;
    /**
     * Holds bit flags that are tested against DimMembPermType.getDivNum; DimMemberPermChecker
     * reads this only from the first detail of a row.
     */
    private byte permVal;
    private final int seq;
    private final boolean isMember;
    private final int dimIndex;

    public DimMembPermDetailRecord(long mainId, long entryId, long memberId, long viewId, byte permVal, int seq,
                                   boolean isMember, int dimIndex) {
        this.mainId = mainId;
        this.entryId = entryId;
        this.memberId = memberId;
        this.viewId = viewId;
        this.permVal = permVal;
        this.seq = seq;
        this.isMember = isMember;
        this.dimIndex = dimIndex;
    }

    public long getMainId() {
        return mainId;
    }

    public long getEntryId() {
        return entryId;
    }

    public long getMemberId() {
        return memberId;
    }

    public long getViewId() {
        return viewId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isMember() {
        return isMember;
    }

    public int getDimIndex() {
        return dimIndex;
    }
}
