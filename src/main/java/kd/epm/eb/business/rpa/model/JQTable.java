/*
 * Mutable holder for one table's metadata and data. It keeps an identifying code and name, an
 * ordered set of field numbers with their display names, a fixed-data map or a list of row maps
 * chosen by the float flag, and parsed DBF results. The two-argument constructor derives the float
 * flag from the name and sets up empty collections. The no-argument constructor leaves every field
 * null or false, so callers using it must set each collection before reading it.
 */
package kd.epm.eb.business.rpa.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class JQTable {

    /**
     * 是否浮动表
     */
    private boolean isFloat;

    /**
     * 标识
     */
    private String name;

    /**
     * 实体标识
     */
    private String code;

    /**
     * 对应实体的所有字段number
     */
    private LinkedHashSet<String> fields;

    /**
     * 对应实体的所有字段名称
     */
    private Map<String, String> fieldNames;

    /**
     * 固定表数据
     */
    private Map<String, Object> fixDataMap;

    /**
     * 浮动表数据
     */
    private List<Map<String, Object>> floatDataList;

    /**
     * 解析dbf的结果
     */
    private List<DBFModel> dbfModelList;

    public JQTable(String code, String name) {
        this.code = code;
        this.name = name;
        // A table is floating only when its name is exactly "subtable" (case-sensitive); any other
        // name, including null, gives false, and setFloat can override this later.
        this.isFloat = "subtable".equals(name);
        // The LinkedHashSet keeps field numbers in insertion order, unlike the name map.
        this.fields = new LinkedHashSet<>(60);
        this.fieldNames = new HashMap<>(60);
        // Both data holders start as immutable empty collections, so callers must replace them
        // through the setters; calling put or add on these defaults throws
        // UnsupportedOperationException.
        this.fixDataMap = Collections.emptyMap();
        this.floatDataList = Collections.emptyList();
        // Unlike the two data holders, the DBF result list is a mutable ArrayList and can be added
        // to directly.
        this.dbfModelList = new ArrayList<>(16);
    }

    public JQTable() {
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public LinkedHashSet<String> getFields() {
        return fields;
    }

    public void setFields(LinkedHashSet<String> fields) {
        this.fields = fields;
    }

    public Map<String, String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(Map<String, String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public Map<String, Object> getFixDataMap() {
        return fixDataMap;
    }

    public void setFixDataMap(Map<String, Object> fixDataMap) {
        this.fixDataMap = fixDataMap;
    }

    public List<Map<String, Object>> getFloatDataList() {
        return floatDataList;
    }

    public void setFloatDataList(List<Map<String, Object>> floatDataList) {
        this.floatDataList = floatDataList;
    }

    public List<DBFModel> getDbfModelList() {
        return dbfModelList;
    }

    public void setDbfModelList(List<DBFModel> dbfModelList) {
        this.dbfModelList = dbfModelList;
    }
}
