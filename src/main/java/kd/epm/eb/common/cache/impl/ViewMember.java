/*
 * A member of a view tree that keeps both the dimension member id, used as its id, and the view
 * member's own row id.
 */
package kd.epm.eb.common.cache.impl;

/**
 * 视图成员：ID为对应维度成员的ID，另记视图成员自身的ID
 */
public class ViewMember extends Member {
    private static final long serialVersionUID = 1L;

    private final Long viewMemberId;

    public ViewMember(Dimension dimension, Long memberId, Long viewMemberId, String number, String name) {
        super(dimension, memberId, number, name);
        this.viewMemberId = viewMemberId;
    }

    public Long getViewMemberId() {
        return viewMemberId;
    }

    /** 所在视图的ID */
    public Long getViewId() {
        // Returns 0 when getViewOrDim returns null.
        return getViewOrDim() == null ? 0L : getViewOrDim().getId();
    }
}
