// Stand-in for the host platform's data model of a form: keeps the bill's values in one data object, its entries as
// collections of rows, so that a caller can read back what the plug-in set.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataModel implements IDataModel {
    private final DynamicObject data;

    public DataModel(DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    /**
     * No change event is raised here, where the host's model tells the form's plug-ins of each
     * changed value.
     */
    @Override
    public void setValue(String key, Object value) {
        // the host keeps a text field's value as text
        data.set(key, value instanceof CharSequence ? value.toString() : value);
    }

    /** The field goes to the row of the entry that holds it (the first entry when no row holds it yet). */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObjectCollection target = null;
        for (Object v : data.values().values()) {
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).size() > row) {
                DynamicObjectCollection entry = (DynamicObjectCollection) v;
                if (target == null || entry.get(row).containsProperty(key)) {
                    target = entry;
                }
            }
        }
        if (target == null) {
            throw new IndexOutOfBoundsException("no entry row " + row + " for " + key);
        }
        // The host knows each field's entry from the metadata; here the entry is guessed from
        // which row already holds the key.
        target.get(row).set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = entry.size();
            entry.add(new DynamicObject(data.getEntityName() + "." + entryKey));
        }
        return rows;
    }
}
