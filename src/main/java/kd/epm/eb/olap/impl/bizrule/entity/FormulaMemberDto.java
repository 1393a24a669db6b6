/*
 * Plain bean for one dimension member of a rule formula item, filled field by field through its
 * setters.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 规则公式项中一个维度的成员（fdimenstionjsonfix 数组的元素）：维度编码、成员编码、视图编码，
 * 或变量及其年度偏移变量
 */
public class FormulaMemberDto {

    private String dimNumber;
    private String number;
    private String viewNumber;
    /**
     * Never null: it starts as FALSE and the setter maps null to FALSE.
     */
    private Boolean variable = Boolean.FALSE;
    private String yearOffsetVar;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public Boolean getVariable() {
        return variable;
    }

    public void setVariable(Boolean variable) {
        // Only Boolean.TRUE stores true; null and FALSE both store FALSE.
        this.variable = Boolean.TRUE.equals(variable);
    }

    public String getYearOffsetVar() {
        return yearOffsetVar;
    }

    public void setYearOffsetVar(String yearOffsetVar) {
        this.yearOffsetVar = yearOffsetVar;
    }
}
