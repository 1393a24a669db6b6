/*
 * Immutable member number paired with its leaf flag; both are set once in the constructor and have
 * no setters.
 */
package kd.epm.eb.spread.template.dimension;

/**
 * 页面筛选（区域视角）上的成员及其是否明细
 */
public class PageViewDimMember {

    private final String number;
    private final boolean leaf;

    public PageViewDimMember(String number, boolean leaf) {
        this.number = number;
        this.leaf = leaf;
    }

    public String getNumber() {
        return number;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
