/*
 * Pairs one formula with its list of scopes, one RuleBatchPlanScopePojo per dimension.
 * RuleBatchPlanRowPojo holds one pair on its left side and a list of pairs on its right side. Both
 * fields are null until set and are stored as given.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 方案公式：公式及其各维度的策略范围
 */
public class RuleBatchPlanFormulaPojo {
    private FormulaPojo formulaPojo;
    private List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList;

    public FormulaPojo getFormulaPojo() {
        return formulaPojo;
    }

    public void setFormulaPojo(FormulaPojo formulaPojo) {
        this.formulaPojo = formulaPojo;
    }

    public List<RuleBatchPlanScopePojo> getRuleBatchPlanScopePojoList() {
        return ruleBatchPlanScopePojoList;
    }

    public void setRuleBatchPlanScopePojoList(List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList) {
        this.ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList;
    }
}
