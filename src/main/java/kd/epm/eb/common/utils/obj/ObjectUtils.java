/*
 * Tests a bill object against QFilters and extracts field values into a one-row list of maps.
 */
package kd.epm.eb.common.utils.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 单据对象：按过滤取舍，取字段值
 */
public class ObjectUtils {

    /** 对象满足全部过滤时为对象本身，否则为null；isAll 为false时满足其一即可 */
    public static DynamicObject filterObject(DynamicObject obj, QFilter[] filters, boolean isAll) {
        if (obj == null) {
            return null;
        }
        // No filters means the object is kept.
        if (filters == null || filters.length == 0) {
            return obj;
        }
        boolean any = false;
        for (QFilter filter : filters) {
            // Each filter reads properties through obj.get.
            boolean ok = filter.test(obj::get);
            // In all-mode the first failing filter returns null at once; in any-mode every filter
            // is still evaluated.
            if (isAll && !ok) {
                return null;
            }
            any |= ok;
        }
        // For example, with two filters of which only the second passes, the result is obj when
        // isAll is false and null when it is true.
        return isAll || any ? obj : null;
    }

    /** 对象的字段值（空字段略去），一行 */
    public static List<Map<String, Object>> toMap(DynamicObject obj, String[] fields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : fields) {
            // Null field names are skipped, but null values are still put.
            if (field != null) {
                row.put(field, obj.get(field));
            }
        }
        rows.add(row);
        return rows;
    }
}
