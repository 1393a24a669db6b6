/*
 * Represents one dimension as its own member tree plus its views, keyed by view ID in insertion
 * order. Member lookups take a view ID: null or 0 means this dimension's tree, and any other ID is
 * looked up among the views. Other getters expose the short code, mapped field, member entity and
 * the entity's table.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 维度：维度自身的成员树及其视图
 */
public class Dimension extends AbstractView {
    private static final long serialVersionUID = 1L;

    private final int seq;
    private final String memberModel;
    /**
     * LinkedHashMap keeps views in the order addView was called, and getViewList returns them in
     * that order as a new list.
     */
    private final Map<Long, View> views = new LinkedHashMap<>();

    public Dimension(Long id, String number, String name, int seq, String memberModel) {
        super(id, number, name);
        this.seq = seq;
        this.memberModel = memberModel;
    }

    public int getSeq() {
        return seq;
    }

    /** 成员树实体 */
    public String getMemberModel() {
        return memberModel;
    }

    /** 成员树实体的表 */
    public String getMemberTable() {
        // Resolves the member entity through the platform's metadata cache and returns its alias
        // as the table name.
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(memberModel).getAlias();
    }

    /** 不区分成员（None）的编码：维度缩写加 None */
    public String getNoneNumber() {
        // Example: the short code EN gives ENNone, and with no short code a dimension coded Entity
        // gives EntityNone.
        return getShortNumber() + "None";
    }

    public View getView(Long viewId) {
        return views.get(viewId);
    }

    void addView(View view) {
        views.put(view.getId(), view);
    }

    public List<Long> getViewList() {
        return new ArrayList<>(views.keySet());
    }

    private String shortNumber;
    private String fieldMapped;

    /** 维度缩写，未设置时为维度编码 */
    public String getShortNumber() {
        // Null and empty both fall back to the code.
        return shortNumber == null || shortNumber.isEmpty() ? getNumber() : shortNumber;
    }

    /** 自定义维度在数据表中的字段（dim1、dim2…） */
    public String getFieldMapped() {
        return fieldMapped;
    }

    void fill(String shortNumber, String fieldMapped) {
        this.shortNumber = shortNumber;
        this.fieldMapped = fieldMapped;
    }

    /** 视图中的成员，视图ID为空或0时取维度自身的成员树 */
    public Member getMember(Long viewId, String number) {
        if (viewId == null || viewId == 0L) {
            return getMember(number);
        }
        View view = getView(viewId);
        // An unknown view ID gives null instead of falling back to the dimension's own tree.
        return view == null ? null : view.getMember(number);
    }

    /** 视图中的成员，视图ID为空或0时取维度自身的成员树 */
    public Member getMember(Long viewId, Long id) {
        if (viewId == null || viewId == 0L) {
            return getMember(id);
        }
        View view = getView(viewId);
        return view == null ? null : view.getMember(id);
    }

    /** 维度自身成员树中的成员 */
    public Member getStructOfMember(Long id) {
        return getMember(id);
    }

    /** 维度自身成员树中的成员 */
    public Member getStructOfMember(String number) {
        return getMember(number);
    }

    /** 属于该数据集的维度成员 */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        List<Member> members = new ArrayList<>();
        for (Member member : getAllMembers()) {
            // A null dataset ID matches nothing, so the result is then empty.
            if (datasetId != null && datasetId.equals(member.getDatasetId())) {
                members.add(member);
            }
        }
        return members;
    }

    /** 是否系统预置维度（自定义维度为否） */
    public boolean isPreset() {
        for (kd.epm.eb.common.enums.SysDimensionEnum sys : kd.epm.eb.common.enums.SysDimensionEnum.values()) {
            // The Project entry is skipped, so a dimension whose code matches it is reported as
            // not preset.
            if (sys != kd.epm.eb.common.enums.SysDimensionEnum.Project && sys.getNumber().equals(getNumber())) {
                return true;
            }
        }
        return false;
    }
}
