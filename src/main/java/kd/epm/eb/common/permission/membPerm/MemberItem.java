/*
 * Holds one member to be checked; DimMemberPermChecker.check receives these keyed by dimension
 * number and reads only getId. id and seq are fixed at construction, while the flags, view and
 * number are set afterwards.
 */
package kd.epm.eb.common.permission.membPerm;

/**
 * 待校验的成员：是否维度成员、成员ID、视图ID、序号
 */
public class MemberItem {
    private boolean member;
    private final long id;
    private long viewId;
    private final int seq;
    private boolean numberFirst;
    private String memberNum;

    /** 按编码给出的成员 */
    public MemberItem() {
        // id is final, so an item built this way always has id 0.
        this(false, 0L, 0L, 0);
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    /** 视图为空时取维度自身 */
    public void setViewId(Long viewId) {
        this.viewId = viewId == null ? 0L : viewId;
    }

    public void setNumberFirst(boolean numberFirst) {
        this.numberFirst = numberFirst;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public MemberItem(boolean member, long id, long viewId, int seq) {
        this.member = member;
        this.id = id;
        this.viewId = viewId;
        this.seq = seq;
    }

    public long getId() {
        return id;
    }
}
