/*
 * Holds one rule row and the formula members it references, so a consumer receives both in one
 * object. Neither field is set at construction.
 */
package kd.epm.eb.business.erp.dto;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.edit.RuleManageRowPojo;

/**
 * 逐条处理规则时传给消费者的规则：规则行及其公式成员（维度编码 → 视图ID → 成员ID）
 */
public class ErpRuleConsumerPojo {
    private RuleManageRowPojo ruleManageRowPojo;
    /**
     * The sets remove duplicate member IDs per view.
     */
    private Map<String, Map<Long, Set<Long>>> formulaMemberMap;

    public RuleManageRowPojo getRuleManageRowPojo() {
        return ruleManageRowPojo;
    }

    public void setRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        this.ruleManageRowPojo = ruleManageRowPojo;
    }

    public Map<String, Map<Long, Set<Long>>> getFormulaMemberMap() {
        return formulaMemberMap;
    }

    public void setFormulaMemberMap(Map<String, Map<Long, Set<Long>>> formulaMemberMap) {
        this.formulaMemberMap = formulaMemberMap;
    }
}
