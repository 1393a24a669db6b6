/*
 * Serializable bean for one condition picked in the member selector: the ids and numbers of the
 * member and its view, a range code, and flags for exclusion, property value and variable.
 * TemplateProcessHelper builds it from JSON, so its bean property names are the keys read there.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;

/**
 * 成员条件：维度成员选择器选出的一个成员（或变量、属性值）及其范围
 * <p>成员按编码记录；属性值另记长编码（属性编码!属性值编码），变量编码以 @ 开头。</p>
 */
public class MemberCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    /**
     * Example for a property value: property P1 with value V1 gives P1!V1, while number alone
     * holds only one code.
     */
    private String longnumber;
    private Long viewIdLong;
    private String viewNumber;
    /** 成员范围，RangeEnum 的 index */
    private String range;
    /** 是否为排除条件 */
    private Boolean removeBoolean;
    /** 是否为属性值 */
    private boolean prop;
    /** 是否为变量 */
    private boolean variable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
