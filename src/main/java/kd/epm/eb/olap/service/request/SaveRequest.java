/*
 * Input for a save: the model, the dataset and the cells to write, plus an optional per-dimension
 * view map. The first three are fixed at construction, and viewMap stays null when the
 * three-argument constructor is used. SaveBizTemplate returns getCells() as its result, so callers
 * get back the very list passed in here.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * 写数请求：体系、数据集、要保存的单元格与各维度的视图
 */
public class SaveRequest {
    private final Long modelId;
    private final Long datasetId;
    private final List<BGCell> cells;
    private Map<String, Long> viewMap;

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> cells) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.cells = cells;
    }

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> cells, Map<String, Long> viewMap) {
        this(modelId, datasetId, cells);
        this.viewMap = viewMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public List<BGCell> getCells() {
        return cells;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }
}
