/*
 * Mutable holder for one dimension's number; MemberPojo links to it, and the number stays null
 * until set.
 */
package kd.epm.eb.common.pojo;

/**
 * 维度：编码
 */
public class DimensionPojo {
    private String dimensionNumberString;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
