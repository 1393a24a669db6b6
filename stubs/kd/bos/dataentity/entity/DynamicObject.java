// Stand-in for the host platform's data object: named values of one entity, with base-data references read
// lazily from the data store.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient boolean lazy;

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** A reference to a stored row: its other values are read on first use. */
    public DynamicObject(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        this(type.getName());
    }

    public static DynamicObject reference(String entityName, Object id) {
        DynamicObject obj = new DynamicObject(entityName);
        obj.values.put("id", id);
        obj.lazy = entityName != null;
        return obj;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entityName, new DataEntityPropertyCollection(values.keySet()));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Map<String, Object> values() {
        return values;
    }

    /**
     * For a name with no value and no way to derive one, this stub returns null and set accepts
     * any name. The platform's data object throws for a property its type does not define.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (lazy) {
            lazy = false;
            EntityStore.fill(this);
            if (values.containsKey(name)) {
                return values.get(name);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head != null && "id".equals(name.substring(dot + 1))) {
                return head;
            }
        }
        if (name.endsWith("_id") && get(name.substring(0, name.length() - 3)) != null) {
            // a base-data property p also reads as p_id, its referenced object's id
            return get(name.substring(0, name.length() - 3) + ".id");
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            return Long.parseLong(((String) v).trim());
        }
        return 0L;
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            return Integer.parseInt(((String) v).trim());
        }
        return 0;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && !((String) v).isEmpty()) {
            return new BigDecimal(v.toString());
        }
        return BigDecimal.ZERO;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(entityName + "." + name);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
