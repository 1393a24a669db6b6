package kd.epm.eb.control.utils;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 控制记录
 */
public class BgControlRecordUtils {

    private static final Map<String, Object> RECORD_PROPS = new HashMap<>();

    static {
        for (SysDimensionEnum dimension : SysDimensionEnum.values()) {
            if (dimension != SysDimensionEnum.Project) {
                RECORD_PROPS.put(dimension.getNumber(), dimension.getNumber().toLowerCase() + "member");
            }
        }
    }

    /**
     * 预置维度在控制记录上的属性
     */
    public static Map<String, Object> getRecordProps() {
        return RECORD_PROPS;
    }
}
