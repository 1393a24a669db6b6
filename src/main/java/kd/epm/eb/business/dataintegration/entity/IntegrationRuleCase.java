/*
 * Serializable carrier for one rule case of an integration run: the rule case and case range ids,
 * the range condition as JSON text, filter conditions grouped by string key, and a main log id. It
 * has only getters and setters; the JSON string and the filter map are stored as separate fields,
 * so setting one leaves the other unchanged, and keeping them consistent is up to the caller.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

public class IntegrationRuleCase implements Serializable {

    private final static long serialVersionUID = 1L;

    private Long ruleCaseId;

    private Long caseRangeId;

    private String rangeConditionJson;

    private Map<String, List<MemberCondition>> filterCondition;

    private Long mainLogId;

    public Long getRuleCaseId() {
        return ruleCaseId;
    }

    public void setRuleCaseId(Long ruleCaseId) {
        this.ruleCaseId = ruleCaseId;
    }

    public Long getCaseRangeId() {
        return caseRangeId;
    }

    public void setCaseRangeId(Long caseRangeId) {
        this.caseRangeId = caseRangeId;
    }

    public String getRangeConditionJson() {
        return rangeConditionJson;
    }

    public void setRangeConditionJson(String rangeConditionJson) {
        this.rangeConditionJson = rangeConditionJson;
    }

    public Map<String, List<MemberCondition>> getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(Map<String, List<MemberCondition>> filterCondition) {
        this.filterCondition = filterCondition;
    }

    public Long getMainLogId() {
        return mainLogId;
    }

    public void setMainLogId(Long mainLogId) {
        this.mainLogId = mainLogId;
    }
}
