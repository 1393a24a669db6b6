// Stand-in for the host platform's id generator: the one in-JVM sequence of DB.genGlobalLongId.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    public static long genLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(genLongId());
        }
        return ids;
    }
}
