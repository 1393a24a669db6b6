/*
 * Mutable bean for one member of a dimension view. It holds the member's own ids, the member it
 * references, the view, dimension and model it belongs to, its parent, and display and tree
 * attributes. ViewMemberManager fills it from a member row and reads it back to build a member
 * object. showChildren and showSelf default to true; every other field starts as null, 0 or false.
 */
package kd.epm.eb.olap.service.view.bean;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 视图中的一个成员：视图成员ID、所引用的成员及其在视图中的位置与属性
 */
public class DimensionViewMember {
    /**
     * ViewMemberManager sets this to the referenced member's id.
     */
    private Long id;
    /**
     * ViewMemberManager never sets this, so it stays null for members built there.
     */
    private Long viewMemberId;
    /**
     * The referenced dimension member's id; buiDimMember uses it as the id of the rebuilt member.
     */
    private Long memberId;
    private Long view;
    private Long dimension;
    private Long model;
    private Long parentId;
    private Long refview;
    /**
     * The number within the view; for a view root it is the member number, then "_", then the view
     * number.
     */
    private String number;
    /**
     * The member's own number, without the view suffix.
     */
    private String showNumber;
    /**
     * ViewMemberManager sets this equal to number.
     */
    private String longNumber;
    private ILocaleString name;
    private ILocaleString simpleName;
    /**
     * 1 for view roots; otherwise the member's level.
     */
    private int level;
    /**
     * buildViewMemberByOldMember does not set this, so it is 0 there; buiDimMember copies it to
     * the member's dseq.
     */
    private int dseq;
    /**
     * Always false for view roots built by ViewMemberManager.
     */
    private boolean isLeaf;
    private String aggoprt;
    /**
     * Set to "C" for built members and copied to the member's status.
     */
    private String status;
    /**
     * Kept as the text "1" or "0", not as a boolean; built members get enable "1" and disable "0".
     */
    private String enable;
    private String disable;
    /**
     * An index from ViewMemberSourceEnum; PRESET for members built from existing members.
     */
    private String viewMembersource;
    private String mergernode;
    private String isoffsetentry;
    /**
     * True by default, so a member shows its children and itself unless turned off.
     */
    private boolean showChildren = true;
    private boolean showSelf = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getViewMemberId() { return viewMemberId; }
    public void setViewMemberId(Long viewMemberId) { this.viewMemberId = viewMemberId; }
    public Long getMemberId() { return memberId; }
    public void setMemberId(Long memberId) { this.memberId = memberId; }
    public Long getView() { return view; }
    public void setView(Long view) { this.view = view; }
    public Long getDimension() { return dimension; }
    public void setDimension(Long dimension) { this.dimension = dimension; }
    public Long getModel() { return model; }
    public void setModel(Long model) { this.model = model; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public Long getRefview() { return refview; }
    public void setRefview(Long refview) { this.refview = refview; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getShowNumber() { return showNumber; }
    public void setShowNumber(String showNumber) { this.showNumber = showNumber; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public ILocaleString getName() { return name; }
    public void setName(ILocaleString name) { this.name = name; }
    public ILocaleString getSimpleName() { return simpleName; }
    public void setSimpleName(ILocaleString simpleName) { this.simpleName = simpleName; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getDseq() { return dseq; }
    public void setDseq(int dseq) { this.dseq = dseq; }
    public boolean isLeaf() { return isLeaf; }
    public void setIsLeaf(boolean isLeaf) { this.isLeaf = isLeaf; }
    public String getAggoprt() { return aggoprt; }
    public void setAggoprt(String aggoprt) { this.aggoprt = aggoprt; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getEnable() { return enable; }
    public void setEnable(String enable) { this.enable = enable; }
    public String getDisable() { return disable; }
    public void setDisable(String disable) { this.disable = disable; }
    public String getViewMembersource() { return viewMembersource; }
    public void setViewMembersource(String viewMembersource) { this.viewMembersource = viewMembersource; }
    public String getMergernode() { return mergernode; }
    public void setMergernode(String mergernode) { this.mergernode = mergernode; }
    public String getIsoffsetentry() { return isoffsetentry; }
    public void setIsoffsetentry(String isoffsetentry) { this.isoffsetentry = isoffsetentry; }
    public boolean isShowChildren() { return showChildren; }
    public void setShowChildren(boolean showChildren) { this.showChildren = showChildren; }
    public boolean isShowSelf() { return showSelf; }
    public void setShowSelf(boolean showSelf) { this.showSelf = showSelf; }
}
