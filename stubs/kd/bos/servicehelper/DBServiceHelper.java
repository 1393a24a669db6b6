// Stand-in for the host platform's id service: ids from the one in-JVM sequence of DB.genGlobalLongId.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
