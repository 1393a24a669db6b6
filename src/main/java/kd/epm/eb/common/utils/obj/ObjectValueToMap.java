/*
 * Flattens a bill object into rows of field-to-value maps. The first field whose prefix before a
 * dot names an entry collection selects that entry: each row of the entry yields one map, with
 * header fields repeated. Without such a field, a single header row is produced. Missing fields
 * and an empty entry are recorded as messages for the caller to read after execute.
 */
package kd.epm.eb.common.utils.obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 单据对象的字段值转为行：字段在分录上时每个分录行一行（带表头字段），否则表头一行；取不到的字段记下错误
 */
public class ObjectValueToMap {

    private final List<String> errorMessage = new ArrayList<>();
    /** 分录为空时的提示 */
    public String emptyEntryErrMessage;

    public List<Map<String, Object>> execute(DynamicObject obj, String[] fields) {
        String entry = null;
        for (String field : fields) {
            int dot = field.indexOf('.');
            // Only the first matching entry is used; fields on any other entry are then read from
            // the header by their full dotted name.
            if (dot > 0 && obj.get(field.substring(0, dot)) instanceof DynamicObjectCollection) {
                entry = field.substring(0, dot);
                break;
            }
        }
        // A list holding one null gives exactly one pass of the loop for the header-only case;
        // that null is never read, because inEntry is false when entry is null.
        List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
        // An empty entry yields an empty result list plus emptyEntryErrMessage.
        if (entryRows.isEmpty()) {
            emptyEntryErrMessage = ResManager.loadResFormat("单据的分录%1没有数据。", "ObjectValueToMap_1", "epm-eb-common", entry);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : fields) {
                boolean inEntry = entry != null && field.startsWith(entry + ".");
                DynamicObject source = inEntry ? entryRow : obj;
                String name = inEntry ? field.substring(entry.length() + 1) : field;
                Object value = source.get(name);
                // Checked only while the first row is built, so each missing field is reported
                // once; the check looks at the property name before any further dot.
                if (rows.isEmpty() && value == null && !source.containsProperty(name.split("\\.")[0])) {
                    errorMessage.add(ResManager.loadResFormat("单据没有字段%1。", "ObjectValueToMap_0", "epm-eb-common", field));
                }
                // Keys keep the caller's full field name, such as "entry.amount", even for values
                // read from the entry.
                row.put(field, value);
            }
            rows.add(row);
        }
        return rows;
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }
}
