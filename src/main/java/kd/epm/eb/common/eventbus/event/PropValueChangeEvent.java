/*
 * Immutable event naming a model and optionally one dimension; a null dimension id widens it to
 * every dimension of the model.
 */
package kd.epm.eb.common.eventbus.event;

/**
 * 属性值变更事件：维度为空时表示体系的全部维度
 */
public class PropValueChangeEvent {
    private final Long modelId;
    private final Long dimensionId;

    public PropValueChangeEvent(Long modelId, Long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}
