/*
 * Describes a cached dataset: its business model and the dimensions it uses. The dimensions are
 * filled by adding to the live list that getDimensions returns.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 数据集：所属业务模型与其维度
 */
public class Dataset extends BaseCache {
    private static final long serialVersionUID = 1L;

    private final Long bizModelId;
    private final List<Dimension> dimensions = new ArrayList<>();

    public Dataset(Long id, String number, String name, Long bizModelId) {
        super(id, number, name);
        this.bizModelId = bizModelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    /** 数据集的维度编码 */
    public List<String> getDimensionList() {
        // Gives the codes in the list's order.
        return dimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
    }

    /** 数据集对象在体系缓存中的数据集 */
    public static Dataset of(kd.bos.dataentity.entity.DynamicObject obj) {
        // Finds the model's cache from the object's model field and the dataset from its id field,
        // loading the model cache if absent. The result is the cached dataset, not a view of the
        // object passed in.
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(obj.getLong("model")).getDataSet(obj.getLong("id"));
    }
}
