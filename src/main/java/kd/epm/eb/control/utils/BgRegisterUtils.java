package kd.epm.eb.control.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * 单据的控制注册：业务单元、业务时间字段
 */
public class BgRegisterUtils {

    /**
     * 单据字段（a.b 取首段属性），没有时为null；字段名称追加到names
     */
    public static IDataEntityProperty getField(MainEntityType entityType, String field, StringBuilder names) {
        IDataEntityProperty property = entityType.getAllFields().get(field.split("\\.")[0]);
        if (property != null) {
            names.append(property.getDisplayName());
        }
        return property;
    }
}
