package kd.epm.eb.common.utils.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 单据对象的字段值转为行：表头字段一行；取不到的字段记下错误
 */
public class ObjectValueToMap {

    private final List<String> errorMessage = new ArrayList<>();
    /** 分录为空时的提示 */
    public String emptyEntryErrMessage;

    public List<Map<String, Object>> execute(DynamicObject obj, String[] fields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : fields) {
            Object value = obj.get(field);
            if (value == null && !obj.containsProperty(field.split("\\.")[0])) {
                errorMessage.add(ResManager.loadResFormat("单据没有字段%1。", "ObjectValueToMap_0", "epm-eb-common", field));
            }
            row.put(field, value);
        }
        rows.add(row);
        return rows;
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }
}
