package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * 控制的业务模型：体系、控制业务模型、控制版本与控制维度
 */
public class BizModel extends BaseCache {
    private static final long serialVersionUID = 1L;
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

    public void setDimension(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    public Map<String, Dimension> getDimensionMap() {
        Map<String, Dimension> map = new LinkedHashMap<>();
        dimensions.forEach(d -> map.put(d.getNumber(), d));
        return map;
    }

    public Dimension getDimension(String number) {
        return getDimensionMap().get(number);
    }
}
