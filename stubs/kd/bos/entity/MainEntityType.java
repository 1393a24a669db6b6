// Stand-in for the host platform's main entity type of a bill: its name and properties, read from the data store.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name, List<String> properties) {
        super(name, new DataEntityPropertyCollection(properties));
        for (String property : properties) {
            fields.put(property, new IDataEntityProperty() {
                public String getName() {
                    return property;
                }

                // The caption here is just the property name; the host gives the caption set in
                // the entity's metadata.
                public String getDisplayName() {
                    return property;
                }
            });
        }
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    /** The entity's table. */
    public String getAlias() {
        return kd.bos.orm.EntityStore.table(getName());
    }
}
