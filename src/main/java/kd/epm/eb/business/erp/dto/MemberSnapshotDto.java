/*
 * Holds one dimension member's snapshot data with plain getters and setters. No field is set or
 * validated at construction, so each field stays null until its setter is called.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 维度成员快照：维度、视图、视图成员与基础成员的JSON、引用视图、自定义属性值
 */
public class MemberSnapshotDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private Long viewId;
    /**
     * A view referenced by viewId, kept apart from viewId itself.
     */
    private Long refViewId;
    private String entityNumber;
    /**
     * The view member serialized as a JSON string.
     */
    private String viewMember;
    /**
     * The base member serialized as a JSON string.
     */
    private String member;
    /**
     * IDs of the member's custom property values.
     */
    private List<Long> propertyValueIds;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getRefViewId() {
        return refViewId;
    }

    public void setRefViewId(Long refViewId) {
        this.refViewId = refViewId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getViewMember() {
        return viewMember;
    }

    public void setViewMember(String viewMember) {
        this.viewMember = viewMember;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public List<Long> getPropertyValueIds() {
        return propertyValueIds;
    }

    public void setPropertyValueIds(List<Long> propertyValueIds) {
        this.propertyValueIds = propertyValueIds;
    }
}
