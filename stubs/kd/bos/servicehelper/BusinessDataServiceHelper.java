// Stand-in for the host platform's business-data helper, loading whole objects from the H2 data store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entityName, selectProperties, filters, null);
    }

    /** The objects with these primary keys, in the store's order. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(type.getName(), null, new QFilter("id", "in", pks).toArray(), null);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] objs = EntityStore.load(entityName, null, filters, null);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject[] objs = EntityStore.load(entityName, selectProperties, new QFilter("id", "=", pk).toArray(), null);
        return objs.length == 0 ? null : objs[0];
    }

    /** The host reads through its cache, which a save invalidates; read from the store. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = EntityStore.load(entityName, selectProperties, filters, null);
        return objs.length == 0 ? null : objs[0];
    }

    /** The objects that match, by primary key, read from the store (the host reads through its cache). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        for (DynamicObject obj : EntityStore.load(entityName, selectProperties, filters, null)) {
            objs.put(obj.getPkValue(), obj);
        }
        return objs;
    }

    /** The objects with these primary keys, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(entityName, null, new QFilter("id", "in", pks).toArray());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }
}
