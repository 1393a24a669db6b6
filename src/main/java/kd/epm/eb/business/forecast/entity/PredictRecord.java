/*
 * Mutable bean for one forecast run. It holds the model, business model and dataset ids, nullable
 * links to canvas, sandbox, scheme and process, and the configuration as text: target, factor,
 * prediction model, and start and end periods. It also holds the sample length, a status code and
 * creator and modifier audit fields.
 */
package kd.epm.eb.business.forecast.entity;

import java.util.Date;

/**
 * 预测记录：一次预测的范围、参数与状态
 */
public class PredictRecord {
    /**
     * Primitive longs default to 0, so an id, model or dataset that was never set reads as 0
     * rather than null.
     */
    private long id;
    private long model;
    private long bizModel;
    private long dataset;
    /**
     * These four ids are boxed Longs, unlike model and dataset, so an unset canvas, sandbox,
     * scheme or process stays null.
     */
    private Long canvasId;
    private Long sandboxId;
    private Long schemeId;
    private Long processId;
    private String attach;
    private String predModel;
    private String target;
    private String factor;
    /**
     * The start and end of the forecast span are kept as strings, not dates, and nothing here
     * checks their order.
     */
    private String predStart;
    private String predEnd;
    /**
     * The setter enforces no range here, so 0 or a negative value is accepted.
     */
    private long sampleLen;
    /**
     * Holds one of the ForecastConstants.Status codes, e.g. "0" for created or "4" for failed or
     * cancelled; the setter does not check the value.
     */
    private String status;
    private long createrId;
    /**
     * Dates are stored and returned as the same mutable java.util.Date reference, with no copy
     * made.
     */
    private Date createDate;
    private long modifierId;
    private Date modifyDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getBizModel() {
        return bizModel;
    }

    public void setBizModel(long bizModel) {
        this.bizModel = bizModel;
    }

    public long getDataset() {
        return dataset;
    }

    public void setDataset(long dataset) {
        this.dataset = dataset;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(Long sandboxId) {
        this.sandboxId = sandboxId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public String getPredModel() {
        return predModel;
    }

    public void setPredModel(String predModel) {
        this.predModel = predModel;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public String getPredStart() {
        return predStart;
    }

    public void setPredStart(String predStart) {
        this.predStart = predStart;
    }

    public String getPredEnd() {
        return predEnd;
    }

    public void setPredEnd(String predEnd) {
        this.predEnd = predEnd;
    }

    public long getSampleLen() {
        return sampleLen;
    }

    public void setSampleLen(long sampleLen) {
        this.sampleLen = sampleLen;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCreaterId() {
        return createrId;
    }

    public void setCreaterId(long createrId) {
        this.createrId = createrId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
