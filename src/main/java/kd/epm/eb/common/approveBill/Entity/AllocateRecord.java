/*
 * Holds the fixed identity of an approval-type allocation scheme: its own ID and the model and
 * business model it belongs to, all set at construction and possibly null.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * 审批类型的分配方案：一个模型与业务模型一个
 */
public class AllocateRecord {
    private final Long id;
    private final Long modelId;
    private final Long bizModelId;

    public AllocateRecord(Long id, Long modelId, Long bizModelId) {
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
}
