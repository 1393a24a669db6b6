/*
 * Mutable entry in a member formula for one dimension other than the main dimension: the dimension
 * number, a member number that is a variable when variable is true, and an optional view number.
 * FormulaPojo keeps these as notMainMemberList. Strings stay null and variable stays false until
 * set.
 */
package kd.epm.eb.common.rule.edit;

/**
 * 成员公式中非主维度的成员或变量
 */
public class FormulaMembPojo {
    private String dimNumber;
    private String numberString;
    private String viewNumberString;
    private boolean variable;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
