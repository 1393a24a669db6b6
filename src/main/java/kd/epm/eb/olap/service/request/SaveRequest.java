package kd.epm.eb.olap.service.request;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * 写数请求：体系、数据集与要保存的单元格
 */
public class SaveRequest {
    private final Long modelId;
    private final Long datasetId;
    private final List<BGCell> cells;

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> cells) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.cells = cells;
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
}
