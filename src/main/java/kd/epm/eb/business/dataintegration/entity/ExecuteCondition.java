/*
 * Serializable set of settings for one integration run: the model, the business model, the run id,
 * flags, the schemes to run, the range per dimension and replacement members. The callback start
 * either reuses a cached instance or builds a new one, and then narrows the schemes to the calling
 * one. IntegrationContext reads the range filters from it.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 一次数据集成的执行条件：体系、要执行的方案、各维度的执行范围与替换成员
 */
public class ExecuteCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    /**
     * Id of the run; the callback start generates a fresh global id whenever it starts a new run.
     */
    private Long actionId;
    private boolean out;
    private boolean filterMemberPerm;
    /**
     * All collections default to empty containers, so readers need no null check unless a setter
     * stores null.
     */
    private Collection<Long> targetSchemeIds = new ArrayList<>(10);
    private List<DataIntegrationQuery> filters = new ArrayList<>(10);
    private Map<String, List<Member>> replaceMembers = new HashMap<>(16);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public boolean isFilterMemberPerm() {
        return filterMemberPerm;
    }

    public void setFilterMemberPerm(boolean filterMemberPerm) {
        this.filterMemberPerm = filterMemberPerm;
    }

    public Collection<Long> getTargetSchemeIds() {
        return targetSchemeIds;
    }

    /**
     * Stores the given collection itself; the callback start passes a mutable ArrayList.
     */
    public void setTargetSchemeIds(Collection<Long> targetSchemeIds) {
        this.targetSchemeIds = targetSchemeIds;
    }

    public List<DataIntegrationQuery> getFilters() {
        return filters;
    }

    /**
     * Stores the given list without copying it, so later changes by the caller show through
     * getFilters.
     */
    public void setFilters(List<DataIntegrationQuery> filters) {
        this.filters = filters;
    }

    public Map<String, List<Member>> getReplaceMembers() {
        return replaceMembers;
    }

    public void setReplaceMembers(Map<String, List<Member>> replaceMembers) {
        this.replaceMembers = replaceMembers;
    }
}
