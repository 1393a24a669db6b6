/*
 * Fixed query input for a reader: the model, the dataset, and member numbers per dimension, all
 * set once in the constructor. The map reference is stored as given, so later changes to it by the
 * caller show through.
 */
package kd.epm.eb.olap.service.request;

import java.util.Map;
import java.util.Set;

/**
 * 读数请求：体系、数据集与各维度要读取的成员（未给出的维度不限）
 */
public class QueryRequest {
    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Set<String>> memberInfo;

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }
}
