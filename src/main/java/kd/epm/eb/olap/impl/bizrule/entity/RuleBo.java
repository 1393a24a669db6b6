/*
 * Immutable value built by RuleService from one enabled rule row: the database id, the rule number
 * and the formula text used for parsing.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 生效的业务规则：ID、编码与解析用公式
 */
public class RuleBo {
    private final Long id;
    private final String number;
    private final String formula;

    public RuleBo(Long id, String number, String formula) {
        this.id = id;
        this.number = number;
        this.formula = formula;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getFormula() {
        return formula;
    }
}
