/*
 * Serializable carrier for one version-copy condition: its category code, dimension number, view
 * id and member conditions. It offers both a no-argument constructor with setters and a full
 * constructor, and exposes the conditions list as held, without copying it.
 */
package kd.epm.eb.common.versioncopy;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 版本复制条件：一个维度在视图中的成员条件，类别见 CopyConditionTypeEnum
 */
public class VersionCopyConditionDto implements Serializable {
    /**
     * A fixed version id keeps serialized forms compatible as long as the field types stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds a CopyConditionTypeEnum code such as "1", as text.
     */
    private String type;
    private String dimNumber;
    private Long viewId;
    /**
     * Serializing this object also requires the list and its MemberCondition elements to be
     * serializable.
     */
    private List<MemberCondition> conditions;

    public VersionCopyConditionDto() {
    }

    public VersionCopyConditionDto(String type, String dimNumber, Long viewId, List<MemberCondition> conditions) {
        this.type = type;
        this.dimNumber = dimNumber;
        this.viewId = viewId;
        this.conditions = conditions;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<MemberCondition> conditions) {
        this.conditions = conditions;
    }

    @Override
    public String toString() {
        // Prints conditions through the list's own toString.
        return "VersionCopyConditionDto{type=" + type + ", dimNumber=" + dimNumber + ", viewId=" + viewId + ", conditions=" + conditions + '}';
    }
}
