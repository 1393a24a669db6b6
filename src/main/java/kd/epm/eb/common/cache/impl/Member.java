/*
 * Represents one node of a member tree, with its parent link, children, long code, level and
 * attributes. Tree building in this package sets the parent, long code, level and owning view
 * through package-private setters. fill, fillMetric and fillSource load the row attributes, and
 * other code only reads them. The order of children follows the order in which setParent was
 * called.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 维度成员（维度成员树或视图中的一个节点）
 */
public class Member extends BaseCache {
    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    /**
     * Null for a root, in which case getParentId reports 0.
     */
    private Member parent;
    private final List<Member> children = new ArrayList<>();
    private String longNumber;
    private int level;
    private boolean leaf;
    private int seq;
    private Long datasetId;
    private String aggType;
    private String storageType;
    private Date periodDate;

    public Member(Dimension dimension, Long id, String number, String name) {
        super(id, number, name);
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Member getParent() {
        return parent;
    }

    public Long getParentId() {
        return parent == null ? 0L : parent.getId();
    }

    /**
     * Also appends this member to the parent's children, so it must be called once per member; a
     * second call would list the member twice.
     */
    void setParent(Member parent) {
        this.parent = parent;
        parent.children.add(this);
    }

    /** 本成员及其全部下级 */
    public List<Member> getAllMembers() {
        // Collects in preorder: the member first, then each child's subtree in children order.
        List<Member> all = new ArrayList<>();
        all.add(this);
        for (Member child : children) {
            all.addAll(child.getAllMembers());
        }
        return all;
    }

    /** 是否分析视图中的成员；成员树中的成员都是基础成员 */
    public boolean isAnalyzeMember() {
        // Always false in this class.
        return false;
    }

    public List<Member> getChildren() {
        return children;
    }

    public String getLongNumber() {
        return longNumber;
    }

    void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public int getSeq() {
        return seq;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /** 汇总方式 */
    public String getAggType() {
        return aggType;
    }

    /** 是否开启聚合：设置了汇总方式 */
    public boolean hasAgg() {
        // Whitespace only counts as unset, so " " gives false.
        return aggType != null && !aggType.trim().isEmpty();
    }

    /** 存储类型 */
    public String getStorageType() {
        return storageType;
    }

    /** 预算期间的开始日期 */
    public Date getPeriodDate() {
        return periodDate;
    }

    void fill(boolean leaf, int seq, Long datasetId, String aggType, String storageType, Date periodDate) {
        this.leaf = leaf;
        this.seq = seq;
        this.datasetId = datasetId;
        this.aggType = aggType;
        this.storageType = storageType;
        this.periodDate = periodDate;
    }

    private String datatype;
    private boolean noLeafStorage;

    /** 度量的数据类型（MetricDataTypeEnum） */
    public String getDatatype() {
        return datatype;
    }

    /** 度量是否支持非明细存储 */
    public boolean isNoLeafStorage() {
        return noLeafStorage;
    }

    void fillMetric(String datatype, boolean noLeafStorage) {
        this.datatype = datatype;
        this.noLeafStorage = noLeafStorage;
    }

    /**
     * Set during tree building to the view or dimension whose tree holds this member.
     */
    private AbstractView viewOrDim;
    private String source;

    /** 成员所在的树：视图或维度 */
    public AbstractView getViewOrDim() {
        return viewOrDim;
    }

    void setViewOrDim(AbstractView viewOrDim) {
        this.viewOrDim = viewOrDim;
    }

    /**
     * Starts at 0, so members never passed to fillSource report no referenced view.
     */
    private Long refViewId = 0L;

    /** 视图成员引用的来源视图，0为不引用 */
    public Long getRefViewId() {
        return refViewId;
    }

    void fillSource(String source, Long refViewId) {
        this.source = source;
        this.refViewId = refViewId;
    }

    /** 成员来源（MemberSourceEnum），数据中未记录时为空 */
    public String getSource() {
        return source;
    }

    /** 下级中的明细成员（自身为明细时为自身） */
    public List<Member> getLeaf() {
        List<Member> leaves = new ArrayList<>();
        // Either the leaf flag or an empty child list stops the descent, so a member flagged leaf
        // that still has children returns only itself. Example: A with children B (leaf) and C,
        // where C has child D, gives B, D.
        if (isLeaf() || children.isEmpty()) {
            leaves.add(this);
        } else {
            children.forEach(child -> leaves.addAll(child.getLeaf()));
        }
        return leaves;
    }
}
