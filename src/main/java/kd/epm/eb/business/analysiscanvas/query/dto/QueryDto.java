/*
 * Carries one dataset read: the model and dataset, the view id per dimension, the members to read
 * per dimension, and the cells read back keyed by member combination. QueryDtoHelper.mergeQueryDim
 * fills queryDim in place, while QueryService replaces queryResult as a whole.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;

/**
 * 读数项：数据集、各维度要读的成员与视图，读出的单元格按数据集维度顺序的成员组合为键
 */
public class QueryDto {
    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Long> dimViewMap;
    /**
     * Maps dimension number to member numbers. The field is final, so it is filled in place and
     * never replaced.
     */
    private final Map<String, Set<String>> queryDim = new HashMap<>(16);
    /**
     * Starts as an empty map, so readers see no cells, not null, before any read.
     */
    private Map<MembersKey, BGCell> queryResult = new HashMap<>(16);

    public QueryDto(Long modelId, Long datasetId, Map<String, Long> dimViewMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimViewMap = dimViewMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Long> getDimViewMap() {
        return dimViewMap;
    }

    public Map<String, Set<String>> getQueryDim() {
        return queryDim;
    }

    public Map<MembersKey, BGCell> getQueryResult() {
        return queryResult;
    }

    public void setQueryResult(Map<MembersKey, BGCell> queryResult) {
        this.queryResult = queryResult;
    }
}
