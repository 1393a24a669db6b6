/*
 * Gives each test a fresh H2 in-memory data store and a one-call way to store a row. save builds a
 * data object of the named entity, sets alternating name/value pairs on it and passes it to
 * SaveServiceHelper.
 */
package kd.epm.eb.testing;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Each test starts from an empty in-memory data store and makes its input through the host's save helper. */
public abstract class DataStoreTest {

    @BeforeEach
    void freshStore() {
        // A random UUID gives a new database name, and so a new empty in-memory database, for
        // every test method.
        System.setProperty("kd.bos.db.url", "jdbc:h2:mem:" + UUID.randomUUID());
    }

    protected static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs are read two at a time, e.g. ("number", "M1", "dseq", 2); an odd count fails at
        // nameValues[i + 1] with ArrayIndexOutOfBoundsException, and a non-String name fails the
        // cast.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // Callers read the stored row's id from this object with getLong("id").
        return obj;
    }
}
