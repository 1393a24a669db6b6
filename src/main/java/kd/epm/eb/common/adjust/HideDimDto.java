/*
 * Carries one dimension that an adjustment rule may hide, as a mutable serializable bean whose
 * three strings stay null until their setters are called.
 */
package kd.epm.eb.common.adjust;

import java.io.Serializable;

/**
 * 调整规则可隐藏的维度：页面字段key、维度编码与名称
 */
public class HideDimDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The page field key, kept apart from the dimension code in dimNumber and the display name in
     * dimName.
     */
    private String dimKey;
    private String dimNumber;
    private String dimName;

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }
}
