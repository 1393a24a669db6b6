/*
 * Builds the select fields and filter needed to read a bill's data for one scheme. builder()
 * resets all state, then maps each scheme key to a bill property: reference fields take their
 * number property, while "year" and the value field are used as they are. It adds the bill id, the
 * bill number, the first entry id and the condition fields, and filters to the current bill. The
 * getters return only what the last builder() call produced, so one instance can be reused across
 * schemes but not shared between threads.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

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
        // The loop runs over a copy because it adds to the same collection. The parent is the
        // first segment, for example "entry.material.number" adds "entry.id". If fields is a List,
        // repeated parents are added more than once.
        for (String field : new ArrayList<>(fields)) {
            int dot = field.lastIndexOf('.');
            if (dot > 0 && !field.endsWith(".id")) {
                fields.add(field.substring(0, field.indexOf('.')) + ".id");
            }
        }
    }

    private QFBuilder builder = new QFBuilder();
    private final Map<String, String> props = new LinkedHashMap<>();
    private String fields;
    private String entryProp;

    /**
     * 方案用到的单据字段：维度字段（引用取编码，期间字段取值）、取数字段、条件字段、单据id与编号；
     * 过滤为本单据
     */
    public void builder(IControlParameter parameter, String entityNumber, BgControlData controlData, BgControlScheme scheme, boolean isBudget) {
        props.clear();
        entryProp = null;
        builder = new QFBuilder();
        Set<String> fieldSet = new LinkedHashSet<>();
        fieldSet.add("id");
        fieldSet.add(parameter.getBizUtils().getBillNumberField(entityNumber));
        for (Map.Entry<String, String> field : scheme.getFields().entrySet()) {
            // For example, "material" becomes "material.number", while the "year" key keeps its
            // field unchanged.
            String prop = "year".equals(field.getKey()) ? field.getValue() : getNumberProp(field.getValue());
            props.put(field.getKey(), prop);
            fieldSet.add(prop);
            int dot = field.getValue().indexOf('.');
            // Only the first dotted field sets the entry id, and a scheme with only header fields
            // leaves entryProp null.
            if (entryProp == null && dot > 0) {
                entryProp = field.getValue().substring(0, dot) + ".id";
            }
        }
        if (entryProp != null) {
            fieldSet.add(entryProp);
        }
        if (scheme.getValueField() != null) {
            props.put("value", scheme.getValueField());
            fieldSet.add(scheme.getValueField());
        }
        if (scheme.getCondition() != null) {
            Map<String, Object> condition = new HashMap<>();
            // The condition is passed under the key "fserqfilter" because getConditionFields reads
            // it from a map.
            condition.put("fserqfilter", scheme.getCondition());
            fieldSet.addAll(BgControlScheme.getConditionFields(entityNumber, condition));
        }
        fields = String.join(",", fieldSet);
        if (parameter.getBizId() != null) {
            // The bill id must be numeric text. Without an id, no filter is added and the builder
            // stays empty.
            builder.add(new QFilter("id", "=", Long.valueOf(parameter.getBizId())));
        }
    }

    public QFBuilder getBuilder() {
        return builder;
    }

    /** 维度等键 -> 单据字段 */
    public Map<String, String> getProps() {
        return props;
    }

    public String getFields() {
        return fields;
    }

    /** 分录id字段；表头字段的方案没有 */
    public String getEntryProp() {
        return entryProp;
    }
}
