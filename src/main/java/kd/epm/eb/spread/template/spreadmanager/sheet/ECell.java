/*
 * Holds a cell's position and an insertion-ordered map of named user objects. hasUserObject treats
 * a null or empty map as having none. getUserObject and setUserObject read and write that map
 * directly, so both assume it is not null.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表格的一个单元格（行、列从 0 起）；成员单元格以 user object "dimnumber"、"number" 记维度编码与成员编码
 */
public class ECell {

    private int row;
    private int col;
    private Map<String, Object> userObjects = new LinkedHashMap<>();

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Map<String, Object> getUserObjects() {
        return userObjects;
    }

    public void setUserObjects(Map<String, Object> userObjects) {
        this.userObjects = userObjects;
    }

    @SuppressWarnings("unchecked")
    public boolean hasUserObject() {
        return userObjects != null && !userObjects.isEmpty();
    }

    /**
     * The cast is unchecked, so a wrong target type fails with a ClassCastException only where the
     * caller uses the value.
     */
    public <T> T getUserObject(String key) {
        return (T) userObjects.get(key);
    }

    public void setUserObject(String key, Object value) {
        userObjects.put(key, value);
    }
}
