/*
 * Outcome of one rule on one report: identity and formula are fixed at construction, while the
 * pass flag and the failing cells are mutated by whoever runs the check.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * 一条审核规则的校验结果；不通过时带上不通过的单元格（各取数项读到的单元格）
 */
public class ExamineRuleCheckResult {
    private Long examineId;
    private String number;
    private String name;
    private String formula;
    /**
     * Starts as passing; adding cells to failCells does not flip it, so a failing rule needs
     * setPass(false) as well.
     */
    private boolean pass = true;
    private final List<BGCell> failCells = new ArrayList<>();

    public ExamineRuleCheckResult(Long examineId, String number, String name, String formula) {
        this.examineId = examineId;
        this.number = number;
        this.name = name;
        this.formula = formula;
    }

    public Long getExamineId() {
        return examineId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getFormula() {
        return formula;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public List<BGCell> getFailCells() {
        return failCells;
    }

    @Override
    public String toString() {
        // Example: rule R01 that failed prints R01 fail followed by its cell list; a passing one
        // prints R01 pass.
        return number + (pass ? " pass" : " fail " + failCells);
    }
}
