/*
 * Describes how one resource, such as a view or a template, quotes objects of one dimension. The
 * IDs are fixed at construction. The quoted IDs and their per-member ranges, views and extra info
 * live in mutable collections. All constructors chain to the five-argument one, which leaves the
 * collections empty and the type at MEMBER. The getters return the live collections, so callers
 * add ranges, views and extra info by changing them in place rather than through setters.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 一个资源（模板、视图）对一个维度的成员引用：被引用的成员（或变量、属性、属性值、视图），
 * 各成员的引用范围、所在视图与扩展信息
 */
public class MemberQuoteDao {

    private final Long modelId;
    private final Long datasetId;
    private final Long dimensionId;
    private final MemberQuoteResourceEnum resource;
    private final Long resourceId;
    /**
     * Stays MEMBER unless the constructor that takes a MemberTypeEnum or setMemberType changes it.
     */
    private MemberTypeEnum memberType = MemberTypeEnum.MEMBER;
    /**
     * A LinkedHashSet keeps IDs in the order they were added and stores a repeated ID only once.
     */
    private final Set<Long> memberIds = new LinkedHashSet<>();
    /**
     * Only the constructor that takes a range map fills this on creation. Otherwise it starts
     * empty and callers add to it through the getter.
     */
    private final Map<Long, Set<Integer>> memberRangeMap = new HashMap<>();
    private final Map<Long, Long> memberViewMap = new HashMap<>();
    /**
     * Not final: setExtInfo replaces the whole map with the caller's instance instead of copying
     * entries into it.
     */
    private Map<Long, Map<String, String>> extInfo = new HashMap<>();

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, MemberQuoteResourceEnum resource, Long resourceId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimensionId = dimensionId;
        this.resource = resource;
        this.resourceId = resourceId;
    }

    /** 引用一个对象（如视图） */
    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberQuoteResourceEnum resource,
                          Long resourceId) {
        this(modelId, datasetId, dimensionId, resource, resourceId);
        // memberType stays MEMBER here. A caller quoting another kind of object sets it afterwards
        // with setMemberType.
        memberIds.add(memberId);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds,
                          MemberQuoteResourceEnum resource, Long resourceId, Map<Long, Set<Integer>> memberRangeMap) {
        this(modelId, datasetId, dimensionId, resource, resourceId);
        // addAll and putAll copy the entries, so later changes to the caller's set or map do not
        // reach this object. Passing null for either throws NullPointerException.
        this.memberIds.addAll(memberIds);
        this.memberRangeMap.putAll(memberRangeMap);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds, MemberTypeEnum memberType,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        this(modelId, datasetId, dimensionId, resource, resourceId);
        // The ID set is copied the same way as in the range constructor. memberRangeMap stays
        // empty.
        this.memberIds.addAll(memberIds);
        this.memberType = memberType;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public MemberQuoteResourceEnum getResource() {
        return resource;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberTypeEnum memberType) {
        this.memberType = memberType;
    }

    /**
     * Returns the live set rather than a copy, so changes made by callers alter this quote.
     */
    public Set<Long> getMemberIds() {
        return memberIds;
    }

    /** 成员 -> 引用范围（RangeEnum），未记录的为仅本成员 */
    public Map<Long, Set<Integer>> getMemberRangeMap() {
        return memberRangeMap;
    }

    /** 成员 -> 所在视图 */
    public Map<Long, Long> getMemberViewMap() {
        return memberViewMap;
    }

    /** 成员 -> 扩展信息（如期间变量的偏移 offset） */
    public Map<Long, Map<String, String>> getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(Map<Long, Map<String, String>> extInfo) {
        this.extInfo = extInfo;
    }
}
