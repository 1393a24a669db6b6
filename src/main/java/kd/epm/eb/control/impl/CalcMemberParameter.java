/*
 * Carries a balance query by member combination: the model id, an optional business model, a list
 * of maps from dimension number to member number, the query types and the page dimensions. Callers
 * test check before querying and may narrow the combinations with removeNoControlMetric, which
 * edits the list in place.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 按维度成员组合查询余额：体系、业务模型、成员组合（维度编码 -> 成员编码）与控制方式
 */
public class CalcMemberParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private Long bussinessModelId;
    private final List<Map<String, String>> members;
    private Collection<String> types;
    private boolean hasQuerySetRule;
    private List<String> pageDimNumbers;

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members) {
        this.modelId = modelId;
        // A null list becomes an empty mutable list, so check and removeIf need no null guard. A
        // list that is passed in is kept by reference, so removals are also seen by the caller who
        // passed it.
        this.members = members == null ? new ArrayList<>() : members;
    }

    /** 有体系和成员组合时才可查询 */
    public boolean check() {
        // A zero model id counts as missing, the same as null.
        return modelId != null && modelId != 0L && !members.isEmpty();
    }

    /** 去掉度量不在所给度量中的成员组合 */
    public void removeNoControlMetric(Set<String> metricNumbers) {
        // Combinations without a Metric key are always kept; only those naming a metric outside
        // metricNumbers are dropped. With metricNumbers {A}: {Metric:A} stays, {Metric:B} goes and
        // {Account:X} stays.
        members.removeIf(m -> m.containsKey(SysDimensionEnum.Metric.getNumber())
                && !metricNumbers.contains(m.get(SysDimensionEnum.Metric.getNumber())));
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBussinessModelId() {
        return bussinessModelId;
    }

    public void setBussinessModelId(Long bussinessModelId) {
        this.bussinessModelId = bussinessModelId;
    }

    public List<Map<String, String>> getMembers() {
        return members;
    }

    /** 控制方式（BgControlSettingTypeEnum 的名称），为null时按月 */
    public Collection<String> getTypes() {
        return types;
    }

    public void setTypes(Collection<String> types) {
        this.types = types;
    }

    public boolean isHasQuerySetRule() {
        return hasQuerySetRule;
    }

    public void setHasQuerySetRule(boolean hasQuerySetRule) {
        this.hasQuerySetRule = hasQuerySetRule;
    }

    public List<String> getPageDimNumbers() {
        return pageDimNumbers;
    }

    public void setPageDimNumbers(List<String> pageDimNumbers) {
        this.pageDimNumbers = pageDimNumbers;
    }
}
