/*
 * Control-side view of a budget model: the base cached identity plus the control business model,
 * the starting version, the control dimensions and the model object. Answers that need model data
 * go through the cache that ModelCacheContext returns by model id on each call, so isEBByModel,
 * getPeriodUtils, getCubeNumber and filterControlDims all depend on that cache. The key, the
 * dimension lookups and the control-dimension filter decide which id and which dimensions identify
 * the control data.
 */
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * 控制的业务模型：体系、控制业务模型、控制版本与控制维度
 */
public class BizModel extends BaseCache {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to 0 rather than null, and the setter keeps it non-null, so getKey can treat 0 as
     * absent.
     */
    private Long controlBusModelId = 0L;
    private DynamicObject startVersion;
    private List<Dimension> dimensions = new ArrayList<>();

    public BizModel(Long id, String number, String name) {
        super(id, number, name);
    }

    /**
     * 模型的键：有控制业务模型时取其id（业务模型id全局唯一），否则取体系id
     */
    public static Long getKey(Long modelId, Long busModelId) {
        // Example: modelId 10 with busModelId null or 0 gives 10; with busModelId 55 it gives 55.
        return busModelId != null && busModelId != 0L ? busModelId : modelId;
    }

    public Long getKey() {
        return getKey(getId(), controlBusModelId);
    }

    public Long getControlBusModelId() {
        return controlBusModelId;
    }

    public void setControlBusModelId(Long controlBusModelId) {
        this.controlBusModelId = controlBusModelId == null ? 0L : controlBusModelId;
    }

    /**
     * 控制版本：业务模型、版本、实际版本、审计轨迹、数据类型
     */
    public DynamicObject getStartVersion() {
        return startVersion;
    }

    public void setStartVersion(DynamicObject startVersion) {
        this.startVersion = startVersion;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    /**
     * Stores the given list itself, so later changes to that list show here.
     */
    public void setDimension(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    public Map<String, Dimension> getDimensionMap() {
        // Rebuilt on every call, so getDimension(String) rebuilds the whole map on each lookup; a
        // duplicate number keeps the later dimension.
        Map<String, Dimension> map = new LinkedHashMap<>();
        dimensions.forEach(d -> map.put(d.getNumber(), d));
        return map;
    }

    public Dimension getDimension(String number) {
        return getDimensionMap().get(number);
    }

    private Set<Long> controlDims;
    private Long controlManagerId;
    private DynamicObject object;

    public IModelCacheHelper getModelCache() {
        // Looked up on each call instead of being kept in a field.
        return ModelCacheContext.getOrCreate(getId());
    }

    /** 按模型（预算体系）控制 */
    public boolean isEBByModel() {
        return getModelCache().getModelobj().isModelByEB();
    }

    /** 控制维度的id；未设置控制维度时为null */
    public Set<Long> getControlDims() {
        return controlDims;
    }

    public void setControlDims(Set<Long> controlDims) {
        this.controlDims = controlDims;
    }

    /** 控制维度设置的id */
    public Long getControlManagerId() {
        return controlManagerId;
    }

    public void setControlManagerId(Long controlManagerId) {
        this.controlManagerId = controlManagerId;
    }

    /** 按模型控制时为全部维度，否则为控制维度（未设置时为全部） */
    public List<Dimension> filterControlDims(List<Dimension> dimensions) {
        // A null controlDims means none was configured, so every dimension passes.
        if (isEBByModel() || controlDims == null) {
            return dimensions;
        }
        List<Dimension> result = new ArrayList<>();
        for (Dimension dimension : dimensions) {
            // A dimension for which hasUserDefinedDimension is false always passes; otherwise it
            // passes only if its id is in controlDims. Example: with controlDims {5}, passing
            // user-defined dims 5 and 6 plus one other returns 5 and the other.
            if (controlDims.contains(dimension.getId()) || !BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                result.add(dimension);
            }
        }
        return result;
    }

    /** 控制数据所在的立方体：控制业务模型（没有时体系）的首个数据集 */
    public String getCubeNumber() {
        IModelCacheHelper cache = getModelCache();
        // Looks at the datasets of the control business model first and returns the cube of the
        // first id; each loop reads at most one element.
        for (Long datasetId : kd.epm.eb.common.utils.DatasetServiceHelper.getDataSetIdByBusModelIds(java.util.Collections.singleton(controlBusModelId))) {
            return ShrekOlapUtils.getCubeNumber(cache.getDataSet(datasetId));
        }
        // Falls back to the model's first dataset. Example: a model numbered M1 with no datasets
        // at all gives EBM1.
        for (Dataset dataset : kd.epm.eb.common.utils.DatasetServiceHelper.getAllDatasets(getId())) {
            return ShrekOlapUtils.getCubeNumber(dataset);
        }
        return "EB" + getNumber();
    }

    public String[] getDimensionArrays() {
        return dimensions.stream().map(Dimension::getNumber).toArray(String[]::new);
    }

    /** 控制维度编码 -> 体系缓存中的维度 */
    public Map<String, kd.epm.eb.common.cache.impl.Dimension> getDimensionMap(IModelCacheHelper cache) {
        Map<String, kd.epm.eb.common.cache.impl.Dimension> map = new HashMap<>();
        // Values are fetched from the cache by number; the HashMap does not keep the order of the
        // control dimensions.
        dimensions.forEach(d -> map.put(d.getNumber(), cache.getDimension(d.getNumber())));
        return map;
    }

    /** 控制维度中的自定义维度 */
    public Collection<Dimension> getUserDefinedDimensions() {
        List<Dimension> result = new ArrayList<>();
        for (Dimension dimension : dimensions) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                result.add(dimension);
            }
        }
        return result;
    }

    public BgPeriodUtils getPeriodUtils() {
        // A new BgPeriodUtils is built on each call around the current model cache.
        return new BgPeriodUtils(getModelCache());
    }

    /** 体系对象（名称等） */
    public DynamicObject getObject() {
        return object;
    }

    public void setObject(DynamicObject object) {
        this.object = object;
    }
}
