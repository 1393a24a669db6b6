/*
 * Pairs a dimension number with two member lists: the entries to include and the entries to
 * remove, each entry being a RuleRangMemberPojo.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 规则范围：一个维度（numberString 为维度编码）上包含及排除的成员
 */
public class RuleRangePojo {
    private String numberString;
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;
    /**
     * Entries excluded from the dimension. This list is kept apart from ruleRangMemberPojoList, so
     * the same member may appear in both, and this bean does not reconcile them.
     */
    private List<RuleRangMemberPojo> removeRuleRangMemberPojoList;

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return removeRuleRangMemberPojoList;
    }

    public void setRemoveRuleRangMemberPojoList(List<RuleRangMemberPojo> removeRuleRangMemberPojoList) {
        this.removeRuleRangMemberPojoList = removeRuleRangMemberPojoList;
    }
}
