// Stand-in for the host platform's ORM entry point: queries the H2 data store through the entity store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /** One page of rows: length rows from the start-th (from 0). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                                int start, int length) {
        List<DynamicObject> rows = EntityStore.query(entityName, selectFields, filters, orderBys, start + length);
        return toDataSet(selectFields, rows.subList(Math.min(start, rows.size()), rows.size()), false);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[] fields = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject obj = new DynamicObject((String) null);
            for (String field : fields) {
                obj.set(field, row.get(field));
            }
            rows.add(obj);
        }
        return rows;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return toDataSet(selectFields, EntityStore.query(entityName, selectFields, filters, orderBys, -1), false);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                                int top, WithDistinctable distinct) {
        return toDataSet(selectFields, EntityStore.query(entityName, selectFields, filters, orderBys, top), distinct != null);
    }

    /** The rows as a data set whose fields are the selected names or aliases. */
    public static DataSet toDataSet(String selectFields, List<DynamicObject> rows, boolean distinct) {
        List<String> fields = EntityStore.fieldNames(selectFields);
        List<Map<String, Object>> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.values());
        }
        return new DataSet(fields, distinct ? new ArrayList<>(new LinkedHashSet<>(values)) : values);
    }
}
