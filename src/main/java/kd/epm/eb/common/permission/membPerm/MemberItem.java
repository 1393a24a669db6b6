package kd.epm.eb.common.permission.membPerm;

/**
 * 待校验的成员：是否维度成员、成员ID、视图ID、序号
 */
public class MemberItem {
    private final boolean member;
    private final long id;
    private final long viewId;
    private final int seq;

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
