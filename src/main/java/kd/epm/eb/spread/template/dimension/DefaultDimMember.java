/*
 * Default member reference that fastjson builds for every IDimensionMember property. Scope and
 * exclude each have two getters: one with a default for code, excluded from the JSON, and one that
 * writes only meaningful values, so the JSON stays minimal across a round trip.
 */
package kd.epm.eb.spread.template.dimension;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.common.enums.RangeEnum;

public class DefaultDimMember implements IDimensionMember {

    private Long id;
    private String number;
    private String type;
    private String longNumber;
    /**
     * Null means unset; getScope then reads it as RangeEnum.ONLY.
     */
    private Integer scope;
    /**
     * A primitive field: setIsExclude maps both null and false to false.
     */
    private boolean isExclude;
    private String name;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getLongNumber() {
        return longNumber;
    }

    @Override
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    @JSONField(serialize = false)
    public int getScope() {
        // For example, a null scope gives RangeEnum.ONLY.getIndex(), and a stored scope is
        // returned unchanged.
        return scope == null ? RangeEnum.ONLY.getIndex() : scope;
    }

    /** 存储的范围，未设置时不写出 */
    @JSONField(name = "scope")
    public Integer getScopeValue() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    @Override
    @JSONField(serialize = false)
    public boolean getIsExclude() {
        return isExclude;
    }

    /** 存储的排除标记，不排除时不写出 */
    @JSONField(name = "isExclude")
    public Boolean getIsExcludeValue() {
        // false gives null, which fastjson omits by default, so "isExclude":false is never
        // written.
        return isExclude ? Boolean.TRUE : null;
    }

    public void setIsExclude(Boolean isExclude) {
        // A JSON null becomes false, the same as an explicit false.
        this.isExclude = Boolean.TRUE.equals(isExclude);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
