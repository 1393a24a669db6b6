package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 控制字段的查询语句
 */
public class OQLBuilder {

    public static String getAliasProp(String field) {
        return field + ".name";
    }

    public static String getNumberProp(String field) {
        return field + ".number";
    }

    /**
     * 分录或引用字段（a.b）补上上级的id（a.id）
     */
    public static void addParentField(Collection<String> fields) {
        for (String field : new ArrayList<>(fields)) {
            int dot = field.lastIndexOf('.');
            if (dot > 0 && !field.endsWith(".id")) {
                fields.add(field.substring(0, field.indexOf('.')) + ".id");
            }
        }
    }
}
