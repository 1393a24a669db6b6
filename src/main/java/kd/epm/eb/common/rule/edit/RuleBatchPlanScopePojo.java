/*
 * Holds one strategy scope entry of a batch plan: a dimension number paired with the members
 * chosen on it. It has no checks or defaults, so either field stays null until set.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.MemberPojo;

/**
 * 策略范围：一个维度上的成员
 */
public class RuleBatchPlanScopePojo {
    private String dimensionNumberString;
    private List<MemberPojo> memberPojoList;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }
}
