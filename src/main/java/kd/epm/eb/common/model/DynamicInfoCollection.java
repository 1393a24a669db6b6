/*
 * Holds rows of values that share one list of property names, given once at construction. Each row
 * added through addInfo is wrapped in an inner InfoObject. An InfoObject finds a value by locating
 * the name's position in the outer propNames array. A row therefore only makes sense against the
 * collection that created it.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 按属性名存取的信息行集合：各行的值与构造时给出的属性名一一对应
 */
public class DynamicInfoCollection implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Position i of this array names position i of every row; all rows share this same array
     * reference.
     */
    private final String[] propNames;
    private final List<InfoObject> values = new ArrayList<>();

    public DynamicInfoCollection(String name, String[] propNames) {
        this.name = name;
        this.propNames = propNames;
    }

    public String getName() {
        return name;
    }

    public void addInfo(Object[] info) {
        values.add(new InfoObject(info));
    }

    public List<InfoObject> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * 一行信息
     */
    public class InfoObject implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Object[] info;

        InfoObject(Object[] info) {
            this.info = info;
        }

        /** 属性的值，没有该属性时为空 */
        @SuppressWarnings("unchecked")
        public <T> T getValueByPropName(String propName) {
            // Linear scan where the first matching name wins, so a duplicate name always returns
            // the first position's value; a row shorter than propNames yields null for the missing
            // tail, e.g. names [a, b, c] with row [1, 2] give null for c.
            for (int i = 0; i < propNames.length; i++) {
                if (propNames[i].equals(propName)) {
                    return i < info.length ? (T) info[i] : null;
                }
            }
            return null;
        }
    }
}
