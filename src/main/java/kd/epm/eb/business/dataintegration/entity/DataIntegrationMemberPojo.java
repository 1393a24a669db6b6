/*
 * Mutable bean for one member chosen in an execution range: the member's id and number, its
 * dimension, a range value and a property flag.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * 执行范围中的一个成员：维度、成员与范围（RangeEnum的序号）
 */
public class DataIntegrationMemberPojo implements Serializable {
    /**
     * Serializable because it travels inside DataIntegrationQuery and ExecuteCondition, which are
     * serializable too.
     */
    private static final long serialVersionUID = 1L;

    private Long memberIdLong;
    private String memberNumberString;
    /**
     * Held as text, although it stands for an ordinal, so callers must convert it before
     * comparing.
     */
    private String scopeString;
    private String dimensionNumberString;
    /**
     * Defaults to false when never set.
     */
    private boolean property;

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }
}
