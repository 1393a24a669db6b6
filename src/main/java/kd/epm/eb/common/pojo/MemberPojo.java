/*
 * Mutable carrier for one member reference: its number, long number, view, range, name, id and
 * owning DimensionPojo. Every field stays null until set. Two boxed flags mark the entry as a
 * variable or a property value.
 */
package kd.epm.eb.common.pojo;

/**
 * 成员：编码、视图、范围，或变量、属性值（长编码为 属性编码!属性值编码）
 */
public class MemberPojo {
    private String memberNumberString;
    private String longMemberNumberString;
    private String viewNumberString;
    private String rangeString;
    /**
     * Boxed, so this is null rather than false until set, and unboxing an unset value throws
     * NullPointerException.
     */
    private Boolean variableBoolean;
    /**
     * Same null behaviour as variableBoolean; an entry can have both flags unset.
     */
    private Boolean propBoolean;

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getLongMemberNumberString() {
        return longMemberNumberString;
    }

    public void setLongMemberNumberString(String longMemberNumberString) {
        this.longMemberNumberString = longMemberNumberString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public String getRangeString() {
        return rangeString;
    }

    public void setRangeString(String rangeString) {
        this.rangeString = rangeString;
    }

    public Boolean getVariableBoolean() {
        return variableBoolean;
    }

    public void setVariableBoolean(Boolean variableBoolean) {
        this.variableBoolean = variableBoolean;
    }

    public Boolean getPropBoolean() {
        return propBoolean;
    }

    public void setPropBoolean(Boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    /**
     * Links the member to its dimension; null until set.
     */
    private DimensionPojo dimensionPojo;
    /**
     * Boxed, so a member whose id was never set stays null here.
     */
    private Long memberIdLong;
    private String memberNameString;

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    public void setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNameString() {
        return memberNameString;
    }

    public void setMemberNameString(String memberNameString) {
        this.memberNameString = memberNameString;
    }
}
