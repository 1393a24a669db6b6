// Stand-in for the host platform's data-set row description: the field names in order.
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    /** The row's values by field name, in field order. */
    public Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String field : fieldNames) {
            map.put(field, row.get(field));
        }
        return map;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The position of a field, -1 when absent. */
    public int getFieldIndex(String fieldName) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public int getFieldCount() {
        return fieldNames.length;
    }
}
