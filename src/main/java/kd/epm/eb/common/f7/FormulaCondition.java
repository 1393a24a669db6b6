/*
 * Serializable holder that pairs a dimension's id and number with that dimension's member
 * conditions.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度条件：一个维度（按 ID 和编码）上选中的成员条件列表，规则适用范围由一组维度条件组成
 */
public class FormulaCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimension;
    private String dimensionNumber;
    /**
     * Starts as an empty list so callers can add to it without a null check; setMemberList
     * replaces the list and can also set it to null.
     */
    private List<MemberCondition> memberList = new ArrayList<>(10);

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }
}
