// Stand-in for the maker's ERP exchange module: a data-report scheme of the sending tenant and its current run.
package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

public class McRptSchemeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;
    private Long bizModelId;
    private Long batchId;
    private Long recSchemeId;
    private String config;
    private Object detail;

    public McRptSchemeBean(Long id, Long modelId, Long bizModelId) {
        this.id = id;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    /** The run's batch; null when the run is known by its execute record only. */
    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    /** The receiving tenant's scheme that the exchange hands the snapshot to. */
    public Long getRecSchemeId() {
        return recSchemeId;
    }

    public void setRecSchemeId(Long recSchemeId) {
        this.recSchemeId = recSchemeId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /** The current run, a McRptSchemeExecuteRecordBean. */
    public Object getDetail() {
        return detail;
    }

    public void setDetail(Object detail) {
        this.detail = detail;
    }
}
