/*
 * Immutable event carrying only the id of the model whose members changed.
 */
package kd.epm.eb.common.eventbus.event;

/**
 * 成员变更事件：体系的成员新增、修改、删除或移动后发布
 */
public class MemberChangeEvent {
    private final Long modelId;

    public MemberChangeEvent(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}
