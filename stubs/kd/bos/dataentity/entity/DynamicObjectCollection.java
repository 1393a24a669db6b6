// Stand-in for the host platform's list of data objects.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<DynamicObject> rows) {
        super(rows);
    }

    private String entityName;

    /** The rows of an entry: new rows are of the entry's type. */
    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicObjectType() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entityName,
                new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection(new java.util.ArrayList<>()));
    }

    /** Adds a new row of the entry's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        add(row);
        return row;
    }
}
