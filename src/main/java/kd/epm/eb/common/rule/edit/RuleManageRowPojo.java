/*
 * Carries one rule row of a batch rule plan as a mutable bean: the main dimension, its formulas,
 * and two lists of per-dimension range restrictions, all keyed by number strings rather than ids.
 * Lists are stored and returned by reference with no defaults, so callers must allow for null and
 * must copy a list before changing one they did not create.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 规则行（批量规则方案的规则模板 fruletemplate）：主维度、公式列表、规则范围及适用范围，维度与成员均按编码记录
 */
public class RuleManageRowPojo {
    private String idString;
    /**
     * Number of the main dimension that the row's formulas are written against.
     */
    private String dimensionNumberString;
    private String executerangeString;
    private String noteString;
    /**
     * Dimension numbers, one string each. The list is kept exactly as given, including its order
     * and any duplicates.
     */
    private List<String> notLeafStoreDimStringList;
    private List<FormulaPojo> formulaPojoList;
    /**
     * Range restrictions for the row, one RuleRangePojo per dimension number.
     */
    private List<RuleRangePojo> ruleRangePojoList;
    /**
     * A second list of the same element type as ruleRangePojoList. It is held separately, so the
     * two lists are set and read independently.
     */
    private List<RuleRangePojo> individualRuleRangePojoList;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public String getNoteString() {
        return noteString;
    }

    public void setNoteString(String noteString) {
        this.noteString = noteString;
    }

    public List<String> getNotLeafStoreDimStringList() {
        return notLeafStoreDimStringList;
    }

    public void setNotLeafStoreDimStringList(List<String> notLeafStoreDimStringList) {
        this.notLeafStoreDimStringList = notLeafStoreDimStringList;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public void setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }

    public List<RuleRangePojo> getIndividualRuleRangePojoList() {
        return individualRuleRangePojoList;
    }

    public void setIndividualRuleRangePojoList(List<RuleRangePojo> individualRuleRangePojoList) {
        this.individualRuleRangePojoList = individualRuleRangePojoList;
    }
}
