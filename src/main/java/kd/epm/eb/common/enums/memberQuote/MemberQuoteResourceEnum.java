/*
 * getIndex returns the stored int code. View is 0 and Template is 1, the same as their ordinals.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 引用成员的资源类型（t_eb_memberquoteentry.fsourcetype）：0 视图，1 布局（模板）
 */
public enum MemberQuoteResourceEnum {
    View(0),
    Template(1);

    private final int index;

    MemberQuoteResourceEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
