// Stand-in for the host platform's entity metadata cache: an entity's type from its table in the data store.
package kd.bos.entity;

import kd.bos.orm.EntityStore;

public class EntityMetadataCache {

    /** The entity's type, or null when the data store has no table for it. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        try {
            return new MainEntityType(entityNumber, EntityStore.propertyNames(entityNumber));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
