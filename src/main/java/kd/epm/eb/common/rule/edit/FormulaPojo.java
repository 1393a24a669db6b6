/*
 * A node in a parsed formula tree, where typeString decides which other fields matter. Member
 * nodes carry the main dimension and member, a view, and the members of other dimensions in
 * notMainMemberList. Function nodes carry their arguments in subFormulaPojoList. The attribute and
 * child links point at further nodes, so a formula is read by following these references from the
 * root. Objects start with null, zero or false fields and are filled only through setters.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 公式节点：类型为 member（成员公式）、function（函数，参数按顺序在 subFormulaPojoList 中，第 3 个为维度）、indivisible（维度）等
 */
public class FormulaPojo {
    private String typeString;
    private String valueString;
    private String numberString;
    /**
     * Together with mainMemberNumberString and viewNumberString, names the member that a member
     * node resolves to on its main dimension.
     */
    private String mainDimNumber;
    private String mainMemberNumberString;
    private String viewNumberString;
    private List<String> individualDimensionNumberStringList;
    /**
     * Primitive, so it reads 0 until set and an unset value cannot be told apart from an explicit
     * 0.
     */
    private int periodShift;
    private boolean newFun;
    private String toolEnumKeyString;
    /**
     * Null until set rather than empty, so iterating an unset list throws NullPointerException.
     */
    private List<FormulaMembPojo> notMainMemberList;
    /**
     * Position carries meaning: index 2, the third argument, holds the dimension, so arguments
     * must keep their order.
     */
    private List<FormulaPojo> subFormulaPojoList;
    /**
     * Each link is null when the node has no such part; a reader must check before descending.
     */
    private FormulaPojo attributePojo;
    private FormulaPojo childFormulaPojo;
    /**
     * A second child slot lets one node hold two sub-formulas, apart from the one chosen by
     * attribute value.
     */
    private FormulaPojo childFormulaPojo2;
    /**
     * Separate from childFormulaPojo and childFormulaPojo2, so filling one slot never replaces the
     * others.
     */
    private FormulaPojo childFormulaPojoByAttributeVal;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public String getMainMemberNumberString() {
        return mainMemberNumberString;
    }

    public void setMainMemberNumberString(String mainMemberNumberString) {
        this.mainMemberNumberString = mainMemberNumberString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public List<String> getIndividualDimensionNumberStringList() {
        return individualDimensionNumberStringList;
    }

    public void setIndividualDimensionNumberStringList(List<String> individualDimensionNumberStringList) {
        this.individualDimensionNumberStringList = individualDimensionNumberStringList;
    }

    public int getPeriodShift() {
        return periodShift;
    }

    public void setPeriodShift(int periodShift) {
        this.periodShift = periodShift;
    }

    public boolean isNewFun() {
        return newFun;
    }

    public void setNewFun(boolean newFun) {
        this.newFun = newFun;
    }

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public void setToolEnumKeyString(String toolEnumKeyString) {
        this.toolEnumKeyString = toolEnumKeyString;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
    }

    public FormulaPojo getAttributePojo() {
        return attributePojo;
    }

    public void setAttributePojo(FormulaPojo attributePojo) {
        this.attributePojo = attributePojo;
    }

    public FormulaPojo getChildFormulaPojo() {
        return childFormulaPojo;
    }

    public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        this.childFormulaPojo = childFormulaPojo;
    }

    public FormulaPojo getChildFormulaPojo2() {
        return childFormulaPojo2;
    }

    public void setChildFormulaPojo2(FormulaPojo childFormulaPojo2) {
        this.childFormulaPojo2 = childFormulaPojo2;
    }

    public FormulaPojo getChildFormulaPojoByAttributeVal() {
        return childFormulaPojoByAttributeVal;
    }

    public void setChildFormulaPojoByAttributeVal(FormulaPojo childFormulaPojoByAttributeVal) {
        this.childFormulaPojoByAttributeVal = childFormulaPojoByAttributeVal;
    }
}
