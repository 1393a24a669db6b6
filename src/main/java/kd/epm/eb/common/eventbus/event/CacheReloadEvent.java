/*
 * Immutable event pairing a type string with a payload that carries only a model id; nothing here
 * interprets the type.
 */
package kd.epm.eb.common.eventbus.event;

/**
 * 缓存重载事件：广播给各节点，重载所给体系的缓存
 */
public class CacheReloadEvent {
    private final String type;
    private final CacheReloadPayload payload;

    public CacheReloadEvent(String type, CacheReloadPayload payload) {
        this.type = type;
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public CacheReloadPayload getPayload() {
        return payload;
    }

    /**
     * The payload stays mutable after the event is built, because the event keeps the reference it
     * was given.
     */
    public static class CacheReloadPayload {
        private Long modelId;

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }
    }
}
