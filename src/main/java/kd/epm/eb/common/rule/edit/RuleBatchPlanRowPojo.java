/*
 * One row of a batch rule plan: a number, name and note, one left formula with its scopes, and a
 * list of right formulas. Each formula is a RuleBatchPlanFormulaPojo. Every field is null until
 * set, and the setters store lists as given, not copies.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 批量规则方案行（fscope）：左侧方案公式及右侧方案公式列表
 */
public class RuleBatchPlanRowPojo {
    private String numberString;
    private String nameString;
    private String noteString;
    private RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo;
    /**
     * A list, unlike the single left side, so one left formula can face several right ones. It is
     * null until set rather than empty.
     */
    private List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList;

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getNoteString() {
        return noteString;
    }

    public void setNoteString(String noteString) {
        this.noteString = noteString;
    }

    public RuleBatchPlanFormulaPojo getLeftRuleBatchPlanFormulaPojo() {
        return leftRuleBatchPlanFormulaPojo;
    }

    public void setLeftRuleBatchPlanFormulaPojo(RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo) {
        this.leftRuleBatchPlanFormulaPojo = leftRuleBatchPlanFormulaPojo;
    }

    public List<RuleBatchPlanFormulaPojo> getRightRuleBatchPlanFormulaPojoList() {
        return rightRuleBatchPlanFormulaPojoList;
    }

    public void setRightRuleBatchPlanFormulaPojoList(List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList) {
        this.rightRuleBatchPlanFormulaPojoList = rightRuleBatchPlanFormulaPojoList;
    }
}
